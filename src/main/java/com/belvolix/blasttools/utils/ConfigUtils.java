/*
 * Stores app settings and two saved locations in the default SPUtils SharedPreferences store, one
 * key per value, with typed getters that fall back to fixed defaults when a key is absent. Each
 * location is split into four keys (provider, longitude, latitude, time) and rebuilt on read, with
 * the time key serving as the presence marker. Every method reads or writes storage directly, so
 * values are shared by all callers and kept across restarts, with no caching in between.
 */
package com.belvolix.blasttools.utils;

import android.location.Location;

import com.blankj.utilcode.util.SPUtils;

/**
 * 用途: 配置信息
 */

public class ConfigUtils {

    /**
     * A null location is ignored, keeping what was stored. Coordinates are saved as strings
     * because SharedPreferences has no double type; Double.toString keeps the full value, so
     * 113.25 reads back as exactly 113.25.
     */
    public static void setLocationLatest(Location location) {
        if (location == null) return;
        SPUtils.getInstance().put("最新位置(提供器)", location.getProvider());
        SPUtils.getInstance().put("最新位置(经度)", Double.toString(location.getLongitude()));
        SPUtils.getInstance().put("最新位置(纬度)", Double.toString(location.getLatitude()));
        SPUtils.getInstance().put("最新位置(时间)", location.getTime());
    }

    /**
     * A stored time of 0 marks absence, so a location saved with time 0 reads back as missing.
     * Otherwise a Location is rebuilt from the four keys that setLocationLatest writes together.
     */
    public static Location getLocationLatest() {
        long time = SPUtils.getInstance().getLong("最新位置(时间)", 0L);
        if (time == 0L) return null;
        Location location = new Location(SPUtils.getInstance().getString("最新位置(提供器)", ""));
        location.setTime(time);
        location.setLongitude(Double.parseDouble(SPUtils.getInstance().getString("最新位置(经度)", "")));
        location.setLatitude(Double.parseDouble(SPUtils.getInstance().getString("最新位置(纬度)", "")));
        return location;
    }

    /**
     * Dropping the time key alone would already make getLocationLatest return null; the other
     * three keys are removed so that no stale values remain.
     */
    public static void removeLocationLatest() {
        SPUtils.getInstance().remove("最新位置(时间)");
        SPUtils.getInstance().remove("最新位置(经度)");
        SPUtils.getInstance().remove("最新位置(纬度)");
        SPUtils.getInstance().remove("最新位置(提供器)");
    }

    /**
     * Same four-key layout as the latest location, under separate keys, so the two locations are
     * stored independently.
     */
    public static void setLocationBlast(Location location) {
        if (location == null) return;
        SPUtils.getInstance().put("爆破地点(提供器)", location.getProvider());
        SPUtils.getInstance().put("爆破地点(经度)", Double.toString(location.getLongitude()));
        SPUtils.getInstance().put("爆破地点(纬度)", Double.toString(location.getLatitude()));
        SPUtils.getInstance().put("爆破地点(时间)", location.getTime());
    }

    /**
     * Same rules as getLocationLatest: a time of 0 means no blast location is stored.
     */
    public static Location getLocationBlast() {
        long time = SPUtils.getInstance().getLong("爆破地点(时间)", 0L);
        if (time == 0L) return null;
        Location location = new Location(SPUtils.getInstance().getString("爆破地点(提供器)", ""));
        location.setTime(time);
        location.setLongitude(Double.parseDouble(SPUtils.getInstance().getString("爆破地点(经度)", "")));
        location.setLatitude(Double.parseDouble(SPUtils.getInstance().getString("爆破地点(纬度)", "")));
        return location;
    }

    public static void removeLocationBlast() {
        SPUtils.getInstance().remove("爆破地点(时间)");
        SPUtils.getInstance().remove("爆破地点(经度)");
        SPUtils.getInstance().remove("爆破地点(纬度)");
        SPUtils.getInstance().remove("爆破地点(提供器)");
    }

    //爆破工程ID
    public static void setBlastProjectId(int value) {
        SPUtils.getInstance().put("爆破工程ID", value);
    }

    /**
     * Returns -1 when no project id has been saved.
     */
    public static int getBlastProjectId() {
        return SPUtils.getInstance().getInt("爆破工程ID", -1);
    }

    //测试模式
    public static void setTestModel(boolean value) {
        SPUtils.getInstance().put("测试模式", value);
    }

    public static boolean getTestModel() {
        return SPUtils.getInstance().getBoolean("测试模式", false);
    }

    //自动上报爆破数据给丹灵
    public static void setAutoSendToDL(boolean value) {
        SPUtils.getInstance().put("自动上报丹灵", value);
    }

    /**
     * Defaults to true, so automatic sending is on until it is set false.
     */
    public static boolean getAutoSendToDL() {
        return SPUtils.getInstance().getBoolean("自动上报丹灵", true);
    }

    //自动检查未上报数据
    public static void setAutoCheckUpload(boolean value) {
        SPUtils.getInstance().put("自动检查未上报数据", value);
    }

    public static boolean getAutoCheckUpload() {
        // Also defaults to true when never set.
        return SPUtils.getInstance().getBoolean("自动检查未上报数据", true);
    }

    //单位代码
    public static void setCompanyCode(String value) {
        SPUtils.getInstance().put("单位代码", value);
    }

    public static String getCompanyCode() {
        return SPUtils.getInstance().getString("单位代码", "");
    }

    //爆破员ID
    public static int getPersonnelId() {
        // Returns -1 when no id has been saved.
        return SPUtils.getInstance().getInt("爆破员ID", -1);
    }
    public static void setPersonnelId(int id) {
        SPUtils.getInstance().put("爆破员ID", id);
    }

    //服务器地址
    public static void setServerIp(String value) {
        SPUtils.getInstance().put("服务器IP", value);
    }

    public static String getServerIp() {
        return SPUtils.getInstance().getString("服务器IP", "203.0.113.10");
    }

    public static void setServerPort(int value) {
        SPUtils.getInstance().put("服务器端口号", value);
    }

    public static int getServerPort() {
        return SPUtils.getInstance().getInt("服务器端口号", 20601);
    }

    //接入状态
    public static void setHXGCConnectStatus(boolean v){
        SPUtils.getInstance().put("接入桦芯国创", v);
    }

    public static boolean getHXGCConnectStatus(){
        return SPUtils.getInstance().getBoolean("接入桦芯国创", false);
    }

    //是否需要工程授权
    public static boolean getNeedProjectStatus(){
        // Defaults to true, so authorisation counts as required until it is set false.
        return SPUtils.getInstance().getBoolean("桦芯国创需要工程授权", true);
    }

    public static void setNeedProjectStatus(boolean v){
        SPUtils.getInstance().put("桦芯国创需要工程授权", v);
    }

    //接入中爆
    public static void setChinaBlastConnectStatus(boolean v){
        SPUtils.getInstance().put("接入中爆网", v);
    }

    public static boolean getChinaBlastConnectStatus(){
        return SPUtils.getInstance().getBoolean("接入中爆网", false);
    }

    public static void setChinaBlastIp(String v) {
        SPUtils.getInstance().put("中爆网IP", v);
    }

    public static String getChinaBlastIp() {
        return SPUtils.getInstance().getString("中爆网IP", "");
    }

    public static void setChinaBlastPort(int v) {
        SPUtils.getInstance().put("中爆网端口号", v);
    }

    public static int getChinaBlastPort() {
        return SPUtils.getInstance().getInt("中爆网端口号", 0);
    }

    //账户类型
    public static void setUserType(int value) {
        SPUtils.getInstance().put("帐户类型", value);
    }

    public static int getUserType() {
        return SPUtils.getInstance().getInt("帐户类型", 0);
    }

    //当前用户名
    public static void setLoginName(String v){
        SPUtils.getInstance().put("当前用户名", v);
    }

    public static String getLoginName(){
        return SPUtils.getInstance().getString("当前用户名", "");
    }

    //内外码转换
    public static void setDetInnerConvert(boolean innerConvert) {
        SPUtils.getInstance().put("内外码转换", innerConvert);
    }

    public static boolean getDetInnerConvert() {
        // Defaults to true; removeDetInnerConvert deletes the key, which brings back that default
        // rather than storing false.
        return SPUtils.getInstance().getBoolean("内外码转换", true);
    }

    public static void removeDetInnerConvert(){
        SPUtils.getInstance().remove("内外码转换");
    }

    public static void setHXGCBlastTaskId(String v){
        SPUtils.getInstance().put("桦芯国创爆破任务ID", v);
    }

    /**
     * Returns an empty string when the id is absent, including after removeHXGCBlastTaskId.
     */
    public static String getHXGCBlastTaskId(){
        return SPUtils.getInstance().getString("桦芯国创爆破任务ID", "");
    }

    public static void removeHXGCBlastTaskId(){
        SPUtils.getInstance().remove("桦芯国创爆破任务ID");
    }

    public static void setHXGCUserAuthName(String v){
        SPUtils.getInstance().put("桦芯国创爆破员姓名", v);
    }

    public static String getHXGCUserAuthName(){
        return SPUtils.getInstance().getString("桦芯国创爆破员姓名", "");
    }

    public static void removeHXGCUserAuthName(){
        SPUtils.getInstance().remove("桦芯国创爆破员姓名");
    }

    public static void setHXGCUserAuthId(String v){
        SPUtils.getInstance().put("桦芯国创爆破员用户名", v);
    }

    public static String getHXGCUserAuthId(){
        return SPUtils.getInstance().getString("桦芯国创爆破员用户名", "");
    }

    public static void removeHXGCUserAuthId(){
        SPUtils.getInstance().remove("桦芯国创爆破员用户名");
    }

    public static void setChinaBlastOutsideId(int id) {
        SPUtils.getInstance().put("中爆管码数据ID", id);
    }

    public static int getChinaBlastOutsideId() {
        // Returns -1 when the key is absent, which is also what removeChinaBlastOutsideId brings
        // back.
        return SPUtils.getInstance().getInt("中爆管码数据ID", -1);
    }

    public static void removeChinaBlastOutsideId(){
        SPUtils.getInstance().remove("中爆管码数据ID");
    }

    public static void initData() {}//do nothing

}
