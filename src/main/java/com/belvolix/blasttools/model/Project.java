/*
 * LitePal model of a blasting project: identifiers, blast-area location and radius, three lists of
 * detonator codes (big box, small box and single detonator), the imported one-key authorization
 * data and the bound blasters. The list-to-string helpers join codes with commas. The four
 * getDetCodeJsonEncryptString methods reuse those helpers to build the same key set, leaving the
 * unused code lists empty, and pass the JSON text to CipherUtils.encrypt. Overriding save stamps
 * the time field before every write. clearAuthorized resets only the in-memory import state, so
 * save must be called afterwards for the reset to be stored.
 */
package com.belvolix.blasttools.model;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.protocol.CipherUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.belvolix.blasttools.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class Project extends DataSupport {

    /**
     * The ignore flag keeps this constant out of the LitePal table columns.
     */
    @Column(ignore = true)
    public static final int CODE_LENGTH = 13;   // 雷管编码长度

    private int id;
    private boolean online = false;
    /**
     * Reset to false by clearAuthorized together with the authorization error lists.
     */
    private boolean allUidUpload = false;
    private String time = "";           // 项目保存时间(yyyy-MM-dd HH:mm:ss)
    private String gcmc = "";           // 工程名称
    private String xmbh = "";           // 项目编号
    private String htid = "";           // 合同id
    private String companyCode = "";    // 联网单位代号

    private String longitude;           // 爆区经度
    private String latitude;            // 爆区纬度
    private int radius = 0;             // 爆区半径


    private List<String> xtmList = new ArrayList<>();   // 大盒编码
    /**
     * Small box codes, sent as the htm value in the encrypted request strings.
     */
    private List<String> htmList = new ArrayList<>();
    /**
     * Single detonator codes; detFactoryCodeIsSame compares their first two characters, and
     * getFbhListStr slices them into comma-joined batches.
     */
    private List<String> fbhList = new ArrayList<>();

    /** 一键授权导入信息 */
    private String filePath;                    // 授权文件存储路径
    private String fileSN;                      // 授权文件SN
    private List<String> xtmErrorList = new ArrayList<>();      // 一键授权错误管编码信息
    private List<String> htmErrorList = new ArrayList<>();      // 一键授权错误管编码信息
    /**
     * Parsed on demand by getAuthorizedData and haveBlastArea rather than kept as a parsed object.
     */
    private String authorizedJson = "";                         // 一键授权导入信息json(存储备用)

    private List<String> blasterNameList = new ArrayList<>();    // 关联起爆器
    private List<String> blasterIdList = new ArrayList<>();

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public boolean isOnline() {
        return online;
    }
    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isAllUidUpload() {
        return allUidUpload;
    }
    public void setAllUidUpload(boolean allUidUpload) {
        this.allUidUpload = allUidUpload;
    }

    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }

    public String getGcmc() {
        return gcmc;
    }
    public void setGcmc(String gcmc) {
        this.gcmc = gcmc;
    }

    public String getXmbh() {
        return xmbh;
    }
    public void setXmbh(String xmbh) {
        this.xmbh = xmbh;
    }

    public String getHtid() {
        return htid;
    }
    public void setHtid(String htid) {
        this.htid = htid;
    }

    public String getCompanyCode() {
        return companyCode;
    }
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * An empty or null string gives 0.0; any other text goes to Double.parseDouble, which throws
     * NumberFormatException if it is not numeric.
     */
    public double getLongitudeDouble() {
        if(StringUtils.isEmpty(longitude)){
            return 0f;
        }else{
            return Double.parseDouble(longitude);
        }
    }
    public String getLongitude() {
        return longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Same rule as getLongitudeDouble: empty or null gives 0.0, otherwise the string is parsed.
     */
    public double getLatitudeDouble() {
        if(StringUtils.isEmpty(latitude)){
            return 0f;
        }else{
            return Double.parseDouble(latitude);
        }
    }
    public String getLatitude() {
        return latitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getRadius() {
        return radius;
    }
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public List<String> getXtmList() {
        return xtmList;
    }
    public void setXtmList(List<String> xtmList) {
        this.xtmList = xtmList;
    }

    public List<String> getHtmList() {
        return htmList;
    }
    public void setHtmList(List<String> htmList) {
        this.htmList = htmList;
    }

    public List<String> getFbhList() {
        return fbhList;
    }
    public void setFbhList(List<String> fbhList) {
        this.fbhList = fbhList;
    }

    public String getAuthorizedJson() {
        return authorizedJson;
    }
    public void setAuthorizedJson(String authorizedJson) {
        this.authorizedJson = authorizedJson;
    }
    /**
     * Parses the stored JSON on every call; returns null when nothing has been imported.
     */
    public AuthorizedData getAuthorizedData(){
        if(StringUtils.isEmpty(authorizedJson)){
            return null;
        }else{
            return GsonUtils.fromJson(authorizedJson, AuthorizedData.class);
        }
    }

    public List<String> getXtmErrorList() {
        return xtmErrorList;
    }
    public void setXtmErrorList(List<String> xtmErrorList) {
        this.xtmErrorList = xtmErrorList;
    }
    public List<String> getHtmErrorList() {
        return htmErrorList;
    }
    public void setHtmErrorList(List<String> htmErrorList) {
        this.htmErrorList = htmErrorList;
    }

    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getFileSN() {
        return fileSN;
    }
    public void setFileSN(String fileSN) {
        this.fileSN = fileSN;
    }

    public List<String> getBlasterNameList() {
        return blasterNameList;
    }
    public void setBlasterNameList(List<String> blasterNameList) {
        this.blasterNameList = blasterNameList;
    }
    /**
     * Returns the multiple-blasters label for more than one name, the unbound label for none, and
     * for exactly one name either that name or the not-set label when it is empty.
     */
    public String getBlasterNameListStr(){
        if(blasterNameList.size() >1){
            return "多台起爆器";
        }else if(blasterNameList.size() == 0){
            return "不绑定";
        }else {
            if(StringUtils.isEmpty(blasterNameList.get(0))){
                return "未设置";
            }else{
                return blasterNameList.get(0);
            }
        }
    }

    public List<String> getBlasterIdList() {
        return blasterIdList;
    }
    public void setBlasterIdList(List<String> blasterIdList) {
        this.blasterIdList = blasterIdList;
    }
    /**
     * Same choice as getBlasterNameListStr, but a single id is returned as is, even when empty.
     */
    public String getBlasterIdListStr(){
        if(blasterIdList.size() >1){
            return "多台起爆器";
        }else if(blasterIdList.size() == 0){
            return "不绑定";
        }else {
            return blasterIdList.get(0);
        }
    }

    /**
     * Joins the big box codes with commas and no trailing comma, e.g. ["A1","B2"] gives "A1,B2";
     * an empty list gives "".
     */
    public String getBigBoxCodeListStr(){
        String str = "";
        for(int i = 0; i < xtmList.size(); i++) {
            if(i != 0){
                str = str + ",";
            }
            str = str + xtmList.get(i);
        }
        return str;
    }

    public String getSmallBoxCodeListStr(){
        String str = "";
        for(int i = 0; i < htmList.size(); i++) {
            if(i != 0){
                str = str + ",";
            }
            str = str + htmList.get(i);
        }
        return str;
    }

    /**
     * Returns up to length codes starting at index, comma-joined. An index past the end gives "",
     * and an overlong window is clipped: with 5 codes, index 3 and length 4, length becomes 2 and
     * codes 3 and 4 are returned.
     */
    public String getFbhListStr(int index, int length) {
        if (fbhList.size() == 0 || index >= fbhList.size()) {
            return "";
        }else if((index + length) > fbhList.size()){
            length = fbhList.size() - index;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sb.append(fbhList.get(index + i));
            sb.append(",");
        }
        // A zero or negative length leaves the buffer empty, and deleting a character from it
        // would throw, so "" is returned instead.
        if (sb.length() < 1) {
            return "";
        }
        // Removes the comma appended after the last code.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }


    /**
     * 项目无雷管信息
     */
    public boolean detIsEmpty(){
        // True only when all three code lists are empty.
        return (xtmList.size() == 0) && (htmList.size() == 0) && (fbhList.size() == 0);
    }

    /**
     * 检查工厂号是否相同
     */
    public boolean detFactoryCodeIsSame(){
        // The first code sets the reference prefix; an empty list returns true. A code shorter
        // than two characters makes substring throw StringIndexOutOfBoundsException.
        String factoryCode = null;
        for(String fbh : fbhList){
            if(factoryCode == null){
                factoryCode = fbh.substring(0,2);
            }else{
                if(!factoryCode.equals(fbh.substring(0,2))){
                    return false;
                }
            }
        }
        return true;
    }

    public static Project getProject(int id){
        try{
            // findAll takes the id as a varargs id list and loads associations eagerly; no match
            // gives an empty list, so get(0) throws and the catch returns null.
            List<Project> projectList = DataSupport.findAll(Project.class, true, id);
            return projectList.get(0);
        }catch (Exception e){
            return null;
        }
    }

    public String getAllDetCodeJsonEncryptString(String bssbh){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("xmbh", xmbh);    // 项目编号
        map.put("htid", htid);    // 合同Id
        map.put("sbbh", bssbh);   // 设备编号
        // The dwdm key is present only when a company code is set; the other keys are always
        // present.
        if((companyCode != null) && (companyCode.length() != 0)){
            map.put("dwdm", companyCode);   // 单位代号
        }
        map.put("xtm", getBigBoxCodeListStr());
        map.put("htm", getSmallBoxCodeListStr());
        // Passing the full list size as length sends every single detonator code in one string.
        map.put("fbh", getFbhListStr(0, fbhList.size()));
        // The map is a HashMap, so the key order in the JSON text is not fixed.
        JSONObject jsonObject = new JSONObject(map);
        return CipherUtils.encrypt(jsonObject.toString());
    }

    /**
     * 大盒绑定参数
     */
    public String getDetCodeJsonEncryptStringForXtm(int xtmIndex, String bssbh){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("xmbh", xmbh);    // 项目编号
        map.put("htid", htid);    // 合同Id
        map.put("sbbh", bssbh);   // 设备编号
        if((companyCode != null) && (companyCode.length() != 0)){
            map.put("dwdm", companyCode);   // 单位代号
        }
        // An index outside xtmList throws IndexOutOfBoundsException, which is not caught here.
        map.put("xtm", xtmList.get(xtmIndex));
        map.put("htm", "");
        map.put("fbh", "");
        JSONObject jsonObject = new JSONObject(map);
        return CipherUtils.encrypt(jsonObject.toString());
    }

    /**
     * 小盒绑定参数
     */
    public String getDetCodeJsonEncryptStringForHtm(int htmIndex, String bssbh){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("xmbh", xmbh);    // 项目编号
        map.put("htid", htid);    // 合同Id
        map.put("sbbh", bssbh);   // 设备编号
        if((companyCode != null) && (companyCode.length() != 0)){
            map.put("dwdm", companyCode);   // 单位代号
        }
        map.put("xtm", "");
        map.put("htm", htmList.get(htmIndex));
        map.put("fbh", "");
        JSONObject jsonObject = new JSONObject(map);
        return CipherUtils.encrypt(jsonObject.toString());
    }

    /**
     * 单发雷管绑定参数
     */
    public String getDetCodeJsonEncryptStringForFbh(String bssbh,int index, int length){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("xmbh", xmbh);    // 项目编号
        map.put("htid", htid);    // 合同Id
        map.put("sbbh", bssbh);   // 设备编号
        if((companyCode != null) && (companyCode.length() != 0)){
            map.put("dwdm", companyCode);   // 单位代号
        }
        map.put("xtm", "");
        map.put("htm", "");
        // Sends one batch of single detonator codes; the window rules of getFbhListStr apply, so
        // an index past the end sends an empty fbh value.
        map.put("fbh", getFbhListStr(index,length));
        JSONObject jsonObject = new JSONObject(map);
        return CipherUtils.encrypt(jsonObject.toString());
    }

    /**
     * filePath, fileSN and the code lists are left unchanged, and nothing is written to the
     * database until save is called.
     */
    public void clearAuthorized(){
        xtmErrorList.clear();
        htmErrorList.clear();
        authorizedJson = "";
        allUidUpload = false;
    }

    /**
     * 保存项目，并记录时间
     */
    @Override
    public synchronized boolean save() {
        // The time is refreshed before every save, so it records the last write rather than the
        // creation time.
        setTime(TimeUtil.getCurrentTimeStringHaveDivider());
        return super.save();
    }

    public boolean haveBlastArea(){
        AuthorizedData data = getAuthorizedData();
        if(data == null){
            return false;
        }
        // No imported authorization data counts as no blast area; otherwise the zbqy list from the
        // parsed data must be non-empty.
        return data.getZbqys().getZbqy().size() != 0;
    }
}
