/*
 * Tests two screens started from SystemToolsActivity's grid: item 0 backs up, restores and deletes
 * a blaster's detonator table, and item 1 reads log files from the blaster, shows, uploads and
 * deletes them. Each test attaches a BlasterStandIn through BleStandIn and asserts on the data
 * stored in LitePal, the files written and the command codes the blaster received. open(n) opens
 * the tools grid, taps item n and opens the activity it started, and shows() waits for a text in a
 * dialog or on the screen. The BLE link and the open screens are closed after each test.
 */
package com.belvolix.blasttools.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.belvolix.blasttools.R;
import com.belvolix.blasttools.Ui;
import com.belvolix.blasttools.model.DetInfoBackup;
import com.belvolix.blasttools.utils.BleUtils;
import com.belvolix.blasttools.utils.FilePathUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import host.StartApp;
import host.device.BlasterStandIn;
import host.device.BleStandIn;
import host.server.HttpHost;

import static com.belvolix.blasttools.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The tools screen's jobs: detonator table backup/restore (J32) and blaster log upload (J33). */
@RunWith(RobolectricTestRunner.class)
public class SystemToolsTest {
    @Before
    public void phone() throws Exception {
        // Resets the click guard so taps made quickly one after another are not dropped.
        StartApp.resetClickGuard();
        // BLE scanning needs location permission on the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void close() {
        BleUtils.disconnectAllDevice();
        Ui.close();
    }

    @Test
    public void backupRestoredToSameFamilyThenDeleted() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        // The byte 200 is negative as a Java byte, so it checks that hole numbers are not read as
        // signed.
        blaster.holes = new byte[]{3, (byte) 200}; // hole numbers above 127 too
        Activity screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.add);
        // Reading the blaster's table runs off the main thread; the toast marks the end.
        await(() -> ShadowToast.showedToast("数据导入成功"));
        DetInfoBackup backup = DataSupport.findAll(DetInfoBackup.class, true).get(0);
        assertEquals(6, backup.getDetInfoList().size());
        assertEquals("85004209A21A003E", backup.getDetInfoList().get(4).getInner());
        // Entry 4 keeps both its inner code and its 100 ms delay in the backup.
        assertEquals(100.0, backup.getDetInfoList().get(4).getDelay(), 0);
        assertNotNull(shown(screen, "雷管类型：HX02-21(0-21000ms)"));

        // 同系列的另一台起爆器，表中已有别的雷管：确认覆盖后恢复成备份
        BlasterStandIn other = BleStandIn.attach(new BlasterStandIn());
        // The second blaster keeps one detonator and hole 9, so its table is not empty and the
        // restore must ask before overwriting.
        other.dets.subList(1, 6).clear();
        other.holes = new byte[]{9};
        click(screen, "雷管数量：6");
        click(screen, "导出数据");
        // Restore goes ahead only after "覆盖" is confirmed.
        click(screen, "覆盖");
        await(() -> ShadowToast.showedToast("数据导出成功"));
        assertEquals(blaster.dets.size(), other.dets.size());
        for (int i = 0; i < blaster.dets.size(); i++) assertArrayEquals(blaster.dets.get(i), other.dets.get(i));
        assertArrayEquals(blaster.holes, other.holes);
        // After the restore the second blaster holds the same detonators and hole bytes as the
        // first one.
        assertTrue(other.commands.contains(0x231));

        click(screen, "雷管数量：6");
        click(screen, "删除数据");
        click(screen, "确认");
        assertEquals(0, DataSupport.findAll(DetInfoBackup.class, false).size());
        assertNull(shown(screen, "雷管数量：6"));
    }

    @Test
    public void emptyBlasterNotBackedUpAndOtherFamilyRefused() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        // A blaster with no registered detonators gives a dialog and no backup row.
        blaster.dets.clear();
        Activity screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.add);
        shows(screen, "没有注册雷管!");
        click(screen, "确定");
        assertEquals(0, DataSupport.findAll(DetInfoBackup.class, false).size());

        DetInfoBackup backup = new DetInfoBackup();
        backup.setDeviceVerision("AE01_V1.5_200315");
        backup.setDetType(5);
        backup.setTime("2024-05-01 08:00:00");
        backup.setRegDetCount(6);
        // A backup written straight to the database with an AE01 version and type 5, so it belongs
        // to a different family than the attached blaster.
        backup.save();
        screen = open(0);
        assertNotNull(shown(screen, "雷管类型：HX01-15(0-15000ms)"));
        BlasterStandIn other = BleStandIn.attach(new BlasterStandIn());
        click(screen, "雷管数量：6");
        click(screen, "导出数据");
        shows(screen, "设备类型不同");
        assertEquals(6, other.dets.size());
        // The refused restore leaves the blaster's six detonators in place and does not send
        // 0x22B.
        assertFalse(other.commands.contains(0x22B));
    }

    @Test
    public void logImportedInChunksViewedAndUploaded() throws Exception {
        HttpHost host = HttpHost.start();
        // The host is stopped in finally so a failed assertion does not leave it running.
        try {
            BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
            StringBuilder text = new StringBuilder();
            // Six ASCII lines ending in CRLF, long enough to be read in more than one chunk.
            for (int i = 0; i < 6; i++) text.append("2024-05-01 10:3").append(i).append(":00 charge ok\r\n");
            byte[] content = text.toString().getBytes(StandardCharsets.US_ASCII);
            blaster.logs.put("240501", content);
            // A second log, kept empty, is still listed by the blaster.
            blaster.logs.put("240502", new byte[0]);

            Activity screen = open(1);
            shadowOf(screen).clickMenuItem(R.id.add);
            shows(screen, "请选择要导入的日志文件!");
            click(screen, "确定");
            click(screen, "日志文件：240501");
            shows(screen, "240501");
            // The log is read in pieces; three 0x258 requests are expected for this content.
            assertEquals(3, Collections.frequency(blaster.commands, 0x258)); // 80 + 80 + 16 字节
            // The saved copy's name starts with log_, the blaster id and the log name, and its
            // bytes must equal the blaster's.
            File[] files = new File(FilePathUtils.getPathForLog()).listFiles((dir, name) -> name.startsWith("log_F53C2123456_240501_"));
            assertEquals(1, files.length);
            assertArrayEquals(content, Files.readAllBytes(files[0].toPath()));

            click(screen, "240501");
            click(screen, "查看");
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("text/plain", view.getType());
            // The file is opened as plain text through the app's FileProvider authority.
            assertEquals("com.belvolix.blasttools.fileProvider", view.getData().getAuthority());

            click(screen, "240501");
            click(screen, "上报");
            await(() -> ShadowToast.showedToast("上传成功!"));
            JsonObject log = host.hxgc.logs.get(0);
            assertEquals("F53C2123456", log.get("equipment_code").getAsString());
            assertEquals("240501.txt", log.get("file_name").getAsString());
            assertEquals("APP_V1.0", log.get("software_version").getAsString());
            // The upload sends the blaster id, the log name with ".txt", the software version and
            // the whole text as received.
            assertEquals(text.toString(), log.get("file").getAsString());

            click(screen, "240501");
            click(screen, "删除");
            click(screen, "确认");
            assertFalse(files[0].exists());
            assertNull(shown(screen, "240501"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void oldFirmwareAndEmptyLogListRefused() {
        BlasterStandIn blaster = BleStandIn.attach(new BlasterStandIn());
        // A firmware version ending in 200101 is refused before the log list is asked for.
        blaster.set("version", "AE02_V2.3_200101");
        Activity screen = open(1);
        shadowOf(screen).clickMenuItem(R.id.add);
        shows(screen, "该固件版本暂不支持此功能!");
        click(screen, "确定");
        blaster.set("version", "AE02_V2.3_200315");
        blaster.logs.clear();
        shadowOf(screen).clickMenuItem(R.id.add);
        shows(screen, "没有日志文件!");
        // The refused try sends 0x215 and 0x200 and stops; the second try goes on to 0x255 and
        // finds no logs.
        assertEquals(Arrays.asList(0x215, 0x200, 0x215, 0x200, 0x255), blaster.commands);
    }

    /** SystemToolsActivity, a tap on grid item n, and the screen it starts. */
    private Activity open(int n) {
        // The grid holds the tool entries; item 0 is backup and item 1 is logs in these tests.
        GridView grid = Ui.open(SystemToolsActivity.class).findViewById(R.id.gview);
        grid.performItemClick(grid.getChildAt(n), n, n);
        return Ui.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Waits until a view shows exactly this text (in an open dialog, or on the screen). */
    private static void shows(Activity screen, String text) {
        // Uses the text itself as the wait label, so a timeout names the text that never appeared.
        await(text, () -> shown(screen, text) != null);
    }
}
