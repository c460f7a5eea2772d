/*
 * answer() returns null for a frame unless it is at least 23 bytes long (7 bytes of header and CRC
 * plus whole 16-byte blocks), has a matching CRC16 and is addressed to 0, 0xFF or addr. It then
 * decrypts the blocks with the key chosen by name, logs the command and trims the plaintext to the
 * length in its last two bytes. command() builds the reply from the state map and the dets, holes,
 * records, logs and accredit fields, and any RuntimeException becomes "0". The reply is padded the
 * same way (5 data bytes give (5 + 17) / 16 * 16 = 16, ending 0x0005), encrypted and framed with
 * addr, the request's command and index, and a new CRC16.
 */
package host.device;

import com.belvolix.blasttools.protocol.Aes;
import com.belvolix.blasttools.protocol.Crc16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the blaster ("AE_…", "KCB_…", "BOX_…"): takes the app's frames (SLIP, addr | cmd | pack
 * index | AES-128-ECB payload | CRC16, the key from protocol.Aes) and answers every command the app sends
 * from its state: identity, parameters, server, wifi, delay/colour/LCD, the detonator table and hole
 * numbers, the blast status (7 once the app has set the authorisation info), record and log files, and
 * the two accredit files it receives.
 */
public class BlasterStandIn extends BleStandIn {
    private static final Charset GBK = Charset.forName("GBK");
    /** Detonators on the bus: inner code (hex), hole, position, frequency, delay, status. */
    public final List<String[]> dets = new ArrayList<>();
    public byte[] holes;
    public final Map<String, byte[]> records = new LinkedHashMap<>();
    public final Map<String, byte[]> logs = new LinkedHashMap<>();
    /** Accredit files 1 and 2 as received (0x24D, 0x24E). */
    public final byte[][] accredit = {new byte[0], new byte[0]};
    private final int addr;

    public BlasterStandIn() {
        super("blaster.", StandardCharsets.ISO_8859_1);
        for (String det : get("dets").split(",")) dets.add(det.trim().split(" +"));
        String[] h = get("holes").split(" ");
        holes = new byte[h.length];
        for (int i = 0; i < h.length; i++) holes[i] = (byte) Integer.parseInt(h[i]);
        for (String key : state.keySet()) {
            if (key.startsWith("log.")) logs.put(key.substring(4), get(key).getBytes(GBK));
        }
        addRecord();
        addr = Integer.parseInt(get("addr"));
    }

    @Override
    protected byte[] answer(byte[] f) {
        int n = f.length;
        if (n < 23 || (n - 7) % 16 != 0
                || !Arrays.equals(Crc16.getCRC16(Arrays.copyOf(f, n - 2)), Arrays.copyOfRange(f, n - 2, n))) return null;
        int a = f[0] & 0xFF, cmd = (f[1] & 0xFF) << 8 | f[2] & 0xFF, index = (f[3] & 0xFF) << 8 | f[4] & 0xFF;
        if (a != 0 && a != 0xFF && a != addr) return null;
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(f, 5, n - 2));
        commands.add(cmd);
        byte[] data;
        try {
            data = command(cmd, index, Arrays.copyOf(plain, (plain[plain.length - 2] & 0xFF) << 8 | plain[plain.length - 1] & 0xFF));
        } catch (RuntimeException e) { // 参数超出范围等
            data = text("0");
        }
        byte[] padded = Arrays.copyOf(data, (data.length + 17) / 16 * 16);
        padded[padded.length - 2] = (byte) (data.length >> 8);
        padded[padded.length - 1] = (byte) data.length;
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, padded);
        byte[] reply = Arrays.copyOf(new byte[]{(byte) addr, f[1], f[2], f[3], f[4]}, cipher.length + 7);
        System.arraycopy(cipher, 0, reply, 5, cipher.length);
        System.arraycopy(Crc16.getCRC16(Arrays.copyOf(reply, reply.length - 2)), 0, reply, reply.length - 2, 2);
        return reply;
    }

    private byte[] command(int cmd, int index, byte[] data) {
        String[] in = new String(data, charset).split("\r");
        String value = new String(data, charset).replaceAll("\r\\z", "");
        switch (cmd) {
            case 0x200: return text(get("version"));
            case 0x201: return text(get("id"));
            case 0x202: return put("id", value);
            case 0x203: return text(get("hardware"));
            case 0x204: return put("hardware", value);
            case 0x210: return text(get("param"));
            case 0x211: return put("param", value);
            case 0x215: return put("time", value);
            case 0x21D: return text(get("voltages"));
            case 0x228: // 授权信息写入后即可起爆：状态到7，生成爆破记录
                set("status", "7");
                set("uploaded", "48");
                set("blastTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                put("authInfo", value);
                addRecord();
                return text("1");
            case 0x229: return text("0", get("status"), "" + dets.size(), "" + errors());
            case 0x22A: return put("uploaded", "49");
            case 0x22B:
                dets.clear();
                holes = new byte[0];
                return text("1");
            case 0x22D: return detText(Integer.parseInt(in[0]), Integer.parseInt(in[1]));
            case 0x22E: return text("" + dets.size(), "0", get("detType"));
            case 0x22F: return holes;
            case 0x230:
                int at = value.indexOf('\r', value.indexOf('\r') + 1) + 1;
                holes = Arrays.copyOfRange(data, at, data.length);
                return text("1");
            case 0x231: return text("1");
            case 0x232: return text(get("usage"));
            case 0x233: return put("subName", value);
            case 0x234: return text(get("subDeviceInfo"));
            case 0x235: return put("server", value);
            case 0x236: return text(get("server"));
            case 0x238: return put("delaySample", value);
            case 0x23B: return text(get("auth"));
            case 0x23C: // 取消起爆流程
                set("screen", "255");
                return put("status", "255");
            case 0x23D: return text(get("blastTime"));
            case 0x23E: return text(get("uploaded"));
            case 0x23F: case 0x240: case 0x241: case 0x242: return file(records, cmd - 0x23F, in);
            case 0x24B: return put("uidVerify", value);
            case 0x24D: case 0x24E:
                if (index == 0) { // 4字节偏移 + 数据，重发时从偏移处覆盖
                    int offset = (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
                    byte[] file = Arrays.copyOf(accredit[cmd - 0x24D], offset + data.length - 4);
                    System.arraycopy(data, 4, file, offset, data.length - 4);
                    accredit[cmd - 0x24D] = file;
                }
                return text("1");
            case 0x24F: return put("recordDone", value);
            case 0x250: return text(get("screen"));
            case 0x252:
                byte[] status = new byte[Integer.parseInt(in[1])];
                for (int i = 0; i < status.length; i++) status[i] = (byte) Integer.parseInt(dets.get(Integer.parseInt(in[0]) + i)[5]);
                return status;
            case 0x255: case 0x256: case 0x257: case 0x258: return file(logs, cmd - 0x255, in);
            case 0x259:
                int start = (data[0] & 0xFF) << 8 | data[1] & 0xFF, size = (data.length - 3) / (data[2] & 0xFF);
                for (int i = 3; i < data.length; i += size) {
                    String[] det = fromRecord(Arrays.copyOfRange(data, i, i + size));
                    if (start < dets.size()) dets.set(start, det);
                    else dets.add(det);
                    start++;
                }
                return text("1");
            case 0x25A:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write('1');
                out.write('\r');
                for (int i = 0; i < Integer.parseInt(in[1]); i++) {
                    byte[] record = toRecord(dets.get(Integer.parseInt(in[0]) + i));
                    out.write(record, 0, record.length);
                }
                return out.toByteArray();
            case 0x25B: return text(get("moto"));
            case 0x25C: return put("moto", value);
            case 0x262: return put("delay", value);
            case 0x264: return put("colour", value);
            case 0x266: return put("lcd", value);
            case 0x267: return text(get("wifiStatus"));
            case 0x268: return put("wifi", value);
            case 0x26B: return text(get("amp"));
            case 0x26C: return put("amp", value);
            case 0x26D: return text(get("busVoltage"));
            case 0x26E: return put("busVoltage", value);
            case 0x26F: return text(get("format"));
            case 0xFFFF: return text("1");
            default: return text("0");
        }
    }

    private byte[] put(String key, String value) {
        set(key, value);
        return text("1");
    }

    private int errors() {
        int errors = 0;
        for (String[] det : dets) if (!det[5].equals("0")) errors++;
        return errors;
    }

    /** 0x22D: "1", then per detonator inner, hole, position, frequency, delay, status. */
    private byte[] detText(int start, int count) {
        if (start + count > dets.size()) return text("0");
        List<String> fields = new ArrayList<>();
        fields.add("1");
        for (String[] det : dets.subList(start, start + count)) fields.addAll(Arrays.asList(det));
        return text(fields.toArray(new String[0]));
    }

    /** Binary record: inner(6 on AG01, else 8) hole(2) position(1) frequency(3) delay(3 on AE02, else 2) status(1). */
    private int[] layout() {
        String v = get("version");
        return new int[]{v.startsWith("AG01") ? 6 : 8, 2, 1, 3, v.startsWith("AE02") ? 3 : 2, 1};
    }

    private byte[] toRecord(String[] det) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] sizes = layout();
        for (int i = 0; i < sizes[0]; i++) out.write(Integer.parseInt(det[0].substring(2 * i, 2 * i + 2), 16));
        for (int f = 1; f < sizes.length; f++) {
            long v = Long.parseLong(det[f]);
            for (int i = sizes[f] - 1; i >= 0; i--) out.write((int) (v >> 8 * i));
        }
        return out.toByteArray();
    }

    private String[] fromRecord(byte[] record) {
        int[] sizes = layout();
        String[] det = new String[sizes.length];
        StringBuilder inner = new StringBuilder();
        for (int i = 0; i < sizes[0]; i++) inner.append(String.format("%02X", record[i] & 0xFF));
        det[0] = inner.toString();
        for (int f = 1, at = sizes[0]; f < sizes.length; at += sizes[f++]) {
            long v = 0;
            for (int i = 0; i < sizes[f]; i++) v = v << 8 | record[at + i] & 0xFF;
            det[f] = "" + v;
        }
        return det;
    }

    /** Record and log files: op 0 count, 1 names from index, 2 size ("4" = none), 3 bytes from an offset. */
    private byte[] file(Map<String, byte[]> files, int op, String[] in) {
        List<String> names = new ArrayList<>(files.keySet());
        if (op == 0) return text("" + names.size());
        if (op == 1) {
            List<String> reply = new ArrayList<>();
            reply.add("1");
            reply.addAll(names.subList(Integer.parseInt(in[0]), Integer.parseInt(in[0]) + Integer.parseInt(in[1])));
            return text(reply.toArray(new String[0]));
        }
        byte[] content = files.get(in[0]);
        if (content == null) return text("4");
        if (op == 2) return text("1", "" + content.length);
        int from = Integer.parseInt(in[1]);
        byte[] reply = Arrays.copyOf(text("1"), 2 + Integer.parseInt(in[2]));
        System.arraycopy(content, from, reply, 2, reply.length - 2);
        return reply;
    }

    /** The record of the last blast, as the blaster writes it (GBK, "[key]=value" lines). */
    private void addRecord() {
        String[] v = get("voltages").split("\r");
        String[] auth = (get("authInfo") + "\r\r\r\r\r").split("\r", -1);
        String[] usage = get("usage").split("\r");
        String version = get("version"), id = get("id");
        StringBuilder s = new StringBuilder();
        String[] top = {"密钥授权码", "", "密钥ID", auth[0], "起爆器ID", id, "起爆时间", get("blastTime"),
                "注册雷管总数", "" + dets.size(), "错误雷管总数", "" + errors(),
                "经纬度坐标", auth[3].isEmpty() ? "" : auth[3] + ", " + auth[4], "使用方式", usage[1], "从机数量", "1",
                "软件版本", version, "用户名", auth[0], "设备类型", get("param").split("\r")[0],
                "1软件版本", version, "1从机ID", id, "1注册雷管数", "" + dets.size(), "1错误雷管数", "" + errors(),
                "1雷管测试前总线电压", v[0], "1雷管测试前总线电流", v[1], "1总线漏电流", v[6],
                "1雷管测试后总线电压", v[0], "1雷管测试后总线电流", v[1], "1网路充电后总线电压", v[2],
                "1网路充电后总线电流", v[3], "1起爆前总线电压", v[4], "1起爆前总线电流", v[5]};
        for (int i = 0; i < top.length; i += 2) s.append('[').append(top[i]).append("]=").append(top[i + 1]).append("\r\n");
        for (int i = 0; i < dets.size(); i++) {
            String[] d = dets.get(i);
            double delay = Long.parseLong(d[4]) / (version.startsWith("AE02") ? 10.0 : 1);
            s.append(String.format("[1雷管信息%d]=%s-%s\t%s\t%s\t%s\t%02X\r\n", i + 1, d[1], d[2], d[0], d[3], delay, Integer.parseInt(d[5])));
        }
        records.put(get("blastTime").substring(2), s.toString().getBytes(GBK));
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            String key = name.startsWith("BOX_") ? Aes.kc_aesKey : Aes.hxgc_aesKey;
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
