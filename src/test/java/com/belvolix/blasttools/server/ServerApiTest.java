/*
 * Runs the server calls end to end against a local HttpHost that is started before each test and
 * stopped after it, so each test starts with fresh host state. Most calls return RxJava
 * Observables whose answers are delivered on the Android main looper. The await helper therefore
 * pumps that looper until the stream ends, and the error helper turns the first captured error
 * into the message the user would see. Tests then read back what the host received (SMS texts,
 * uploaded records) or what the app stored (tasks, message counts, projects), so both sides of
 * each exchange are checked.
 */
package com.belvolix.blasttools.server;

import android.os.Looper;

import com.belvolix.blasttools.model.AuthorizedData;
import com.belvolix.blasttools.model.BlastRecorder;
import com.belvolix.blasttools.model.BlastRecorderSubDevice;
import com.belvolix.blasttools.model.DetInfo;
import com.belvolix.blasttools.model.Project;
import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.belvolix.blasttools.server.hxgc.ServerApi;
import com.belvolix.blasttools.server.hxgc.ServerUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.server.ChinaBlastServer;
import host.server.HttpHost;
import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The server calls as the screens make them, against the replacements in stubs/host. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    /**
     * Started in setUp and stopped in tearDown; its hxgc field holds what the host received, such
     * as the SMS texts and the uploaded records that the tests inspect.
     */
    private HttpHost host;

    @Before
    public void setUp() throws Exception {
        host = HttpHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Subscribes and runs the main looper (where answers arrive) until the stream ends. */
    private static <T> TestObserver<T> await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        // Waits in 10 ms slices, idling the main looper between them, for at most 3000 slices
        // (about 30 seconds of waiting); without the idle calls, answers posted to the main looper
        // would not run and the wait would only time out.
        for (int i = 0; i < 3000 && !observer.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the stream has neither completed nor errored within the budget, so
        // callers can read values or errors knowing the stream has finished.
        observer.assertTerminated();
        return observer;
    }

    private static String error(TestObserver<?> observer) {
        // Uses only the first error and maps it through ExceptionEngine.getMessage, so assertions
        // compare the displayed text rather than exception types; it throws if the stream produced
        // no error.
        return ExceptionEngine.getMessage(observer.errors().get(0));
    }

    @Test
    public void loginInTaskModeAndSimpleMode() throws Exception {
        // With the wrong password the stream must end in an error whose displayed message is the
        // login-failure text.
        assertEquals("用户名或密码错误", error(await(ServerUtils.loginAndDownload("zhangsan", "wrong"))));

        // 任务模式：登录会话 -> 授权码 -> 任务下载 -> 消息
        await(ServerUtils.loginAndDownload("zhangsan", "123456")).assertNoErrors();
        // After a successful login the downloaded task can be looked up locally by its id, with
        // its project id and user password; task-2 must not be stored.
        BlastTask task = BlastTask.getBlastTask("task-1");
        assertEquals("proj-1", task.getBlastProjectId());
        assertEquals("123456", task.getBlastTaskUserList().get(0).getAuthPassword());
        assertNull(BlastTask.getBlastTask("task-2"));
        // The login name is set before MsgRecorder.getCount is read, so the count is checked for
        // this user: one message after the task-mode login.
        ConfigUtils.setLoginName("zhangsan");
        assertEquals(1, MsgRecorder.getCount());

        // 简易模式
        await(ServerUtils.loginBlastChinaSimpleAndDownload("lisi", "654321")).assertNoErrors();
        // After switching to the simple-mode user, the current login recorder carries the key id
        // and the message count rises to 2.
        ConfigUtils.setLoginName("lisi");
        assertEquals("DK100002", BlastChinaSimpleLoginRecorder.getCurrentLoginRecorder().getBlueKeyId());
        assertEquals(2, MsgRecorder.getCount());
    }

    @Test
    public void registerAfterVerificationCode() throws Exception {
        // The host keeps the SMS text it sent, and the four-digit code is taken from it with a
        // regex because the host generates the code.
        await(ServerApi.getVerificationCode("13812345678", "DK200001")).assertNoErrors();
        Matcher m = Pattern.compile("验证码：(\\d{4})").matcher(host.hxgc.sms.get(0));
        assertTrue(m.find());
        // Builds a code that always differs from the real one by adding one, wrapping with % 10000
        // and padding with %04d; for example, 0042 becomes 0043 and 9999 becomes 0000.
        String wrong = String.format("%04d", (Integer.parseInt(m.group(1)) + 1) % 10000);

        // The wrong code is rejected, and the message carries the 服务器返回： prefix in front of the
        // server's text.
        assertEquals("服务器返回：验证码错误",
                error(await(ServerApi.registerUser(wrong, "13812345678", "王五", "pw1234", "wangwu"))));
        await(ServerApi.registerUser(m.group(1), "13812345678", "王五", "pw1234", "wangwu")).assertNoErrors();

        // Logging in as the newly registered user emits one recorder whose key id and phone match
        // the values sent at verification and registration.
        BlastChinaSimpleLoginRecorder user = await(ServerApi.loginBlastChinaSimple("wangwu", "pw1234")).values().get(0);
        assertEquals("DK200001", user.getBlueKeyId());
        assertEquals("13812345678", user.getPhone());
    }

    @Test
    public void phoneListAndHttpError() throws Exception {
        // The phone query is made after this simple-mode login has completed.
        await(ServerApi.loginBlastChinaSimple("lisi", "654321")).assertNoErrors();
        // values().get(0) is the single emitted list, and the phone of its first entry is checked.
        assertEquals("13900000001", await(ServerApi.getUserPhones("2")).values().get(0).get(0).getPhone());
        // An unknown id produces an HTTP failure, which shows as the generic network error message
        // rather than as a server message.
        assertEquals("网络错误", error(await(ServerApi.getUserPhones("999"))));
    }

    @Test
    public void dlOnlineAuthorisationPerUid() {
        // detAuthorizedOnline is synchronous and returns a map at once, so no await is needed; the
        // authorisation is stored under the key 授权数据.
        Project project = new Project();
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.setCompanyCode("5301001000001");

        // Two UIDs are sent comma-separated, and each comes back as its own lg entry with its own
        // status: 0 for the first and 2 for the second.
        HashMap<String, Object> result = ServerApiDL.detAuthorizedOnline(project, "F53C2123456", 116.4, 39.9,
                "5324050100000001,5324050100000003");
        AuthorizedData data = (AuthorizedData) result.get("授权数据");
        assertEquals("成功", data.getCwxxString());
        List<AuthorizedData.LgsBean.LgBean> lg = data.getLgs().getLg();
        assertEquals("5340501801001", lg.get(0).getFbh());
        assertEquals("0", lg.get(0).getGzmcwxx());
        assertEquals("2", lg.get(1).getGzmcwxx());

        // With longitude 116.403 instead of 116.4, the host puts the blast position inside a
        // forbidden area, and the whole answer carries that message.
        result = ServerApiDL.detAuthorizedOnline(project, "F53C2123456", 116.403, 39.9, "5324050100000001");
        assertEquals("起爆位置在禁爆区域内", ((AuthorizedData) result.get("授权数据")).getCwxxString());
    }

    @Test
    public void dlOfflineDownloadByOuterCodes() throws Exception {
        Project project = new Project();
        project.setXmbh("XM2024001");
        project.setHtid("HT2024001");
        project.getFbhList().add("5340501801001");
        project.getFbhList().add("5340501801005");
        // The project must be saved first because the result is read back by id through
        // Project.getProject.
        project.saveThrows();

        // The stream emits the saved project id, and the authorisation is then read from storage
        // rather than from the stream.
        int id = await(ServerApiDL.detAuthorizedOffline(project, "F53C2123456")).values().get(0);
        AuthorizedData data = Project.getProject(id).getAuthorizedData();
        assertEquals(2, data.getLgs().getLg().size());
        // The two outer codes give two lg entries, and the UID of the second one is checked,
        // together with the device number and the stored blast area.
        assertEquals("5324050100000005", data.getLgs().getLg().get(1).getUid());
        assertEquals("F53C2123456", data.getSbbhs().get(0).getSbbh());
        assertTrue(Project.getProject(id).haveBlastArea());
    }

    @Test
    public void hxgcRecordUploadTwice() throws Exception {
        // A minimal record with one sub device holding one detonator; it is serialised once and
        // the same JSON is sent three times.
        BlastRecorder recorder = new BlastRecorder();
        recorder.setBlasterId("F53C2123456");
        recorder.setBlastTime("2026-05-01 10:20:30");
        recorder.setLongitude("116.4");
        recorder.setLatitude("39.9");
        recorder.setBlastTaskId("task-1");
        BlastRecorderSubDevice sub = new BlastRecorderSubDevice();
        DetInfo det = new DetInfo();
        det.setInner("0A1B2C3D4E5F");
        det.setFreq(500);
        det.setDelay(3500);
        sub.getDetInfos().add(det);
        recorder.getSubDeviceList().add(sub);
        String json = recorder.getBlastDataJsonStringForHXGC();

        // Without a session the upload is refused with the server's not-logged-in message.
        assertEquals("服务器返回：未登录", error(await(ServerApi.uploadBlastRecord(json))));
        await(ServerApi.login("zhangsan", "123456")).assertNoErrors();
        await(ServerApi.uploadBlastRecord(json)).assertNoErrors();
        // The repeated upload still succeeds as a stream but carries the tag 数据已上报, and the size
        // check shows the host stored only one record.
        assertEquals("数据已上报", await(ServerApi.uploadBlastRecord(json)).values().get(0).getTag());

        assertEquals(1, host.hxgc.records.size());
        // The stored record keeps the detonator's inner code and delay exactly as they were
        // serialised.
        JsonObject stored = host.hxgc.records.get(0).getAsJsonArray("dets").get(0).getAsJsonObject();
        assertEquals("0A1B2C3D4E5F", stored.get("inner").getAsString());
        assertEquals(3500, stored.get("delay").getAsInt());
    }

    @Test
    public void chinaBlastSendAndRefusal() throws Exception {
        // A separate ChinaBlast server is started and pointed to through ConfigUtils; the finally
        // block stops it even when an assertion fails.
        ChinaBlastServer chinaBlast = ChinaBlastServer.start();
        ConfigUtils.setChinaBlastIp("127.0.0.1");
        ConfigUtils.setChinaBlastPort(chinaBlast.port());
        BlastRecorder recorder = new BlastRecorder();
        recorder.setBlasterId("F123456XY78");
        recorder.setBlastTime("2026-05-01 10:20:30");
        recorder.setLongitude("116.4");
        recorder.setLatitude("39.9");
        // Adds 15 outer codes whose suffixes run from 0000 to 0014.
        for (int i = 0; i < 15; i++) {
            recorder.getChinaBlastOutsides().add(String.format("53405018A%04d", i));
        }
        try {
            // blockingFirst waits on the test thread, and a successful send emits TRUE.
            assertEquals(Boolean.TRUE, ServerApiChinaBlast.sendToChinaBlast(recorder.getChinaBlastUtils()).blockingFirst());
            List<String> blast = chinaBlast.blasts.get(0);
            assertEquals("12345678", blast.get(0));
            // The received blast holds 5 leading fields plus one per detonator, so 5 + 15 = 20
            // entries and index 19 is the last code, 53405018A0014.
            assertEquals(5 + 15, blast.size());
            assertEquals("53405018A0014", blast.get(19));

            // Adds suffixes 15 to 989, giving 990 codes in total, which the sender refuses.
            for (int i = 15; i < 990; i++) {
                recorder.getChinaBlastOutsides().add(String.format("53405018A%04d", i));
            }
            // The error can be read right after test() without awaiting, so the refusal is
            // synchronous; the server still holds only the first blast.
            TestObserver<Boolean> refused = ServerApiChinaBlast.sendToChinaBlast(recorder.getChinaBlastUtils()).test();
            assertEquals("雷管数量太多，暂不支持发送中爆网", error(refused));
            assertEquals(1, chinaBlast.blasts.size());
        } finally {
            chinaBlast.stop();
        }
    }
}
