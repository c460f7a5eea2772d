/*
 * Saves the app's models through LitePal and reads them back the way the screens do, checking
 * nested lists, JSON fields, deletes and repeated saves. Each test builds its records in code or
 * from lenient JSON, saves them, and compares what the model lookups return. Covered are blast
 * records with sub devices and detonators, project authorisation, login records from a server
 * answer with their tasks and projects, and blaster and project-name records.
 */
package com.belvolix.blasttools.model;

import com.belvolix.blasttools.model.hxgc.BlastProject;
import com.belvolix.blasttools.model.hxgc.BlastTask;
import com.belvolix.blasttools.model.hxgc.ChinaBlastProjectName;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.server.hxgc.ScannerTask;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The models stored and found again through the LitePal stand-in, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    @Test
    public void blastRecorderKeepsDevicesAndDetonatorsInOrderAndIsDeletedWithThem() {
        BlastRecorder recorder = new BlastRecorder();
        recorder.setBlastTime("2000-01-02 03:04:05");
        recorder.setBlastUserImage(new byte[]{1, 2, 3});
        recorder.getChinaBlastOutsides().add("5610301A00002");
        // Two sub devices get three detonators each, added in falling d order 3, 2, 1, so the list
        // order differs from the delay order.
        for (int s = 0; s < 2; s++) {
            BlastRecorderSubDevice sub = new BlastRecorderSubDevice();
            sub.setDeviceId("S" + s);
            for (int d = 3; d > 0; d--) {
                DetInfo det = new DetInfo();
                det.setUid("U" + s + d);
                det.setInner("I" + s + d);
                det.setDelay(d * 2.5);
                sub.getDetInfos().add(det);
            }
            recorder.getSubDeviceList().add(sub);
        }
        assertTrue(recorder.save());

        BlastRecorder back = BlastRecorder.getBlastRecorder(recorder.getId());
        assertEquals("S1", back.getSubDeviceList().get(1).getDeviceId());
        // Index 2 of sub device 1 is the last one added, d = 1: uid U11, inner I11 and delay 1 ×
        // 2.5 = 2.5, which shows that the stored order is kept.
        DetInfo det = back.getSubDeviceList().get(1).getDetInfos().get(2);
        assertEquals("U11", det.getUid());
        assertEquals("I11", det.getInner());
        assertEquals(2.5, det.getDelay(), 0);
        assertEquals(3, back.getSubDeviceList().get(0).getDetInfos().size());
        assertArrayEquals(new byte[]{1, 2, 3}, back.getBlastUserImage());
        assertEquals(Arrays.asList("5610301A00002"), back.getChinaBlastOutsides());

        // Marked uploaded and saved again before the limit calls below, which find this one
        // recorder and delete it.
        back.setUploaded(true);
        back.saveThrows();
        assertEquals(1, BlastRecorder.getBlastRecorderLimitCount(0));
        assertTrue(BlastRecorder.deleteBlastRecorderLimit(0));
        assertNull(BlastRecorder.getBlastRecorder(recorder.getId()));
        // The sub devices are found by their blastRecorder_id column, and none remain once their
        // recorder is deleted.
        assertEquals(0, DataSupport.where("blastRecorder_id = ?", "" + recorder.getId()).count(BlastRecorderSubDevice.class));
    }

    @Test
    public void projectAuthorisationIsStoredAndFoundAgain() {
        // GsonUtils reads the unquoted keys; the two lg entries keep their order, and the single
        // zbqy entry gives the area.
        AuthorizedData data = GsonUtils.fromJson("{cwxx:'0',lgs:{lg:[{fbh:'5610301A00002',uid:'A1'},"
                + "{fbh:'5610301A00001',uid:'A2'}]},zbqys:{zbqy:[{zbqyjd:'114.3',zbqywd:'30.5',zbqybj:'500'}]}}",
                AuthorizedData.class);
        Project project = new Project();
        for (AuthorizedData.LgsBean.LgBean lg : data.getLgs().getLg()) project.getFbhList().add(lg.getFbh());
        project.setAuthorizedJson(GsonUtils.toJson(data));
        project.saveThrows();

        Project back = Project.getProject(project.getId());
        assertEquals(Arrays.asList("5610301A00002", "5610301A00001"), back.getFbhList());
        // The stored zbqy entry is what makes haveBlastArea true.
        assertTrue(back.haveBlastArea());
        assertEquals("A2", back.getAuthorizedData().getLgs().getLg().get(1).getUid());

        back.getFbhList().clear();
        // Clearing the authorisation removes the stored JSON, so getAuthorizedData returns null
        // once the project is read back.
        back.clearAuthorized();
        assertTrue(back.save());
        back = Project.getProject(project.getId());
        assertTrue(back.getFbhList().isEmpty());
        assertNull(back.getAuthorizedData());
        // The save still leaves a non-empty time.
        assertFalse(back.getTime().isEmpty());
    }

    @Test
    public void loginFromScannerTaskIsFoundByUserAndPasswordWithItsTasks() {
        ScannerTask task = new Gson().fromJson("{success:true,"
                + "burst_Project:[{id:'p1',name:'P',longitude:114.3,latitude:30.5,radius:800}],"
                + "in_out_bound_record:[{id:'t1',project_id:'p1',project_name:'P',radius:300,"
                + "start_time:'2024-01-01 08:00:00',end_time:'2024-12-31 18:00:00',auth_items:["
                + "{user_auth_name:'zs',auth_password:'111',user_fullname:'张三'},"
                + "{user_auth_name:'ls',auth_password:'222',user_fullname:'李四'}]}]}", ScannerTask.class);
        assertTrue(LoginRecorder.saveLoginRecorder(task, "alice", "secret"));
        // The second save of the same answer must also succeed, and the counts below show that it
        // added no duplicate task or project.
        assertTrue(LoginRecorder.saveLoginRecorder(task, "alice", "secret"));

        assertTrue(DataSupport.isExist(LoginRecorder.class, "user=? and password=?", "alice", "secret"));
        assertFalse(DataSupport.isExist(LoginRecorder.class, "user=? and password=?", "alice", "wrong"));
        BlastTask blastTask = BlastTask.getBlastTask("t1");
        assertEquals("222", blastTask.getBlastTaskUserList().get(1).getAuthPassword());
        // The radius comes from the project's entry in the answer, 800, not from the task's 300.
        assertEquals(800, BlastProject.getBlastProject(blastTask.getBlastProjectId()).getRadius(), 0);

        ConfigUtils.setLoginName("alice");
        LoginRecorder login = LoginRecorder.getCurrentLoginRecorder();
        assertEquals(1, login.getBlastTaskList().size());
        assertEquals(1, login.getBlastProjectList().size());
        assertEquals("李四", BlastTask.getBlastTask(login.getBlastTaskList().get(0).getId())
                .getBlastTaskUserList().get(1).getUserFullName());
    }

    @Test
    public void secondSaveUpdatesNullFieldsStayAndWhereTakesParameters() {
        // The apostrophe in the name checks that the lookups pass it as a parameter rather than
        // splicing it into the SQL.
        assertTrue(Device.saveBlaster("A", "it's"));
        Device device = Device.getBlaster("it's");
        // A field set to null is left as stored on the next save, while the changed time is
        // updated, and the blaster count stays at 1.
        device.setDeviceName(null);
        device.setTime("2024-01-01 00:00:00");
        assertTrue(device.save());
        device = Device.getBlaster("it's");
        assertEquals("A", device.getDeviceName());
        assertEquals("2024-01-01 00:00:00", device.getTime());
        assertEquals(1, Device.getAllBlasterCount());

        ChinaBlastProjectName.addChinaBlastProjectName("X");
        // Adding the same name twice stores it only once.
        ChinaBlastProjectName.addChinaBlastProjectName("X");
        assertEquals(1, ChinaBlastProjectName.getCount());
    }
}
