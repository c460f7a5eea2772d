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
    private String user;
    private String password;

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
        List<BlastTask> blastTaskList = recorder.getBlastTaskList();
        List<BlastProject> blastProjectList = recorder.getBlastProjectList();
        List<ScannerTask.BlastProject> burst_Project = task.getBurst_Project();
        List<ScannerTask.BlastTask> in_out_bound_record = task.getIn_out_bound_record();
        for (ScannerTask.BlastProject blastProject : burst_Project) {
            BlastProject blastPro = new BlastProject();
            blastPro.setName(blastProject.getName());
            blastPro.setLongitude(blastProject.getLongitude());
            blastPro.setRadius(blastProject.getRadius());
            blastPro.setLatitude(blastProject.getLatitude());
            blastPro.setProjectId(blastProject.getId());
            blastProjectList.add(blastPro);
        }
        DataSupport.saveAll(blastProjectList);
        for (ScannerTask.BlastTask blastTask : in_out_bound_record) {
            BlastTask task1 = new BlastTask();
            task1.setAuthType(blastTask.getAuth_type());
            task1.setAuthCount(blastTask.getAuth_count());
            task1.setRadius(blastTask.getRadius());
            task1.setBlastTaskId(blastTask.getId());
            task1.setLeftTopLongitude(blastTask.getLeft_top_longitude());
            task1.setLeftTopLatitude(blastTask.getLeft_top_latitude());
            task1.setRightBottomLongitude(blastTask.getRight_bottom_longitude());
            task1.setRightBottomLatitude(blastTask.getRight_bottom_latitude());
            task1.setCreateTime(blastTask.getCreate_time());
            task1.setEndTime(blastTask.getEnd_time());
            task1.setBlastProjectId(blastTask.getProject_id());
            task1.setProjectName(blastTask.getProject_name());
            task1.setStartTime(blastTask.getStart_time());
            List<BlastTaskUser> blastTaskUserList = task1.getBlastTaskUserList();
            for (ScannerTask.User user1 : blastTask.getAuth_items()) {
                BlastTaskUser blastTaskUser = new BlastTaskUser();
                blastTaskUser.setUserAuthName(user1.getUser_auth_name());
                blastTaskUser.setAuthPassword(user1.getAuth_password());
                blastTaskUser.setUserId(user1.getUser_id());
                blastTaskUser.setUserFullName(user1.getUser_fullname());
                blastTaskUserList.add(blastTaskUser);
            }
            DataSupport.saveAll(blastTaskUserList);
            blastTaskList.add(task1);
        }
        DataSupport.saveAll(blastTaskList);
        DataSupport.deleteAll(LoginRecorder.class, "user=?", recorder.getUser());
        if (recorder.saveOrUpdate("user=?", recorder.getUser())) return true;
        return false;
    }

    //获取当前数据库中的登录者信息
    public static LoginRecorder getCurrentLoginRecorder() {
        try {
            List<LoginRecorder> list = DataSupport.where("user = ?", ConfigUtils.getLoginName()).find(LoginRecorder.class, true);
            LoginRecorder loginRecorder = list.get(0);
            return loginRecorder;
        } catch (Exception e) {
            return null;
        }
    }
}
