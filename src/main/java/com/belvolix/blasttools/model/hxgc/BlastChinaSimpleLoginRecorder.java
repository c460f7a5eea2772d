/*
 * A stored login record for one user, plus static helpers that parse the server's JSON replies.
 * Each reply carries a boolean "success" field that decides whether it holds a payload or an error
 * "tag". getBlastChinaSimpleLoginRecorderFromJson turns the "data" object into a record, and
 * getPhonesListFromJson turns the "data" array into SmsNotifyItem entries. getCurrentLoginRecorder
 * reads the stored record back from LitePal by the login name in ConfigUtils. The two lookup
 * helpers give false or "" on bad input instead of throwing.
 */
package com.belvolix.blasttools.model.hxgc;

import com.belvolix.blasttools.adapter.SmsNotifyItem;
import com.belvolix.blasttools.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BlastChinaSimpleLoginRecorder extends DataSupport {
    /**
     * Matched against ConfigUtils.getLoginName() in getCurrentLoginRecorder, so it must equal the
     * name used at login.
     */
    private String userName;//登录时候的名字
    private String password;
    private String phone;
    private String name;
    private String company;
    private String userId;
    private String blueKeyId;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBlueKeyId() {
        return blueKeyId;
    }

    public void setBlueKeyId(String blueKeyId) {
        this.blueKeyId = blueKeyId;
    }

    //服务器返回登录信息json数据
    public static boolean getStatusFromJson(String jsonData) {
        // The caught exception is ignored, so unparsable JSON, a missing "success" field or a
        // non-boolean value all give false.
        boolean status = false;
        try {
            JSONObject object = new JSONObject(jsonData);
            status = object.getBoolean("success");
        } catch (Exception e) {

        }
        return status;
    }

    public static String getErrorInfoFromJson(String jsonData) {
        // Returns "" both for a successful reply and for unparsable input; only a reply with
        // "success" false and a string "tag" yields text.
        String errorInfo = "";
        try {
            JSONObject object = new JSONObject(jsonData);
            boolean status = object.getBoolean("success");
            if (!status) errorInfo = object.getString("tag");
        } catch (Exception e) {

        }
        return errorInfo;
    }

    /**
     * Throws JSONException if the text is not JSON or if any of the seven "data" fields is
     * missing, so no half-filled record is returned.
     */
    public static BlastChinaSimpleLoginRecorder getBlastChinaSimpleLoginRecorderFromJson(String jsonData) throws JSONException {
        BlastChinaSimpleLoginRecorder loginRecorder = new BlastChinaSimpleLoginRecorder();
        JSONObject object = new JSONObject(jsonData);
        boolean status = object.getBoolean("success");
        if (status) {
            JSONObject data = object.getJSONObject("data");
            loginRecorder.setUserName(data.getString("user_name"));
            loginRecorder.setPassword(data.getString("password"));
            loginRecorder.setName(data.getString("name"));
            loginRecorder.setCompany(data.getString("company_name"));
            loginRecorder.setPhone(data.getString("phone"));
            loginRecorder.setUserId(data.getString("id"));
            loginRecorder.setBlueKeyId(data.getString("equipment_code"));
        } else
            return null;
        return loginRecorder;
    }

    //获取手机列表
    public static List<SmsNotifyItem> getPhonesListFromJson(String jsonData){
        // Any failure, such as bad JSON, "success" false or a missing field in any entry, gives
        // null rather than a partial list; an empty "data" array gives an empty list.
        try{
            JSONObject object=new JSONObject(jsonData);
            boolean status=object.getBoolean("success");
            if(!status)return null;
            List<SmsNotifyItem> itemList=new ArrayList<>();
            JSONArray array=object.getJSONArray("data");
            for(int i=0;i<array.length();i++){
                SmsNotifyItem item=new SmsNotifyItem();
                JSONObject obj=array.getJSONObject(i);
                item.setName(obj.getString("name"));
                item.setPhone(obj.getString("phone"));
                item.setAppUserId(obj.getString("app_user_id"));
                item.setUserId(obj.getString("id"));
                item.setCreateTime(obj.getString("create_time"));
                itemList.add(item);
            }
            return itemList;
        }catch (Exception e){
            return null;
        }
    }

    //获取当前数据库中的登录者信息
    public static BlastChinaSimpleLoginRecorder getCurrentLoginRecorder() {
        try {
            // The true argument loads associations eagerly. When nothing matches, list.get(0)
            // throws and the method returns null; when several rows share the name, the first one
            // found is returned.
            List<BlastChinaSimpleLoginRecorder> list = DataSupport.where("userName = ?", ConfigUtils.getLoginName()).find(BlastChinaSimpleLoginRecorder.class, true);
            return list.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
