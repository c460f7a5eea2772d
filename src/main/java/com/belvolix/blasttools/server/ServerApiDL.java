/*
 * Talks to the 丹灵 system over HTTP POST. It requests detonator authorization data online or in
 * batches, downloads an authorization file into a Project, and uploads blast recorder data
 * followed by a verification pass. Request payloads are encrypted with CipherUtils, and responses
 * are decrypted and parsed into AuthorizedData with Gson. detAuthorizedOnline is a blocking call
 * that returns a result map, while the other three methods return Observables. uploadBlastRecorder
 * chains into detAuthorizedOnline or detAuthorizedOffline depending on whether the recorder
 * returns an offline project, and results are written onto the Project object passed in.
 */
package com.belvolix.blasttools.server;

import com.blankj.utilcode.util.StringUtils;
import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.BlastRecorderSubDevice;
import com.belvolix.blasttools.model.Device;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.protocol.CipherUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.blankj.utilcode.util.GsonUtils;
import com.belvolix.blasttools.utils.TimeUtil;
import com.belvolix.blasttools.utils.Utils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okrx2.adapter.ObservableBody;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * 丹灵系统的API
 */
public class ServerApiDL {
    /**
     * Path for the single online authorization request in detAuthorizedOnline; every path here is
     * appended to getBaseUrl().
     */
    private static final String API_URL_AUTHORIZED = "/mbdzlgtxzx/servlet/DzlgMmxzJsonServlert";
    /**
     * Path for the per-code and batched requests in detAuthorizedOffline.
     */
    private static final String API_URL_AUTHORIZED_FILE = "/mbdzlgtxzx/servlet/DzlgMmlxxzJsonServlert";
    /**
     * Path for the authorization file download, keyed by company code and file serial number.
     */
    private static final String API_URL_PROJECT_DOWNLOAD = "/mbdzlgtxzx/servlet/DzlgLyffJsonServlert";
    /**
     * Path for uploading blast recorder data.
     */
    private static final String API_URL_BLAST_RECORDER = "/mbdzlgtxzx/servlet/DzlgSysbJsonServlert";

    /**
     * Chooses the test host when ConfigUtils reports test mode and the production host otherwise.
     * It is read on every call, so toggling test mode affects the next request.
     */
    public static String getBaseUrl() {
        if (ConfigUtils.getTestModel()) {
            return "http://test.mbdzlg.com";
        } else {
            return "http://qq.mbdzlg.com";
        }
    }

    /**
     * 在线申请授权信息
     *
     * @param project   项目
     * @param sbbh      设备编号
     * @param longitude 经度
     * @param latitude  纬度
     * @param uid       雷管UID
     * @return 结果
     */
    public static HashMap<String, Object> detAuthorizedOnline(Project project, String sbbh,
                                                              double longitude, double latitude, String uid) {

        // The map always carries a boolean under "结果". Failures add a message under "错误信息", and
        // success adds the parsed AuthorizedData under "授权数据"; uploadBlastRecorder reads these
        // keys.
        HashMap<String, Object> result = new HashMap<>();
        String url = getBaseUrl() + API_URL_AUTHORIZED;

        // The result starts as failed, so every early return reports failure without setting it
        // again.
        result.put("结果", false);
        HashMap<String, String> params = new HashMap<>();
        params.put("xmbh", project.getXmbh());
        params.put("htid", project.getHtid());
        params.put("sbbh", sbbh);
        // The company code is optional and is left out of the payload when it is null or empty.
        String dwdm = project.getCompanyCode();
        if (dwdm != null && dwdm.length() != 0) {
            params.put("dwdm", dwdm);
        }
        params.put("jd", String.valueOf(longitude));
        params.put("wd", String.valueOf(latitude));
        params.put("uid", uid);

        // The parameters are serialized to JSON, encrypted, and sent as the single form field
        // "param".
        String jsonStr = new JSONObject(params).toString();
        jsonStr = CipherUtils.encrypt(jsonStr);
        try {
            // execute() runs the request synchronously, blocking the calling thread until the
            // response arrives.
            Response response = OkGo.<String>post(url)
                    .params("param", jsonStr)
                    .execute();
            // A non-success status closes the response and reports the code; for example, a 500
            // gives a message ending in "状态码：500".
            if (!response.isSuccessful()) {
                response.close();
                result.put("错误信息", "请检查网络是否正常!" + "状态码：" + response.code());
                return result;
            }
            String data = response.body().string();
            if (StringUtils.isEmpty(data)) {
                result.put("错误信息", "丹灵系统返回的数据为空");
                return result;
            }

            // The literal text "null" is reported separately from an empty body, with the raw text
            // in the message.
            if (data.equals("null")) {
                result.put("错误信息", "丹灵系统返回：" + data);
                return result;
            }

            // The body is expected to be ciphertext; an empty plaintext is reported together with
            // the raw body.
            String jsonOut = CipherUtils.decrypt(data);
            if (StringUtils.isEmpty(jsonOut)) {
                result.put("错误信息", "丹灵系统返回的数据解密后为空:" + data);
                return result;
            }

            // A successful parse sets "结果" to true even when the AuthorizedData carries a server
            // error text, so callers must still check getCwxxString, as uploadBlastRecorder does.
            try {
                AuthorizedData authorizedData = GsonUtils.fromJson(jsonOut, AuthorizedData.class);
                result.put("授权数据", authorizedData);
                result.put("结果", true);
            } catch (Exception ex) {
                result.put("错误信息", "丹灵系统返回的数据无法转换成JSON数据:" + jsonOut);
            }

        } catch (UnknownHostException ex) {
            result.put("错误信息", "服务器异常：" + ex.getMessage());
        } catch (Exception ex) {
            result.put("错误信息", ex.getMessage());
        }

        return result;
    }

    /**
     * 雷管离线申请授权数据
     *
     * @param project 工程
     * @param sbbh    设备编号
     * @return 工程ID
     */
    public static Observable<Integer> detAuthorizedOffline(Project project, String sbbh) {
        // Everything runs inside subscribe, so no request is sent until subscription, and the
        // blocking calls run on the subscriber's scheduler. Any thrown CustomException ends the
        // stream with onError before project.save() is reached.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                String url = getBaseUrl() + API_URL_AUTHORIZED_FILE;
                // Holds only the most recently parsed response, and stays null if all three code
                // lists are empty and no request is made.
                AuthorizedData data = null;
                // Collects lg entries from every response across all three phases.
                List<AuthorizedData.LgsBean.LgBean> lgList = new ArrayList<>();

                Response response;

                String jsonStr;

                // Prior authorization state is reset before any request is sent.
                project.clearAuthorized();

                // First phase: one request per getXtmList() entry, with the payload for that index
                // built and encrypted by the project.
                for (int i = 0; i < project.getXtmList().size(); i++) {
                    jsonStr = project.getDetCodeJsonEncryptStringForXtm(i, sbbh);
                    response = OkGo.<String>post(url)
                            .params("param", jsonStr)
                            .execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new CustomException("请检查网络是否正常!" + "状态码：" + response.code(), 0);
                    }

                    jsonStr = response.body().string();
                    // An empty or literal "null" body aborts the whole run; unlike
                    // detAuthorizedOnline, failures here propagate as exceptions instead of a
                    // result map.
                    if (StringUtils.isEmpty(jsonStr) || jsonStr.equals("null")) {
                        throw new CustomException("丹灵系统返回数据异常：" + jsonStr, 0);
                    }

                    String decrypted;
                    try {
                        decrypted = CipherUtils.decrypt(jsonStr);
                    } catch (Exception ex) {
                        throw new CustomException("丹灵系统返回的数据解密失败：" + jsonStr, 0);
                    }

                    try {
                        data = GsonUtils.fromJson(decrypted, AuthorizedData.class);
                    } catch (Exception ex) {
                        throw new CustomException("丹灵系统返回数据异常,无法转换成JSON数据：" + jsonStr, 0);
                    }

                    if (data == null) {
                        throw new CustomException("丹灵系统返回数据异常：" + jsonStr, 0);
                    }

                    // A response whose cwxx text is not "成功" aborts the run, using that server
                    // text as the message.
                    if (!data.getCwxxString().equals("成功")) {
                        throw new CustomException(data.getCwxxString(), 0);
                    }

                    // A code that returns no lg entries is added to the xtm error list instead of
                    // aborting, so the remaining codes are still requested.
                    if (data.getLgs().getLg().size() == 0) {
                        project.getXtmErrorList().add(project.getXtmList().get(i));
                    } else {
                        lgList.addAll(data.getLgs().getLg());
                    }

                }

                // Second phase repeats the same request and checks for each getHtmList() entry,
                // recording empty results in the htm error list.
                for (int i = 0; i < project.getHtmList().size(); i++) {
                    jsonStr = project.getDetCodeJsonEncryptStringForHtm(i, sbbh);

                    response = OkGo.<String>post(url)
                            .params("param", jsonStr)
                            .execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new CustomException("请检查网络是否正常!" + "状态码：" + response.code(), 0);
                    }

                    jsonStr = response.body().string();
                    if (StringUtils.isEmpty(jsonStr) || jsonStr.equals("null")) {
                        throw new CustomException("丹灵系统返回数据异常：" + jsonStr, 0);
                    }

                    String decrypted;
                    try {
                        decrypted = CipherUtils.decrypt(jsonStr);
                    } catch (Exception ex) {
                        throw new CustomException("丹灵系统返回的数据解密失败：" + jsonStr, 0);
                    }

                    try {
                        data = GsonUtils.fromJson(decrypted, AuthorizedData.class);
                    } catch (Exception ex) {
                        throw new CustomException("丹灵系统返回数据异常,无法转换成JSON数据：" + jsonStr, 0);
                    }

                    if (data == null) {
                        throw new CustomException("丹灵系统返回数据异常：" + jsonStr, 0);
                    }

                    if (!data.getCwxxString().equals("成功")) {
                        throw new CustomException(data.getCwxxString(), 0);
                    }

                    if (data.getLgs().getLg().size() == 0) {
                        project.getHtmErrorList().add(project.getHtmList().get(i));
                    } else {
                        lgList.addAll(data.getLgs().getLg());
                    }
                }

                // 按发编号分批申请，每批最多100个
                if (project.getFbhList().size() != 0) {
                    // Example with 250 entries: the first two requests use start 0 and start 100
                    // with size 100. At start 200, 200+100 exceeds 250, so the size shrinks to 50
                    // and start reaches 250, ending the loop.
                    int max_size = 100;
                    int start = 0;
                    int size = project.getFbhList().size();

                    while (start < size) {
                        if (start + max_size > size) {
                            max_size = size - start;
                        }

                        jsonStr = project.getDetCodeJsonEncryptStringForFbh(sbbh, start, max_size);

                        response = OkGo.<String>post(url)
                                .params("param", jsonStr)
                                .execute();
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new CustomException("请检查网络是否正常!" + "状态码：" + response.code(), 0);
                        }

                        jsonStr = response.body().string();
                        if (StringUtils.isEmpty(jsonStr) || jsonStr.equals("null")) {
                            throw new CustomException("丹灵系统返回数据异常：" + jsonStr, 0);
                        }

                        String decrypted;
                        try {
                            decrypted = CipherUtils.decrypt(jsonStr);
                        } catch (Exception ex) {
                            throw new CustomException("丹灵系统返回的数据解密失败：" + jsonStr, 0);
                        }

                        try {
                            data = GsonUtils.fromJson(decrypted, AuthorizedData.class);
                        } catch (Exception ex) {
                            throw new CustomException("丹灵系统返回数据异常,无法转换成JSON数据：" + jsonStr, 0);
                        }

                        if (data == null) {
                            throw new CustomException("丹灵系统返回数据异常：" + jsonStr, 0);
                        }

                        if (!data.getCwxxString().equals("成功")) {
                            throw new CustomException(data.getCwxxString(), 0);
                        }

                        // Unlike the per-code phases, a batch that returns no lg entries is not
                        // recorded as an error.
                        lgList.addAll(data.getLgs().getLg());

                        start += max_size;
                    }
                }

                // The saved JSON is the last response with its lg list replaced by the entries
                // from every phase, so all its other fields come from that last response only.
                if (data == null) {
                    // No request was made, so an empty string is stored.
                    project.setAuthorizedJson("");
                } else {
                    data.getLgs().setLg(lgList);
                    project.setAuthorizedJson(GsonUtils.toJson(data));
                }

                project.setTime(TimeUtil.getCurrentTimeStringHaveDivider());
                project.save();

                // Emits the id after saving; uploadBlastRecorder uses this id to reload the
                // project.
                emitter.onNext(project.getId());
                emitter.onComplete();
            }
        });
    }

    /**
     * 丹灵系统申请授权信息文件下载
     *
     * @param project 工程
     * @return 成功时为空字符串
     */
    public static Observable<String> detAuthorizedFileDownload(Project project) {
        // The request is built here but sent only when the returned Observable is subscribed; all
        // parsing and saving happen in map on the response body.
        String url = getBaseUrl() + API_URL_PROJECT_DOWNLOAD;

        return OkGo.<String>post(url)
                .params("dwdm", project.getCompanyCode())
                .params("xlh", project.getFileSN())
                .converter(new StringConvert()).adapt(new ObservableBody<String>())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String data) throws Exception {
                        JSONObject json;
                        try {
                            json = new JSONObject(data);
                        } catch (Exception ex) {
                            throw new CustomException("丹灵返回数据错误：" + data, 0);
                        }

                        // Any "result" other than "0" is a failure. A missing key makes getString
                        // throw JSONException, which also ends the stream.
                        String result = json.getString("result");
                        if (!"0".equals(result)) {
                            throw new CustomException("文件下载失败，返回值：" + result + "\n请检查文件序列号及单位代码是否正确", 0);
                        }

                        String temp = json.getString("mmwj");

                        // The "mmwj" payload is decrypted using the project's file serial number.
                        String projectJSON = CipherUtils.fileDecrypt(temp, project.getFileSN());

                        AuthorizedData authorizedData = GsonUtils.fromJson(projectJSON, AuthorizedData.class);
                        // Gson returns null for empty input, and that case is reported together
                        // with the decrypted text.
                        if (authorizedData == null) {
                            throw new CustomException("数据错误，无法转换成JSON数据: " + projectJSON, 0);
                        }

                        if (!authorizedData.getCwxxString().equals("成功")) {
                            throw new CustomException(authorizedData.getCwxxString(), 0);
                        }

                        // The blaster name and id lists are rebuilt in step, so index i in one
                        // matches index i in the other.
                        project.getBlasterNameList().clear();
                        project.getBlasterIdList().clear();
                        for (AuthorizedData.SbbhsBean sbbhsBean : authorizedData.getSbbhs()) {
                            String sbbh = sbbhsBean.getSbbh();
                            // Devices not found locally keep the name "未设置". Entries with an empty
                            // sbbh are skipped after the lookup and appear in neither list.
                            String blasterName = "未设置";
                            Device blaster = Device.getBlaster(sbbh);

                            if (blaster != null) {
                                blasterName = blaster.getDeviceName();
                            }

                            if (StringUtils.isEmpty(sbbh)) {
                                continue;
                            }

                            project.getBlasterNameList().add(blasterName);
                            project.getBlasterIdList().add(sbbh);
                        }

                        // This rejection happens after the blaster lists have been rebuilt in
                        // memory, but before the code lists and other project fields below change.
                        if (project.getBlasterIdList().size() == 0) {
                            throw new CustomException("该项目没有绑定起爆器", 0);
                        }

                        // Only non-empty fbh values from the file are kept; these feed the batched
                        // phase of detAuthorizedOffline.
                        project.getFbhList().clear();
                        for (AuthorizedData.LgsBean.LgBean lgBean : authorizedData.getLgs().getLg()) {
                            if (StringUtils.isEmpty(lgBean.getFbh())) {
                                continue;
                            }

                            project.getFbhList().add(lgBean.getFbh());
                        }

                        // The project is switched to offline and its xtm and htm lists are
                        // cleared, so a later detAuthorizedOffline sends only fbh batches.
                        project.setOnline(false);
                        project.getXtmList().clear();
                        project.getHtmList().clear();
                        project.setFilePath("");
                        project.setAllUidUpload(false);

                        // The project identifiers come from the outer response JSON, not from the
                        // decrypted file.
                        project.setXmbh(json.getString("xmbh"));
                        project.setGcmc(json.getString("xmmc"));
                        project.setHtid(json.getString("htbh"));

                        project.setAuthorizedJson(GsonUtils.toJson(authorizedData));
                        project.setTime(TimeUtil.getCurrentTimeStringHaveDivider());

                        //检查准爆区域
                        if (!project.haveBlastArea()) {
                            throw new CustomException("未设置准爆区域", 0);
                        }

                        // saveThrows lets a persistence failure surface through the stream; an
                        // empty string signals success.
                        project.saveThrows();
                        return "";
                    }
                });
    }

    /**
     * 丹灵系统上传起爆器数据
     *
     * @param blastRecorder 起爆器数据
     * @return 验证结果
     */
    public static Observable<String> uploadBlastRecorder(final BlastRecorder blastRecorder) {
        // Uploads the encrypted recorder JSON and checks the reply. It then re-requests
        // authorization on an io thread to verify the detonators, and delivers the verdict on the
        // main thread.
        String url = getBaseUrl() + API_URL_BLAST_RECORDER;

        return OkGo.<String>post(url)
                .params("param", blastRecorder.getJsonEncryptString())
                .converter(new StringConvert()).adapt(new ObservableBody<String>())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String data) throws Exception {
                        JSONObject json;
                        try {
                            json = new JSONObject(data);
                        } catch (Exception ex) {
                            throw new CustomException("丹灵返回数据错误：" + data, 0);
                        }

                        // success is compared case-insensitively. On failure, the cwxxms text is
                        // preferred; otherwise cwxx codes 1 and 2 map to fixed messages, and any
                        // other code is shown with its value.
                        if ("TRUE".equals(json.getString("success").toUpperCase())) {
                            return "上报成功";
                        } else {
                            if (json.has("cwxxms")) {
                                throw new CustomException("上报失败:" + json.getString("cwxxms"), 0);
                            } else {
                                String cwxx = json.getString("cwxx");
                                if ("1".equals(cwxx)) {
                                    throw new CustomException("上报失败:非法的申请信息", 0);
                                } else if ("2".equals(cwxx)) {
                                    throw new CustomException("上报失败:起爆器未备案或未设置作业任务", 0);
                                } else {
                                    throw new CustomException("上报失败:未知的错误" + cwxx, 0);
                                }
                            }
                        }
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(@NonNull String s) throws Exception {
                        // Waits 3000 ms after a successful upload before verifying.
                        Utils.sleep(3000);

                        //联网模式的时候
                        Project project = blastRecorder.getProjectOffline();
                        if (project == null) {
                            project = blastRecorder.getProjectOnline();

                            for (int i = 0; i < blastRecorder.getSubDeviceList().size(); i++) {
                                BlastRecorderSubDevice subDevice = blastRecorder.getSubDeviceList().get(i);
                                // Sub-devices with no registered detonators are skipped; if every
                                // one is skipped, no request is made and the chain emits "验证成功".
                                if (subDevice.getRegDetCount() == 0) {
                                    continue;
                                }

                                HashMap<String, Object> resultHashMap = detAuthorizedOnline(project, blastRecorder.getBlasterId(),
                                        blastRecorder.getLongitudeDouble(), blastRecorder.getLatitudeDouble(),
                                        subDevice.getUidStrForDL());
                                // This cast relies on detAuthorizedOnline always putting a Boolean
                                // under "结果".
                                boolean result = (boolean) resultHashMap.get("结果");
                                if (!result) {
                                    throw new CustomException("申请授权数据失败:" + resultHashMap.get("错误信息"), 0);
                                }

                                AuthorizedData authorizedData = (AuthorizedData) resultHashMap.get("授权数据");
                                if (authorizedData == null) {
                                    throw new CustomException("在线申请授权数据失败", 0);
                                }

                                String errorText = authorizedData.getCwxxString();
                                if (!errorText.equals("成功")) {
                                    //与起爆位置有关的错误附带当前坐标
                                    if (errorText.contains("起爆位置")) {
                                        errorText += String.format("\n起爆位置：%.5f, %.5f",
                                                blastRecorder.getLongitudeDouble(),
                                                blastRecorder.getLatitudeDouble());
                                    }
                                    throw new CustomException(errorText, 0);
                                }

                                List<AuthorizedData.LgsBean.LgBean> blastList = authorizedData.getLgs().getLg();

                                for (AuthorizedData.LgsBean.LgBean bean : blastList) {
                                    // A single lg entry with gzmcwxx "0" ends verification at once
                                    // with "验证失败", without checking later sub-devices.
                                    if ("0".equals(bean.getGzmcwxx())) {
                                        return RxBase.justString("验证失败");
                                    }
                                }
                            }
                        } else {
                            // Offline mode runs detAuthorizedOffline on the offline project, then
                            // reloads the saved project by the emitted id.
                            return ServerApiDL.detAuthorizedOffline(project, blastRecorder.getBlasterId())
                                    .map(new Function<Integer, String>() {
                                        @Override
                                        public String apply(@NonNull Integer id) throws Exception {
                                            Project project = Project.getProject(id);
                                            // The reloaded record is deleted when its id is
                                            // positive; the verdict is then taken from the
                                            // in-memory object's authorization data.
                                            if (project.getId() > 0) {
                                                project.delete();
                                            }

                                            for (AuthorizedData.LgsBean.LgBean bean : project.getAuthorizedData().getLgs().getLg()) {
                                                if ("0".equals(bean.getGzmcwxx())) {
                                                    return "验证失败";
                                                }
                                            }

                                            return "验证成功";
                                        }
                                    });
                        }
                        // Reached only in online mode, when every requested sub-device passed the
                        // gzmcwxx check.
                        return RxBase.justString("验证成功");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }
}
