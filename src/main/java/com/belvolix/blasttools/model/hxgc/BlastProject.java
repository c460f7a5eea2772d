/*
 * Persisted LitePal row for one blasting project, holding a centre point and a radius, which is
 * read back by the server's project ID. Setters fill the row before it is saved. getBlastProject
 * turns any database error into null, so a caller only needs one null check.
 */
package com.belvolix.blasttools.model.hxgc;

import org.litepal.crud.DataSupport;

/**
 * 爆破工程（登录时由服务器下发，见LoginRecorder.saveLoginRecorder），坐标为GPS(WGS-84)
 */
public class BlastProject extends DataSupport {
    /**
     * Assigned by LitePal on save; it stays 0 on an object that was never saved.
     */
    private int id; // 主键ID
    private String name; // 工程名称
    private double longitude; // 经度
    private double latitude; // 纬度
    private double radius; // 半径(米)
    private String projectId; // 服务器工程ID

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * 根据服务器工程ID获取工程，重复登录留下多条时取最后保存的一条
     * @return ：未找到返回null
     */
    public static BlastProject getBlastProject(String projectId) {
        try {
            // Sorting by id descending makes findFirst return the most recently saved duplicate.
            // The true argument asks LitePal to load associated data eagerly.
            return DataSupport.where("projectId = ?", projectId).order("id desc")
                    .findFirst(BlastProject.class, true);
        } catch (Exception e) {
            return null;
        }
    }
}
