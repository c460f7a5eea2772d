/*
 * Persisted LitePal row for one blasting task. It holds the authorization type and count, a
 * radius, a rectangular area given by two corner coordinates, start and end times as server
 * strings, the owning project, and the authorized blasters as BlastTaskUser rows. A task can be
 * found by server task ID, which picks the newest duplicate, or by primary key. Both lookups load
 * the blaster list eagerly and return null on any database error.
 */
package com.belvolix.blasttools.model.hxgc;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 爆破任务（登录时由服务器下发，见LoginRecorder.saveLoginRecorder），含授权爆破员列表
 * 时间按服务器原样保存（yyyy-MM-dd HH:mm:ss）
 */
public class BlastTask extends DataSupport {
    private int id; // 主键ID
    private int authType; // 授权类型
    private int authCount; // 授权次数
    /**
     * Whole metres here, while BlastProject keeps its radius as a double.
     */
    private int radius; // 半径(米)
    private String blastTaskId; // 服务器任务ID
    /**
     * This class exposes only setters for the four corner values, so it never reads the area back
     * itself.
     */
    private double leftTopLongitude; // 区域左上角经度
    private double leftTopLatitude; // 区域左上角纬度
    private double rightBottomLongitude; // 区域右下角经度
    private double rightBottomLatitude; // 区域右下角纬度
    private String createTime; // 创建时间
    private String startTime; // 开始时间
    private String endTime; // 结束时间
    private String blastProjectId; // 所属工程ID（BlastProject.projectId）
    private String projectName; // 工程名称

    /**
     * Initialised empty, so the getter never returns null on a new object. The getter hands out
     * this list itself rather than a copy, so additions go straight into the task.
     */
    private List<BlastTaskUser> blastTaskUserList = new ArrayList<>(); // 授权爆破员

    public int getId() {
        return id;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setAuthCount(int authCount) {
        this.authCount = authCount;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getBlastTaskId() {
        return blastTaskId;
    }

    public void setBlastTaskId(String blastTaskId) {
        this.blastTaskId = blastTaskId;
    }

    public void setLeftTopLongitude(double leftTopLongitude) {
        this.leftTopLongitude = leftTopLongitude;
    }

    public void setLeftTopLatitude(double leftTopLatitude) {
        this.leftTopLatitude = leftTopLatitude;
    }

    public void setRightBottomLongitude(double rightBottomLongitude) {
        this.rightBottomLongitude = rightBottomLongitude;
    }

    public void setRightBottomLatitude(double rightBottomLatitude) {
        this.rightBottomLatitude = rightBottomLatitude;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getBlastProjectId() {
        return blastProjectId;
    }

    public void setBlastProjectId(String blastProjectId) {
        this.blastProjectId = blastProjectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public List<BlastTaskUser> getBlastTaskUserList() {
        return blastTaskUserList;
    }

    /**
     * 根据服务器任务ID获取任务（含爆破员），重复登录留下多条时取最后保存的一条
     * @return ：未找到返回null
     */
    public static BlastTask getBlastTask(String blastTaskId) {
        try {
            // As in BlastProject, descending id order makes findFirst pick the last row saved for
            // this server ID. The true flag loads blastTaskUserList along with the task.
            return DataSupport.where("blastTaskId = ?", blastTaskId).order("id desc")
                    .findFirst(BlastTask.class, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据主键ID获取任务（含爆破员）
     * @return ：未找到返回null
     */
    public static BlastTask getBlastTask(int id) {
        try {
            // Same eager load, but by primary key. The catch also turns any thrown database error
            // into null.
            return DataSupport.find(BlastTask.class, id, true);
        } catch (Exception e) {
            return null;
        }
    }
}
