/*
 * Wraps every call to one HTTP server as static methods that return RxJava Observables; each URL
 * is built from getBaseUrl. Each method builds an OkGo request, converts the body to a model with
 * JsonConvert or to a raw string that is then parsed by hand, and adapts it with ObservableBody.
 * Most methods then pass the model through ServerResponseFilter. Only getDeviceVersionLatest,
 * uploadLogFile and getOutsideFromUid set their own client from getOkHttpClient; the rest use
 * OkGo's globally configured client. No method here picks a scheduler, so the thread is up to the
 * subscriber.
 */
package com.belvolix.blasttools.server.hxgc;

import com.belvolix.blasttools.adapter.SmsNotifyItem;
import com.belvolix.blasttools.application.CustomApplication;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.server.JsonConvert;
import com.belvolix.blasttools.server.SearchOutsideOrUidResult;
import com.belvolix.blasttools.server.ServerException;
import com.belvolix.blasttools.server.ServerResponseFilter;
import com.belvolix.blasttools.utils.CustomException;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.SPCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okrx2.adapter.ObservableBody;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi {

    /**
     * Builds a new client on every call, so each request from the three methods that use it gets
     * its own connection pool. It shares cookies with other calls only through the
     * SharedPreferences-backed store tied to the application context.
     */
    public static OkHttpClient getOkHttpClient(){
        //Log拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");                //log打印级别，决定了log显示的详细程度
        // BODY level logs headers and full request and response bodies for every call made through
        // this client.
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setColorLevel(Level.OFF);                                                  //log颜色级别，决定了log在控制台显示的颜色

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(loggingInterceptor);

        //超时时间设置，60秒
        builder.readTimeout(60000L, TimeUnit.MILLISECONDS);             //全局的读取超时时间
        builder.writeTimeout(60000L, TimeUnit.MILLISECONDS);           //全局的写入超时时间
        builder.connectTimeout(60000L, TimeUnit.MILLISECONDS);       //全局的连接超时时间

        //使用sp保持cookie，如果cookie不过期，则一直有效
        builder.cookieJar(new CookieJarImpl(new SPCookieStore(CustomApplication.getContext())));

        //https使用系统默认的证书校验和域名校验

        return builder.build();
    }


    /**
     * Expects "data" to be an array of two-element string arrays, version then update notes, and
     * turns each into a map under the version and update-content keys. For example,
     * [["1.2","notes"]] becomes one map with 1.2 and notes.
     */
    public static Observable<List<HashMap<String, String>>> getDeviceVersionLatest() {
        String url = getBaseUrl() + "/service/v1/equip_update_file/latest";

        return OkGo.<String>get(url)
                .client(getOkHttpClient())
                .converter(new StringConvert())
                .adapt(new ObservableBody<String>())
                .map(new Function<String, List<HashMap<String, String>>>() {
            @Override
            public List<HashMap<String, String>> apply(String str) throws Exception {
                JSONObject json;
                 // A body that is not JSON becomes a CustomException with code 0 that carries the
                 // raw text, and it reaches the subscriber's onError.
                 try{
                    json = new JSONObject(str);
                 } catch (Exception e) {
                    throw new CustomException("服务器返回数据错误：" + str, 0);
                 }
                // A missing "success" key makes getBoolean throw a JSONException, which is not
                // caught here and also ends in onError.
                if (!json.getBoolean("success")) {
                    throw new CustomException("服务器返回数据错误：" + str, 0);
                }

                JSONArray versionArray = json.getJSONArray("data");
                List<HashMap<String, String>> versionList = new ArrayList<>();
                for (int i=0; i<versionArray.length(); i++){
                    HashMap<String, String> versionInfo = new HashMap<>();
                    // The casts throw ClassCastException if an entry is not an array or an element
                    // is not a string, such as a numeric version.
                    versionInfo.put("版本", (String)((JSONArray)versionArray.get(i)).get(0));
                    versionInfo.put("更新内容", (String)((JSONArray)versionArray.get(i)).get(1));
                    versionList.add(versionInfo);
                }

                return versionList;
            }
        });
    }


    /**
     * Sends the four text fields and the file as form parameters; the result does not pass through
     * ServerResponseFilter, so a failure reply arrives as a normal DataResult whose success flag
     * the caller must check.
     */
    public static Observable<DataResult> uploadLogFile(
            String equipment_code,
            String software_version,
            String hardware_version,
            String file_name,
            File file ) {

        String url = getBaseUrl() + "/service/v1/equipment/update_log";

        return OkGo.<DataResult>post(url)
                .client(getOkHttpClient())
                .params("equipment_code", equipment_code)
                .params("software_version", software_version)
                .params("hardware_version", hardware_version)
                .params("file_name", file_name)
                .params("file", file)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>());
    }


    public static Observable<SearchOutsideOrUidResult> getOutsideFromUid(List<String> uids, String rfidRoomName) {
        String url = getBaseUrl() + "/service/v2/unload/factory/uid";

        // Builds the body {"data": uids, "equipment_sn": rfidRoomName}; the uid list ends up as a
        // JSON array.
        HashMap<String, Object> upJsonmap = new HashMap<>();
        upJsonmap.put("data", uids);
        upJsonmap.put("equipment_sn", rfidRoomName);
        JSONObject upJson = new JSONObject(upJsonmap);
        return OkGo.<SearchOutsideOrUidResult>post(url)
                .client(getOkHttpClient())
                .upJson(upJson)
                .converter(new JsonConvert<SearchOutsideOrUidResult>(SearchOutsideOrUidResult.class))
                .adapt(new ObservableBody<SearchOutsideOrUidResult>())
                .map(new ServerResponseFilter<SearchOutsideOrUidResult>());

    }


    /**
     * The first map turns a reply with success false into a ServerException carrying the reply's
     * tag, before ServerResponseFilter runs as well.
     */
    public static Observable<DataResult> login(String userName, String password) {

        String loginUrl = getBaseUrl() + "/service/v1/auth/login";
        return OkGo.<DataResult>post(loginUrl)
                .params("user_name", userName)
                .params("password", password)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new Function<DataResult, DataResult>() {
                    @Override
                    public DataResult apply(@NonNull DataResult o) throws Exception {
                        if (o.isSuccess()) {
                            return o;
                        } else {
                            throw new ServerException(o.getTag());
                        }
                    }
                })
                .map(new ServerResponseFilter<DataResult>());
    }


    /**
     * Emits only true; a failed login arrives as onError from login, never as false.
     */
    public static Observable<Boolean> loginReturnBoolean(String userName, String password) {
        return ServerApi.login(userName, password).map(new Function<DataResult, Boolean>() {
            @Override
            public Boolean apply(DataResult dataResult) throws Exception {
                    return true;
            }
        });
    }


    /**
     * The DataResult carries the auth code that ServerUtils passes on to getProjectAuthorised.
     */
    public static Observable<DataResult> getAuthorisedCode() {

        String url = getBaseUrl() + "/service/v1/scanner_data/equip_auth_code";
        return OkGo.<DataResult>get(url)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    public static Observable<ScannerTask> getProjectAuthorised(String authorisedCode) {

        String urlTail = "/service/v1/scanner_data/in_out_bound_task?equip_auth_code=";


        // A null code makes URLEncoder.encode throw, and the empty catch swallows it, so the
        // request is then sent with an empty equip_auth_code value.
        try {
            urlTail += URLEncoder.encode(authorisedCode, "UTF-8");
        } catch (Exception e) {

        }
        String url = getBaseUrl() + urlTail;

        return OkGo.<ScannerTask>get(url)
                .converter(new JsonConvert<ScannerTask>(ScannerTask.class))
                .adapt(new ObservableBody<ScannerTask>())
                .map(new ServerResponseFilter<ScannerTask>());

    }

    public static Observable<ServerMessage> getMessage() {

        // Always asks for the last 365 days of messages; callers cannot change the window.
        String urlTail = "/service/v1/app/message?days=365";
        String url = getBaseUrl() + urlTail;

        return OkGo.<ServerMessage>get(url)
                .converter(new JsonConvert<ServerMessage>(ServerMessage.class))
                .adapt(new ObservableBody<ServerMessage>())
                .map(new ServerResponseFilter<ServerMessage>());

    }

    /**
     * Parses the raw body with the recorder's own JSON helper instead of JsonConvert and skips
     * ServerResponseFilter; a null parse result is treated as failure.
     */
    public static Observable<BlastChinaSimpleLoginRecorder> loginBlastChinaSimple(String userName, String password) {

        String loginUrl = getBaseUrl() + "/service/v1/auth/app/login";
        return OkGo.<String>post(loginUrl)
                .params("user_name", userName)
                .params("password", password)
                .converter(new StringConvert())
                .adapt(new ObservableBody<String>())
                .map(new Function<String, BlastChinaSimpleLoginRecorder>() {

                    @Override
                    public BlastChinaSimpleLoginRecorder apply(String s) throws Exception {
                        BlastChinaSimpleLoginRecorder result = BlastChinaSimpleLoginRecorder.getBlastChinaSimpleLoginRecorderFromJson(s);
                        if (result != null) {
                            // Copies into the record the password the caller passed in, so
                            // ServerUtils saves it together with the rest of the record.
                            result.setPassword(password);
                            return result;
                        } else {
                            throw new ServerException(BlastChinaSimpleLoginRecorder.getErrorInfoFromJson(s));
                        }
                    }
                });

    }


    /**
     * Like loginReturnBoolean, this emits only true, and failures come through onError.
     */
    public static Observable<Boolean> loginBlastChinaSimpleReturnBoolean(String userName, String password) {

        return ServerApi.loginBlastChinaSimple(userName, password).map(new Function<BlastChinaSimpleLoginRecorder, Boolean>() {
            @Override
            public Boolean apply(BlastChinaSimpleLoginRecorder blastChinaSimpleLoginRecorder) throws Exception {
                return true;
            }
        });

    }


    public static Observable<DataResult>  getVerificationCode(String phone, String equipment_code) {

        String getVerificationCodeUrl = getBaseUrl() + "/service/v1/auth/app/verification_code";

        return OkGo.<DataResult>post(getVerificationCodeUrl)
                .params("phone", phone)
                .params("equipment_code", equipment_code)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }

    /**
     * All five values go as form parameters; the verification code comes from an earlier
     * getVerificationCode call to the same phone.
     */
    public static Observable<DataResult>  registerUser(String verification_code, String phone, String name, String password, String user_name) {

        String registerUserUrl = getBaseUrl() + "/service/v1/auth/app/adduser";

        return OkGo.<DataResult>post(registerUserUrl)
                .params("verification_code", verification_code)
                .params("phone", phone)
                .params("name", name)
                .params("password", password)
                .params("user_name", user_name)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    public static Observable<List<SmsNotifyItem>> getUserPhones(String userId) {

        // userId is put into the path without encoding, so it must already be safe to use in a URL
        // path.
        String getUserPhonesUrl = getBaseUrl()
                + "/service/v1/auth/app/" + userId + "/phones";

        return OkGo.<String>get(getUserPhonesUrl)
                .converter(new StringConvert())
                .adapt(new ObservableBody<String>())
                .map(new Function<String, List<SmsNotifyItem>>() {
                    @Override
                    public List<SmsNotifyItem> apply(String s) throws Exception {
                        // A null list from the parser means the reply was a failure, and the
                        // server's error text is pulled from the same body.
                        List<SmsNotifyItem> result = BlastChinaSimpleLoginRecorder.getPhonesListFromJson(s);
                        if (result != null) {
                            return result;
                        } else {
                            throw new ServerException(BlastChinaSimpleLoginRecorder.getErrorInfoFromJson(s));
                        }
                    }
                });
    }


    public static Observable<DataResult> addUserPhone(String userId, String name, String phone) {

        String addUserPhoneUrl = getBaseUrl() + "/service/v1/auth/app/phone";

        return OkGo.<DataResult>post(addUserPhoneUrl)
                .params("name", name)
                .params("phone", phone)
                .params("user_id", userId)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    public static Observable<DataResult> deleteUserPhone(String userId) {

        String deleteUserPhoneUrl = getBaseUrl()
                + "/service/v1/auth/app/phone/" + userId;

        // userId goes both into the path and into a user_id parameter.
        return OkGo.<DataResult>delete(deleteUserPhoneUrl)
                .params("user_id", userId)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    /**
     * 密码修改：Post
     */
    public static Observable<DataResult>  changePassword(String userName, String password, String newPassword) {

        String changePasswordUrl = getBaseUrl() + "/service/v1/auth/app/amend";

        return OkGo.<DataResult>post(changePasswordUrl)
                .params("user_name", userName)
                .params("password", password)
                .params("new_password", newPassword)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    /**
     * 找回密码：Post
     */
    public static Observable<DataResult>  findPassword(String phone) {

        String findPasswordUrl = getBaseUrl() + "/service/v1/auth/app/forget";

        return OkGo.<DataResult>post(findPasswordUrl)
                .params("phone", phone)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    public static Observable<DataResult> uploadBlastRecord(String recordJson) {

        String uploadBlastRecordUrl = getBaseUrl() + "/service/v1/unload/outcodes";

        // recordJson is sent as the JSON body exactly as given; nothing here checks that it is
        // valid JSON.
        return OkGo.<DataResult>post(uploadBlastRecordUrl)
                .upJson(recordJson)
                .converter(new JsonConvert<DataResult>(DataResult.class))
                .adapt(new ObservableBody<DataResult>())
                .map(new ServerResponseFilter<DataResult>());
    }


    /**
     * Every endpoint in this class is appended to this fixed host and port, so changing the server
     * means editing only this return.
     */
    public static String getBaseUrl() {
        return "http://203.0.113.10:80";
    }
}
