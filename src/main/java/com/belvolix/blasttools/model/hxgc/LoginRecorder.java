/*
 * Turns a ScannerTask login reply into LitePal rows. Each server project becomes a BlastProject,
 * and each server task becomes a BlastTask with its authorised users as BlastTaskUser rows. These
 * are attached to a LoginRecorder for the user, and the recorder replaces any earlier row for that
 * user. Children are saved before the object that lists them, which LitePal needs so it can store
 * the links when the owner is saved. getCurrentLoginRecorder reads the record back with those
 * lists loaded.
 */
package com.belvolix.blasttools.model.hxgc;

import com.belvolix.blasttools.server.hxgc.ScannerTask;
import com.belvolix.blasttools.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 注意：该对象是登录后服务器传过来的json解析出来的
 * 该对象为用户登录时的信息保存对象
 * 其中包含List<BlastProject>
 * 和List<BlastTask>对象
 */

public class LoginRecorder extends DataSupport {
    /**
     * Used as the key for replacing and looking up rows, and matched against
     * ConfigUtils.getLoginName().
     */
    private String user;
    private String password;

    /**
     * Created empty so saveLoginRecorder can add to the recorder's own lists without a null check.
     */
    private List<BlastProject> blastProjectList = new ArrayList<>();
    private List<BlastTask> blastTaskList = new ArrayList<>();

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<BlastProject> getBlastProjectList() {
        return blastProjectList;
    }

    public void setBlastProjectList(List<BlastProject> blastProjectList) {
        this.blastProjectList = blastProjectList;
    }

    public List<BlastTask> getBlastTaskList() {
        return blastTaskList;
    }

    public void setBlastTaskList(List<BlastTask> blastTaskList) {
        this.blastTaskList = blastTaskList;
    }

    //保存服务器返回登录的数据
    public static boolean saveLoginRecorder(ScannerTask task, String user, String password) {
        LoginRecorder recorder = new LoginRecorder();
        recorder.setUser(user);
        recorder.setPassword(password);
        // These are the recorder's own list objects, so adding to them fills its associations
        // directly.
        List<BlastTask> blastTaskList = recorder.getBlastTaskList();
        List<BlastProject> blastProjectList = recorder.getBlastProjectList();
        List<ScannerTask.BlastProject> serverProjects = task.getBurst_Project();
        List<ScannerTask.BlastTask> serverTasks = task.getIn_out_bound_record();
        for (ScannerTask.BlastProject blastProject : serverProjects) {
            BlastProject savedProject = new BlastProject();
            savedProject.setName(blastProject.getName());
            savedProject.setLongitude(blastProject.getLongitude());
            savedProject.setRadius(blastProject.getRadius());
            savedProject.setLatitude(blastProject.getLatitude());
            savedProject.setProjectId(blastProject.getId());
            blastProjectList.add(savedProject);
        }
        // Projects are saved before the recorder so their rows exist when the recorder is saved
        // and linked to them.
        DataSupport.saveAll(blastProjectList);
        for (ScannerTask.BlastTask blastTask : serverTasks) {
            BlastTask savedTask = new BlastTask();
            savedTask.setAuthType(blastTask.getAuth_type());
            savedTask.setAuthCount(blastTask.getAuth_count());
            savedTask.setRadius(blastTask.getRadius());
            savedTask.setBlastTaskId(blastTask.getId());
            savedTask.setLeftTopLongitude(blastTask.getLeft_top_longitude());
            savedTask.setLeftTopLatitude(blastTask.getLeft_top_latitude());
            savedTask.setRightBottomLongitude(blastTask.getRight_bottom_longitude());
            savedTask.setRightBottomLatitude(blastTask.getRight_bottom_latitude());
            savedTask.setCreateTime(blastTask.getCreate_time());
            savedTask.setEndTime(blastTask.getEnd_time());
            savedTask.setBlastProjectId(blastTask.getProject_id());
            savedTask.setProjectName(blastTask.getProject_name());
            savedTask.setStartTime(blastTask.getStart_time());
            // Users are added to the task's own list and saved here, before the task is saved with
            // the others below.
            List<BlastTaskUser> blastTaskUserList = savedTask.getBlastTaskUserList();
            for (ScannerTask.User authUser : blastTask.getAuth_items()) {
                BlastTaskUser blastTaskUser = new BlastTaskUser();
                blastTaskUser.setUserAuthName(authUser.getUser_auth_name());
                blastTaskUser.setAuthPassword(authUser.getAuth_password());
                blastTaskUser.setUserId(authUser.getUser_id());
                blastTaskUser.setUserFullName(authUser.getUser_fullname());
                blastTaskUserList.add(blastTaskUser);
            }
            DataSupport.saveAll(blastTaskUserList);
            blastTaskList.add(savedTask);
        }
        // Tasks, each already linked to its saved users, are saved before the recorder.
        DataSupport.saveAll(blastTaskList);
        // Removes earlier LoginRecorder rows for this user first, so the saveOrUpdate below
        // inserts one fresh row.
        DataSupport.deleteAll(LoginRecorder.class, "user=?", recorder.getUser());
        // The method returns the result of this final save; the earlier saveAll calls do not
        // affect the returned value.
        if (recorder.saveOrUpdate("user=?", recorder.getUser())) return true;
        return false;
    }

    //获取当前数据库中的登录者信息
    public static LoginRecorder getCurrentLoginRecorder() {
        try {
            // The true argument eagerly loads the project and task lists. When no row exists for
            // the current login, get(0) throws and null is returned.
            List<LoginRecorder> list = DataSupport.where("user = ?", ConfigUtils.getLoginName()).find(LoginRecorder.class, true);
            return list.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
