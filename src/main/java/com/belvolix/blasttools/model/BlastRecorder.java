/*
 * Persists one blast event as a LitePal row (through DataSupport) that holds blaster, operator,
 * project and location fields, plus a list of sub-devices that each carry detonator records.
 * Records are built in one of two ways: from a parsed device-file map, or from an offline
 * project's authorized detonator list. A cascading save writes detonators first, then sub-devices,
 * then the record, and a reload by id queries the detonators for each sub-device. For upload, the
 * same data is rendered as an encrypted JSON string, as a ChinaBlastUtils parameter object, or as
 * a JSON map of carriage-return-separated packs for the HXGC upload. Outside codes can be
 * refreshed from a server lookup, which re-saves the whole tree, and uploaded records older than a
 * cutoff can be counted or deleted.
 */
package com.belvolix.blasttools.model;

import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.belvolix.blasttools.location.LocationUtil;
import com.belvolix.blasttools.protocol.ChinaBlastUtils;
import com.belvolix.blasttools.protocol.CipherUtils;
import com.belvolix.blasttools.server.SearchOutsideOrUidResult;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.DetUtil;
import com.belvolix.blasttools.utils.RegexpUtil;
import com.belvolix.blasttools.utils.TimeUtil;
import com.belvolix.blasttools.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Root of the record tree: this row owns subDeviceList, and each BlastRecorderSubDevice owns its
 * DetInfo list; save() and getBlastRecorder must walk both levels.
 */
public class BlastRecorder extends DataSupport{
    private int id; //表ID
    private boolean uploaded = false; //是否上传服务器
    private int blastType = 0;//0：普通网络设备， 1：中爆网络设备；2 离线工程;3 工程文件(设备类型为2)
    private String blasterId = ""; //起爆器ID
    private String operatorName = ""; //爆破员姓名
    private String identityCard = ""; //爆破员身份证号
    private String htid = "";
    private String xmbh = "";
    private String companyCode = "";
    /**
     * Expected as "yyyy-MM-dd HH:mm:ss": getBlastRecorderLimit compares it as a string against a
     * "yyyy-MM-dd 00:00:00" cutoff, and getChinaBlastUtils strips the separators and expects 14
     * digits.
     */
    private String blastTime = "";
    private int regDetCount;//注册雷管数
    private int errorDetCount;//错误雷管数
    private String longitude;//经度
    private String latitude;//纬度
    /**
     * Filled by the two factory methods or by getBlastRecorder; plain LitePal finds do not
     * populate the detonator lists inside it.
     */
    private List<BlastRecorderSubDevice> subDeviceList = new ArrayList<>();
    private String modifyTime;//最后修改时间
    private String version; //软件版本
    /**
     * Read from ConfigUtils each time an instance is constructed, so a record built in memory
     * takes the account that is current at that moment.
     */
    private String loginName = ConfigUtils.getLoginName();//当前登录账号

    private byte[] blastUserImage; //用户头像

    public String projectName = "";//项目名称
    private String blastTaskId = "";  //起爆任务ID

    /**
     * A non-empty value switches toString to its short form and marks the record as connected in
     * isConnectHXGC; it is also written twice into the first HXGC pack.
     */
    public String dkeyId = ""; //作为项目和用户标识 (服务器设备编号)


    /*******************************上传记录********************************/
    private boolean uploadedChinaBlast = false; //是否上传到中爆网，区分子系统
    private boolean uploadedHXGC = false; //是否上传到厂家服务器，区分子系统
    /**
     * When non-empty, getChinaBlastUtils uses only these codes and ignores the detonators' own
     * outside codes.
     */
    private List<String> chinaBlastOutsides =  new ArrayList<>(); //上传中爆时所用外码
    private String uploadVerify = ""; //上传验证

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public int getBlastType() {
        return blastType;
    }

    public void setBlastType(int blastType) {
        this.blastType = blastType;
    }

    public String getBlasterId() {
        return blasterId;
    }

    public void setBlasterId(String blasterId) {
        this.blasterId = blasterId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    public void setIdentityCard(String identityCard) {
        this.identityCard = identityCard;
    }

    public String getHtid() {
        return htid;
    }

    public void setHtid(String htid) {
        this.htid = htid;
    }

    public String getXmbh() {
        return xmbh;
    }

    public void setXmbh(String xmbh) {
        this.xmbh = xmbh;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * A null or empty longitude yields 0.0, so missing coordinates encode as zeros downstream; a
     * non-numeric string throws NumberFormatException from parseDouble.
     */
    public Double getLongitudeDouble() {
        if (StringUtils.isEmpty(longitude)){
            return 0.0;
        }
        return Double.parseDouble(longitude);
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Same rule as getLongitudeDouble: empty gives 0.0, and unparsable text throws.
     */
    public Double getLatitudeDouble() {
        if (StringUtils.isEmpty(latitude)){
            return 0.0;
        }
        return Double.parseDouble(latitude);
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getRegDetCount() {
        return regDetCount;
    }

    public void setRegDetCount(int regDetCount) {
        this.regDetCount = regDetCount;
    }

    public int getErrorDetCount() {
        return errorDetCount;
    }

    public void setErrorDetCount(int errorDetCount) {
        this.errorDetCount = errorDetCount;
    }

    public String getBlastTime() {
        return blastTime;
    }

    public void setBlastTime(String blastTime) {
        this.blastTime = blastTime;
    }

    public List<BlastRecorderSubDevice> getSubDeviceList() {
        return subDeviceList;
    }

    public void setSubDeviceList(List<BlastRecorderSubDevice> subDeviceList) {
        this.subDeviceList = subDeviceList;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getBlastTaskId() {
        return blastTaskId;
    }

    public void setBlastTaskId(String blastTaskId) {
        this.blastTaskId = blastTaskId;
    }

    public String getDkeyId() {
        return dkeyId;
    }

    public void setDkeyId(String dkeyId) {
        this.dkeyId = dkeyId;
    }

    public byte[] getBlastUserImage() {
        return blastUserImage;
    }

    public void setBlastUserImage(byte[] blastUserImage) {
        this.blastUserImage = blastUserImage;
    }

    public boolean isUploadedChinaBlast() {
        return uploadedChinaBlast;
    }

    public void setUploadedChinaBlast(boolean uploadedChinaBlast) {
        this.uploadedChinaBlast = uploadedChinaBlast;
    }

    public boolean isUploadedHXGC() {
        return uploadedHXGC;
    }

    public void setUploadedHXGC(boolean uploadedHXGC) {
        this.uploadedHXGC = uploadedHXGC;
    }

    public List<String> getChinaBlastOutsides() {
        return chinaBlastOutsides;
    }

    public void setChinaBlastOutsides(List<String> chinaBlastOutsides) {
        this.chinaBlastOutsides = chinaBlastOutsides;
    }

    public String getUploadVerify() {
        return uploadVerify;
    }

    public void setUploadVerify(String uploadVerify) {
        this.uploadVerify = uploadVerify;
    }

    //使用普通网络，中爆网络服务器解析的时候要求的格式
    public String getJsonEncryptString(){
        // Builds a flat map of blaster, location, time, operator and project fields, then encrypts
        // its JSON text with CipherUtils; a null longitude or latitude becomes the text "null"
        // through String.valueOf.
        HashMap<String, Object> hashMap = new HashMap<>();
        List<String> uidArray = new ArrayList<>();
        hashMap.put("sbbh", blasterId);
        hashMap.put("jd", String.valueOf(longitude));
        hashMap.put("wd", String.valueOf(latitude));
        hashMap.put("bpsj", blastTime);
        hashMap.put("bprysfz", identityCard);

        // The company code key is omitted entirely, not sent blank, when the code is null or
        // empty.
        if (companyCode != null && companyCode.length() != 0) {
            hashMap.put("dwdm", companyCode);
        }
        //遍历所有的雷管
        for (BlastRecorderSubDevice subDevice : subDeviceList) {
            // Collects UIDs across all sub-devices in first-seen order and drops duplicates, so a
            // UID that appears twice is sent once.
            for (DetInfo detInfo : subDevice.getDetInfos()){
                if (!uidArray.contains(detInfo.getUid())){
                    uidArray.add(detInfo.getUid());
                }
            }
        }
        // Joins with commas and no trailing separator, e.g. UIDs A, B, C become "A,B,C"; an empty
        // detonator set gives "".
        String uidArrayString = "";
        for (String it : uidArray){
            if (uidArrayString.length() != 0){
                uidArrayString += ",";
            }
            uidArrayString += it;
        }

        hashMap.put("uid", uidArrayString);
        hashMap.put("htid", htid);
        hashMap.put("xmbh", xmbh);

        JSONObject jsonObject = new JSONObject(hashMap);

        // The server receives only the ciphertext of the JSON text; the map's key order follows
        // HashMap iteration.
        return CipherUtils.encrypt(jsonObject.toString());
    }

    //判断服务器连接状态，false表示未连接
    public boolean isConnectHXGC(){
        // Treats any non-empty dkeyId as a server connection; nothing else is checked.
        return !StringUtils.isEmpty(dkeyId);
    }

    @Override
    public String toString() {
        // Returns HTML with bold labels, suited to an HTML-capable text view; the fields shown
        // depend on whether dkeyId is set.
        StringBuffer sb = new StringBuffer();

        sb.append("<b>工程名称:</b>" + projectName);
        sb.append("<b> 注册雷管:</b>" + regDetCount);
        sb.append("<b> 错误雷管:</b>" + errorDetCount);

        sb.append("<b> 设备编号:</b>" + blasterId);

        // Without dkeyId the full contract, project, location, operator and company details are
        // listed, and "未设置" stands in for an empty contract or project number.
        if (StringUtils.isEmpty(dkeyId)) { //未设置dkeyId
            if (StringUtils.isEmpty(htid)) {
                sb.append("<b> 合同编号:</b>未设置");
            } else {
                sb.append("<b> 合同编号:</b>" + htid);
            }

            if (StringUtils.isEmpty(xmbh)) {
                sb.append("<b> 项目编号:</b>未设置");
            } else {
                sb.append("<b> 项目编号:</b>" + xmbh);
            }
            sb.append("<b> 经纬度:</b>" + longitude + ", " + latitude);

            sb.append("<b> 爆破员:</b>" + String.format("%s(%s)", operatorName, identityCard));

            sb.append("<b> 单位代码:</b>" + companyCode);
        } else {
            // With dkeyId set, the operator label shows the dkeyId instead of the operator name
            // and ID card.
            sb.append("<b> 经纬度:</b>" + longitude + ", " + latitude);
            sb.append("<b> 爆破员:</b>" + String.format("%s", dkeyId));
        }

        return sb.toString();
    }

    /**
     * A plain-text summary; unlike toString, it prints every field unconditionally and substitutes
     * "未设置" only for an empty company code.
     */
    public String getStr() {
        String str = "";
        str += "注册雷管:" + regDetCount;
        str += " 设备编号:" + blasterId;
        str += " 经纬度:" + longitude + ", " + latitude;
        str += " 项目编号:" + xmbh;
        str += " 身份证号:" + identityCard;
        str += " 合同编号:" + htid;
        if (companyCode != null && companyCode.length() != 0) {
            str += " 单位代码:" + companyCode;
        } else {
            str += " 单位代码:未设置";
        }
        return str;
    }

    public static BlastRecorder getBlastRecorder(int id){
        try {
            // The eager find (third argument true) fills the sub-device list, but each
            // sub-device's detonators are queried separately below by their foreign-key column.
            BlastRecorder blastRecorder = DataSupport.find(BlastRecorder.class, id, true);
            if (blastRecorder != null) {
                for (BlastRecorderSubDevice subDevice : blastRecorder.getSubDeviceList()) {
                    // Links the detonators through the blastRecorderSubDevice_id column, so a
                    // sub-device with no rows keeps its existing, normally empty, list.
                    List<DetInfo> resultList = DataSupport
                            .where("blastRecorderSubDevice_id = ?", String.valueOf(subDevice.getId()))
                            .find(DetInfo.class);
                    if (resultList != null) {
                        subDevice.setDetInfos(resultList);
                    }
                }
            }
            return blastRecorder;
        } catch (Exception e) {
            // Any database or parsing failure is reported as null, the same result as a missing
            // id.
            return null;
        }
    }

    public static List<BlastRecorder> getBlastRecorderLimit(int days) {
        try {
            // Offsets the current time by days in TimeUtils' day units, so a negative value points
            // into the past, e.g. -30 gives the time 30 days earlier.
            Date date = TimeUtils.getDate(new Date(System.currentTimeMillis()), days, TimeConstants.DAY);
            // The pattern's "00:00:00" digits are literal, so the cutoff is midnight of that day;
            // only records whose uploaded flag is stored as "1" and whose blastTime sorts before
            // the cutoff match.
            return DataSupport
                    .where("uploaded = ? and blastTime < ?", "1", new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(date))
                    .find(BlastRecorder.class);
        } catch (Exception e){
            return null;
        }
    }

    public static int getBlastRecorderLimitCount(int days){
        // A failed query (null) is counted as 0, so callers cannot tell an error from no matches.
        List<BlastRecorder> blastRecorders = getBlastRecorderLimit(days);
        int count = 0;
        if (blastRecorders != null){
            count = blastRecorders.size();
        }
        return count;
    }

    public static boolean deleteBlastRecorderLimit(int days) {
        try {
            // Returns true whenever the query succeeded, including when nothing matched; it
            // returns false only when the query returned null or a delete threw.
            List<BlastRecorder> blastRecorders = getBlastRecorderLimit(days);
            if (blastRecorders != null) {
                for (BlastRecorder blastRecorder : blastRecorders) {
                    blastRecorder.delete();
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static BlastRecorder getBlastRecorderFromFile(HashMap<String, Object> hashMap){
        // The blank record is created before the null check, but a null map still returns null.
        BlastRecorder blastRecorder = new BlastRecorder();

        if (hashMap == null) {
            return null;
        }

        // Device type "2" maps to blastType 3 and copies the project and operator fields from the
        // file; any other or missing type gives blastType 0 with these fields blank.
        if ("2".equals(hashMap.get("设备类型"))) {
            blastRecorder.setBlastType(3);
            blastRecorder.setProjectName((String) hashMap.get("工程名称"));
            blastRecorder.setOperatorName((String) hashMap.get("爆破员"));
            blastRecorder.setIdentityCard((String) hashMap.get("身份证号"));
            blastRecorder.setCompanyCode((String) hashMap.get("单位代码"));
            blastRecorder.setHtid((String) hashMap.get("合同编号"));
            blastRecorder.setXmbh((String) hashMap.get("项目编号"));
        } else {
            blastRecorder.setBlastType(0);
            blastRecorder.setProjectName("");
            blastRecorder.setOperatorName("");
            blastRecorder.setIdentityCard("");
            blastRecorder.setCompanyCode("");
            blastRecorder.setHtid("");
            blastRecorder.setXmbh("");
        }

        // These casts assume String values; a value of another type throws ClassCastException, and
        // a missing key stores null.
        blastRecorder.setBlasterId((String) hashMap.get("起爆器ID"));
        blastRecorder.setVersion((String) hashMap.get("软件版本"));

        String locationString = (String) hashMap.get("经纬度坐标");

        // A missing or empty coordinate string leaves both coordinates as "", which
        // getLongitudeDouble and getLatitudeDouble read as 0.0.
        if (locationString == null || "".equals(locationString)){
            blastRecorder.setLongitude("");
            blastRecorder.setLatitude("");
        } else {
            //坐标转经纬度
            locationString =
                    locationString.replace("E", "")
                            .replace("N", "")
                            .replace(" ", "");
            // After E, N and spaces are removed, the part before the comma is taken as longitude
            // and the part after as latitude, both in degree-minute form.
            String[] locationStrings = locationString.split(",");

            // Converts degree-minutes to decimal degrees: 11423.4560 / 100 = 114.23456, floor 114,
            // remainder 0.23456 × 100 / 60 ≈ 0.39093, giving about 114.39093.
            double lngDegMin = Double.parseDouble(locationStrings[0]) / 100;
            double lngDegrees = Math.floor(lngDegMin)
                    + (lngDegMin - Math.floor(lngDegMin)) * 100 / 60;
            blastRecorder.setLongitude(String.valueOf(lngDegrees));

            double latDegMin = Double.parseDouble(locationStrings[1]) / 100;
            double latDegrees = Math.floor(latDegMin)
                    + (latDegMin - Math.floor(latDegMin)) * 100 / 60;
            blastRecorder.setLatitude(String.valueOf(latDegrees));
        }

        blastRecorder.setBlastTime(//解析字符串，格式转换
                TimeUtil.convertTimeStringFormat((String) hashMap.get("起爆时间")));

        // Unboxing throws NullPointerException if either count key is missing or null.
        blastRecorder.setRegDetCount((Integer)hashMap.get("注册雷管总数"));
        blastRecorder.setErrorDetCount((Integer)hashMap.get("错误雷管总数"));

        //从机数量
        int subDeviceCount = (Integer)hashMap.get("从机数量");
        // The loop trusts the declared sub-device count, so the list must hold at least that many
        // entries or get(i) throws; extra entries are ignored.
        List<HashMap<String, Object>> subDeviceDatas = (List)hashMap.get("从机信息");
        for (int i = 0 ; i < subDeviceCount ; i++){
            HashMap<String, Object> subDeviceMap = subDeviceDatas.get(i);

            //从机基础信息
            BlastRecorderSubDevice subDevice = new BlastRecorderSubDevice();
            int regDetCount = (Integer)subDeviceMap.get("注册雷管数");
            List<HashMap<String, Object>> regDetDatas = (List)subDeviceMap.get("雷管信息");
            subDevice.setRegDetCount(regDetCount);
            subDevice.setSoftwareVer((String)subDeviceMap.get("软件版本"));
            subDevice.setDeviceId((String)subDeviceMap.get("从机ID"));
            subDevice.setVoltageAfterTest((Integer)subDeviceMap.get("雷管测试后总线电压"));
            subDevice.setCurrentAfterTest((Integer)subDeviceMap.get("雷管测试后总线电流"));
            subDevice.setVoltageAfterChange((Integer)subDeviceMap.get("网路充电后总线电压"));
            subDevice.setCurrentAfterChange((Integer)subDeviceMap.get("网路充电后总线电流"));
            subDevice.setVoltageBeforeBlast((Integer)subDeviceMap.get("起爆前总线电压"));
            subDevice.setCurrentBeforeBlast((Integer)subDeviceMap.get("起爆前总线电流"));
            subDevice.setCurrentLeak((Integer)subDeviceMap.get("总线漏电流"));

            //从机雷管列表
            for (int j = 0 ; j < regDetCount ; j++){
                DetInfo detinfo = new DetInfo();
                String innerCode = (String)regDetDatas.get(j).get("内码");
                detinfo.setInner(innerCode);
                // The UID is derived from the inner code, while the outside code is left unset
                // here and resolved later by getChinaBlastUtils or outsideUpdate.
                detinfo.setUid(DetUtil.innerCode2UID(innerCode));

                detinfo.setHole((String)regDetDatas.get(j).get("孔号"));
                detinfo.setDelay((Double)regDetDatas.get(j).get("延期"));
                detinfo.setFreq((Integer)regDetDatas.get(j).get("频率"));
                detinfo.setStatus((Integer)regDetDatas.get(j).get("状态"));

                subDevice.getDetInfos().add(detinfo);
            }
            blastRecorder.getSubDeviceList().add(subDevice);
        }

        return blastRecorder;
    }

    public static BlastRecorder getBlastRecorderFromOfflineProject(HashMap<String, String> hashMap) throws CustomException{
        BlastRecorder blastRecorder = new BlastRecorder();

        // The id must parse as an integer and the project must exist with authorized data,
        // otherwise this throws before any detonator is read.
        Project project = Project.getProject(Integer.parseInt(hashMap.get("离线工程ID")));
        AuthorizedData authorizedData = project.getAuthorizedData();

        // blastType 2 marks an offline-project record, whose detonator count comes from the
        // authorized list rather than from a device file.
        blastRecorder.setBlastType(2);
        blastRecorder.setOperatorName(hashMap.get("爆破员"));
        blastRecorder.setIdentityCard(hashMap.get("身份证号"));
        blastRecorder.setCompanyCode(project.getCompanyCode());
        blastRecorder.setHtid(project.getHtid());
        blastRecorder.setXmbh(project.getXmbh());
        blastRecorder.setBlasterId(hashMap.get("起爆器ID"));
        blastRecorder.setVersion("");
        blastRecorder.setLongitude(hashMap.get("经度"));
        blastRecorder.setLatitude(hashMap.get("纬度"));
        blastRecorder.setBlastTime(hashMap.get("起爆时间"));
        blastRecorder.setRegDetCount(authorizedData.getLgs().getLg().size());
        blastRecorder.setErrorDetCount(0);

        //从机数量
        int subDeviceCount = (int)(blastRecorder.getRegDetCount() / 400);
        // The detonators are split into sub-devices of at most 400 each: 950 detonators give 950 /
        // 400 = 2 with remainder 150, so 3 sub-devices of 400, 400 and 150; 0 detonators give no
        // sub-devices.
        if (blastRecorder.getRegDetCount() % 400 != 0) {
            ++subDeviceCount;
        }

        for (int i = 0 ; i < subDeviceCount ; i++) {
            //从机基础信息
            BlastRecorderSubDevice subDevice = new BlastRecorderSubDevice();

            // startIndex is this chunk's offset into the authorized list, and the last chunk takes
            // the remainder.
            int startIndex = i * 400;
            int regDetCount;
            if (startIndex + 400 > blastRecorder.getRegDetCount()) {
                regDetCount = blastRecorder.getRegDetCount() - startIndex;
            } else {
                regDetCount = 400;
            }

            subDevice.setRegDetCount(regDetCount);

            //从机雷管列表
            for (int j = 0 ; j < regDetCount ; j++){
                DetInfo detinfo = new DetInfo();

                AuthorizedData.LgsBean.LgBean lgBean = authorizedData.getLgs().getLg().get(startIndex + j);

                // Only status codes "0" and "2" are accepted; the first other code aborts the
                // whole build with a CustomException whose message comes from AuthorizedData, and
                // no partial record is returned.
                if (!"0".equals(lgBean.getGzmcwxx())
                        && !"2".equals(lgBean.getGzmcwxx())) {
                    throw new CustomException(
                            AuthorizedData.getDetGzmcwxxString(lgBean.getGzmcwxx()));
                }

                // Each detonator must also be valid at the recorded blast time, otherwise the
                // build throws with the detonator's validity string.
                if (!AuthorizedData.lgYxqConfirm(lgBean, hashMap.get("起爆时间"))) {
                    throw new CustomException("不在有效期内" + lgBean.getYxq());
                }

                // The inner code is derived from UID and outside code, and the authorized outside
                // code is stored directly, so these records already carry outside codes.
                detinfo.setInner(DetUtil.getInner(lgBean.getUid(), lgBean.getFbh()));
                detinfo.setUid(lgBean.getUid());
                detinfo.setOutside(lgBean.getFbh());

                // Hole labels restart at each sub-device, running "1-1" to "400-1" for a full
                // chunk; delay, frequency and status are fixed defaults.
                detinfo.setHole(String.format("%d-1", j + 1));
                detinfo.setDelay(0.0);
                detinfo.setFreq(88888);
                detinfo.setStatus(0);

                subDevice.getDetInfos().add(detinfo);
            }
            blastRecorder.getSubDeviceList().add(subDevice);
        }

        return blastRecorder;
    }

    //判断使用01局还是02局雷管
    public boolean isUseHX02(){
        // Decided by the first detonator of the first sub-device that has any detonators: an inner
        // code of length 16 gives true; with no detonators at all the result is false.
        for (BlastRecorderSubDevice sub : subDeviceList){
            for (DetInfo detInfo : sub.getDetInfos()){
                return detInfo.getInner().length() == 16;//首个雷管的内码长度
            }
        }
        return false;
    }

    public boolean isDetAllOffline() {
        // Every sub-device must hold exactly regDetCount detonators, and every detonator's low
        // four status bits must equal 0x03; an empty sub-device list yields true.
        for (BlastRecorderSubDevice sub : subDeviceList) {
            if (sub.getDetInfos().size() != sub.getRegDetCount()) {
                return false;
            }
            for (DetInfo detInfo : sub.getDetInfos()) {
                // Masks the low nibble, so a status of 0x13 passes and 0x04 fails.
                int state = detInfo.getStatus() & 0xF;
                if (state != 0x03) {
                    return false;
                }
            }
        }
        return true;
    }

    //获取中爆上传协议所需参数: 存在非法外码时返回null
    public ChinaBlastUtils getChinaBlastUtils(){
        // Returns null at the first invalid outside code, so callers must check the result before
        // use.
        ChinaBlastUtils chinaBlastUtils = new ChinaBlastUtils();

        //起爆器ID，不足8位在前端补0
        String blastDeviceId = getBlasterId().toUpperCase();
        // An 11-character ID starting with "F" keeps characters 1–6 and 9–10: "FABCDEFGHIJ"
        // becomes "ABCDEFIJ"; any other ID is zero-padded on the left.
        if (blastDeviceId.length() == 11 && blastDeviceId.startsWith("F")) {
            blastDeviceId = blastDeviceId.substring(1, 7) + blastDeviceId.substring(9);
        } else {
            blastDeviceId = "00000000" + blastDeviceId;
        }
        // Keeps the last 8 characters, so "1234" becomes "00001234" and a longer ID loses its
        // leading characters.
        chinaBlastUtils.setBlastID(blastDeviceId.substring(blastDeviceId.length() - 8));

        //经度×10000，不足7位在前端补0
        String blastJD =  "0000000" + String.valueOf((int)(getLongitudeDouble() * 10000));
        // The longitude is scaled by 10000 and truncated, then padded to 7 digits: 114.39093 gives
        // 1143909; an empty longitude gives "0000000".
        chinaBlastUtils.setBlastJD(blastJD.substring(blastJD.length() - 7));

        //纬度×10000，不足6位在前端补0
        String blastWD =  "000000" + String.valueOf((int)(getLatitudeDouble() * 10000));
        // The latitude is handled the same way with 6 digits: 30.502 gives 305020.
        chinaBlastUtils.setBlastWD(blastWD.substring(blastWD.length() - 6));

        //起爆日期
        String blastDateTime = getBlastTime().replace("-", "").replace(":", "").replace(" ", "");
        // After '-', ':' and the space are removed, "yyyy-MM-dd HH:mm:ss" becomes 14 digits;
        // substring(2, 8) is yyMMdd and substring(8, 14) is HHmmss, and a shorter string throws.
        chinaBlastUtils.setBlastDate(blastDateTime.substring(2, 8));//20180911230910 => 180911 YYMMDD
        chinaBlastUtils.setBlastTime(blastDateTime.substring(8, 14));//20180911230910 => 230910 HHMMSS

        List<String> detArray = chinaBlastUtils.getDets();

        // Stored China Blast outside codes, when present, replace the codes from the detonator
        // list entirely.
        if (chinaBlastOutsides.size() > 0) {
            for (String outsideCode : chinaBlastOutsides) {
                if (!RegexpUtil.isValidDetOutsideCode(outsideCode)) {
                    return null;
                }
                // Each code is appended with the suffix "O" before the duplicate check, so
                // duplicate codes are sent once.
                outsideCode += "O";
                if (!detArray.contains(outsideCode)) {
                    detArray.add(outsideCode);
                }
            }
        } else {
            // The detonator's stored outside code is preferred; an invalid one is recomputed from
            // UID and inner code, and if that still fails the whole result is null.
            for (BlastRecorderSubDevice sub : subDeviceList) {
                for (DetInfo detInfo : sub.getDetInfos()) {
                    //优先使用已有外码，无效时由UID和内码计算
                    String outsideCode = detInfo.getOutside();
                    if (!RegexpUtil.isValidDetOutsideCode(outsideCode)) {
                        outsideCode = DetUtil.getOutside(detInfo.getUid(), detInfo.getInner());
                    }
                    //存在非法雷管时返回null
                    if (!RegexpUtil.isValidDetOutsideCode(outsideCode)) {
                        return null;
                    }
                    outsideCode += "O";
                    if (!detArray.contains(outsideCode)) {
                        detArray.add(outsideCode);
                    }
                }
            }
        }

        return chinaBlastUtils;
    }

    //是否全部系统已上传
    public boolean isAllSystemUploaded(boolean connectStatus) {
        if (!uploaded) {//普通网络必须上传
            return false;
        }

        // connectStatus says whether China Blast upload is required; when it is false, only the
        // ordinary upload flag decides.
        if (connectStatus && !uploadedChinaBlast) {//中爆网是否已上传
            return false;
        }

        return true;
    }

    public List<String> getUidListForOutsideEmpty() {
        // Lists the distinct UIDs whose outside code is neither stored validly nor computable,
        // which are the ones to look up on the server before getChinaBlastUtils can succeed.
        List<String> uids = new ArrayList<>();
        for (BlastRecorderSubDevice sub : subDeviceList) {
            for (DetInfo detInfo : sub.getDetInfos()) {
                String outsideCode = detInfo.getOutside(); //优先获取，已更新的外码
                String uid = detInfo.getUid();
                String inner = detInfo.getInner();

                // Uses the same fallback as getChinaBlastUtils, so the two methods agree on which
                // detonators are invalid.
                if (!RegexpUtil.isValidDetOutsideCode(outsideCode)) {
                    outsideCode = DetUtil.getOutside(uid, inner);
                }

                //非法雷管
                if (!RegexpUtil.isValidDetOutsideCode(outsideCode)) {
                    if (!uids.contains(uid)) {
                        uids.add(uid);
                    }
                }
            }
        }
        return uids;
    }

    public void outsideUpdate(SearchOutsideOrUidResult result) {
        boolean isChange = false;
        // Result entries without a valid outside code are skipped and never overwrite a detonator.
        for (int i = 0 ; i < result.getData().size() ; ++i) {
            SearchOutsideOrUidResult.DataBean data = result.getData().get(i);
            if (!RegexpUtil.isValidDetOutsideCode(data.getOut_code())) {
                continue;
            }
            for (BlastRecorderSubDevice sub : subDeviceList) {
                for (DetInfo detInfo : sub.getDetInfos()) {
                    if (detInfo.getUid().equals(data.getUid())) { //找到对应UID后，更新外码
                        isChange = true;
                        detInfo.setOutside(data.getOut_code());
                        // The break leaves only the current sub-device's loop, so the first
                        // matching detonator in each sub-device is updated.
                        break;
                    }
                }
            }
        }

        // Nothing is written unless at least one detonator changed; when one did, the modify time
        // is refreshed and the tree is saved children first.
        if (isChange) {
            setModifyTime(TimeUtil.getCurrentTimeStringHaveDivider());
            for (BlastRecorderSubDevice sub : getSubDeviceList()) {
                DataSupport.saveAll(sub.getDetInfos());
            }
            DataSupport.saveAll(getSubDeviceList());
            // saveThrows lets a persistence failure surface as an exception instead of a false
            // return.
            saveThrows();
        }
    }

    public boolean saveMeOnly() {
        // Saves this row alone without cascading, for updating flags or fields when the child
        // lists are unchanged.
        return super.save();
    }

    //级联保存
    @Override
    public boolean save(){
        //先保存子表的数据
        for (BlastRecorderSubDevice subDevice : getSubDeviceList()){
            // Children are saved before the parent so that they already have ids when the parent
            // row and its associations are written.
            DataSupport.saveAll(subDevice.getDetInfos());
        }
        DataSupport.saveAll(getSubDeviceList());
        return super.save();
    }
    /***************************************工程信息同步**********************************************/
    //取出统计信息数据
    public Project getProjectOnline(){
        // Carries only the project identifiers with the online flag set; no blaster or detonator
        // data is copied.
        Project project = new Project();

        project.setOnline(true);
        project.setCompanyCode(companyCode);
        project.setXmbh(xmbh);
        project.setHtid(htid);

        return project;
    }

    public Project getProjectOffline(){
        Project project = new Project();

        project.setOnline(false);
        project.setCompanyCode(companyCode);
        project.setXmbh(xmbh);
        project.setHtid(htid);

        // Adds a "未知" blaster name and this record's blaster ID to the project's lists as taken
        // from the new Project.
        List<String> blasterNameList = project.getBlasterNameList();
        blasterNameList.add("未知");
        project.setBlasterNameList(blasterNameList);

        List<String> blastIdList = project.getBlasterIdList();
        blastIdList.add(blasterId);
        project.setBlasterIdList(blastIdList);

        //遍历所有的雷管
        for (BlastRecorderSubDevice subDevice : subDeviceList) {
            for (DetInfo detInfo : subDevice.getDetInfos()){
                //获取外码
                String outsideCode = detInfo.getOutside();
                // Only stored outside codes are used, with no recomputation from UID; the first
                // invalid one makes the whole result null, and valid codes are added once each.
                if (RegexpUtil.isValidDetOutsideCode(outsideCode)) {
                    if (!project.getFbhList().contains(outsideCode)){
                        project.getFbhList().add(outsideCode);
                    }
                } else {
                    return null;
                }
            }
        }
        return project;
    }

    private String getBlastDataFirstPackForHXGC(){
        // Each version string ends with its own "\r", so it is concatenated below without another
        // separator.
        String protocolVersion = "12\r";

        for (BlastRecorderSubDevice sub : subDeviceList){
            if (sub.getDetInfos().size() <= 0) {
                continue;
            }
            //判断版本号：首个非空从机的首个雷管内码长度
            if (sub.getDetInfos().get(0).getInner().length() == 16) {
                // Uses the same rule as isUseHX02: a 16-character first inner code selects "14",
                // otherwise "12" remains.
                protocolVersion = "14\r";
            }
            break;
        }

        // The coordinates pass through LocationUtil's blaster conversion and are written with four
        // decimals, as "<lng>E,<lat>N".
        DecimalFormat decimalFormat = new DecimalFormat("0.0000");
        double latitudeForBlaster = LocationUtil.getLatitudeConvertForBlaster(
                getLatitudeDouble());
        double longitudeForBlaster = LocationUtil.getLongitudeConvertForBlaster(
                getLongitudeDouble());

        String eLongitudeString = decimalFormat.format(longitudeForBlaster) + "E,"
                + decimalFormat.format(latitudeForBlaster) + "N";

        // Every field is terminated by "\r", including the last constant "1", and dkeyId appears
        // twice; the receiver presumably relies on field position, so keep this order when
        // editing.
        return blastTaskId + "\r"
                + dkeyId + "\r"
                + blasterId + "\r"
                + TimeUtil.convertTimeStringFormat(blastTime) + "\r"
                + eLongitudeString + "\r"
                + regDetCount + "\r"
                + errorDetCount + "\r"
                + subDeviceList.size() + "\r"
                + protocolVersion
                + version + "\r"
                + dkeyId + "\r"
                + "1" + "\r";
    }

    private List<String> getSecondPackListForHXGC(){
        List<String> list = new ArrayList<>();
        for (BlastRecorderSubDevice subDevice : subDeviceList){
            // One second pack per sub-device, in list order; the third pack list below uses the
            // same order.
            list.add(subDevice.getBlastDataSecondPackForHXGC());
        }
        return list;
    }

    private List<String> getThirdPackListForHXGC(){
        List<String> list = new ArrayList<>();
        for (BlastRecorderSubDevice subDevice : subDeviceList){
            list.add(subDevice.getBlastDataThirdPackForHXGC());
        }
        return list;
    }

    private HashMap<String, Object> getBlastDataMapForHXGC(){
        HashMap<String, Object> hashMap = new HashMap<>();

        List<byte[]> imageArray = new ArrayList<>();
        // Always a one-element list; if no image was set, that element is null.
        imageArray.add(getBlastUserImage());

        // The ChinaBlast fields are filled only when the configured connection status is on;
        // otherwise they are sent as empty strings and an empty list.
        boolean chinaBlastStatus = ConfigUtils.getChinaBlastConnectStatus();

        if (chinaBlastStatus) {
            ChinaBlastUtils chinaBlastUtils = getChinaBlastUtils();
            hashMap.put("datas", chinaBlastUtils.getDets());
            hashMap.put("equipment_sn", chinaBlastUtils.getBlastID());
            hashMap.put("longitude", chinaBlastUtils.getBlastJD());
            hashMap.put("latitude", chinaBlastUtils.getBlastWD());
            hashMap.put("date", chinaBlastUtils.getBlastDate());
            hashMap.put("time", chinaBlastUtils.getBlastTime());
            hashMap.put("ip", ConfigUtils.getChinaBlastIp());
            hashMap.put("port", ConfigUtils.getChinaBlastPort());
        } else {
            hashMap.put("datas", new ArrayList<>());
            hashMap.put("equipment_sn", "");
            hashMap.put("longitude", "");
            hashMap.put("latitude", "");
            hashMap.put("date", "");
            hashMap.put("time", "");
            hashMap.put("ip", "");
            hashMap.put("port", "");
        }

        String deviceInfoString = Utils.getDeviceInfo();

        hashMap.put("phone", deviceInfoString);
        hashMap.put("images", imageArray);
        hashMap.put("type", "jpg");
        hashMap.put("task_id", getBlastTaskId());
        // The three packs are built fresh on every call from the current field values.
        hashMap.put("first_Pack", getBlastDataFirstPackForHXGC());
        hashMap.put("second_Pack", getSecondPackListForHXGC());
        hashMap.put("third_Pack", getThirdPackListForHXGC());
        hashMap.put("projectName", getProjectName());

        return hashMap;
    }

    public String getBlastDataJsonStringForHXGC(){
        // Wraps getBlastDataMapForHXGC in a JSONObject, so the map's keys become the JSON field
        // names.
        JSONObject jsonObject = new JSONObject(getBlastDataMapForHXGC());

        return jsonObject.toString();
    }

}
