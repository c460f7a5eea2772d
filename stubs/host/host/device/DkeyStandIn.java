package host.device;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Stands in for the Bluetooth key ("DK_…", "BK_…", "BKG_…"): takes the app's frames (SLIP, cmd | data |
 * 8-bit sum, GBK text) and answers the commands the app sends from its state: version, ID, user,
 * password and retries left (a wrong old password counts down, 0 locks, success resets), clock, GPS
 * switch and position, battery. Every reply carries at least one data byte.
 */
public class DkeyStandIn extends BleStandIn {
    private final String retriesWhenUnlocked;
    private long clockOffset;

    public DkeyStandIn() {
        super("dkey.", Charset.forName("GBK"));
        retriesWhenUnlocked = get("retries");
    }

    @Override
    protected byte[] answer(byte[] f) {
        if (f.length < 2 || (byte) sum(f, f.length - 1) != f[f.length - 1]) return null;
        commands.add(f[0] & 0xFF);
        byte[] data = command(f[0] & 0xFF, Arrays.copyOfRange(f, 1, f.length - 1));
        if (data == null) return null;
        byte[] reply = Arrays.copyOf(new byte[]{f[0]}, data.length + 2);
        System.arraycopy(data, 0, reply, 1, data.length);
        reply[reply.length - 1] = (byte) sum(reply, reply.length - 1);
        return reply;
    }

    private byte[] command(int cmd, byte[] data) {
        String value = new String(data, charset);
        String[] in = value.split("\r");
        switch (cmd) {
            case 0x00: return text(get("version"));
            case 0x01: // ID不带\r：RegisterActivity按原始数据读ID
                return get("id").isEmpty() ? text("") : get("id").getBytes(charset);
            case 0x02: return put("id", value);
            case 0x03: return text(name);
            case 0x04: return text(get("user"), get("password"), get("retries"));
            case 0x05:
                set("user", in[0]);
                set("retries", retriesWhenUnlocked);
                return put("password", in[1]);
            case 0x06: // 用户名\r旧密码\r用户名\r新密码
                int retries = Integer.parseInt(get("retries"));
                if (retries > 0 && in[0].equals(get("user")) && in[1].equals(get("password"))) {
                    set("retries", retriesWhenUnlocked);
                    return put("password", in[3]);
                }
                set("retries", "" + Math.max(0, retries - 1));
                return text("0", get("retries"));
            case 0x0A: return text(get("battery"));
            case 0x0B: return text("1", clock());
            case 0x0C: return text("1", get("longitude"), get("latitude"), clock());
            case 0x0D:
                try {
                    clockOffset = new SimpleDateFormat("yyMMddHHmmss").parse(value).getTime() - System.currentTimeMillis();
                    return text("1");
                } catch (Exception e) {
                    return text("0");
                }
            case 0x0E: return put("gps", "" + data[0]);
            case 0x0F: return new byte[]{(byte) Integer.parseInt(get("gps"))};
            default: return null;
        }
    }

    private byte[] put(String key, String value) {
        set(key, value);
        return text("1");
    }

    private String clock() {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
    }

    private static int sum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xFF;
        return sum & 0xFF;
    }
}
