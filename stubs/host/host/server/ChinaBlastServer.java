package host.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the ChinaBlast TCP server: reads the *NNIILLL...CCC$ packets of one blast, checks
 * length, XOR checksum, numbering and detonator count, stores the blast and answers #08O100$
 * three times as separate writes. The app reaches it through its own setting
 * (ConfigUtils.setChinaBlastIp("127.0.0.1") / setChinaBlastPort(port())).
 */
public class ChinaBlastServer {
    /** 收到的爆破：起爆器、经度、纬度、日期、时间、管壳码… */
    public final List<List<String>> blasts = Collections.synchronizedList(new ArrayList<List<String>>());
    private final ServerSocket serverSocket;

    private ChinaBlastServer() throws IOException {
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    public static ChinaBlastServer start() throws IOException {
        final ChinaBlastServer server = new ChinaBlastServer();
        Thread thread = new Thread(() -> {
            while (!server.serverSocket.isClosed()) {
                try (Socket socket = server.serverSocket.accept()) {
                    server.serve(socket);
                } catch (IOException | RuntimeException e) {
                    // 连接出错或数据不合格：不回复，断开
                }
            }
        }, "ChinaBlastServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        List<String> contents = new ArrayList<>();
        int total = 1;
        while (contents.size() < total) {
            byte[] head = new byte[8];
            in.readFully(head);
            String h = new String(head, StandardCharsets.US_ASCII);
            byte[] frame = Arrays.copyOf(head, Integer.parseInt(h.substring(5, 8)));
            in.readFully(frame, 8, frame.length - 8);
            int xor = 0;
            for (int i = 0; i < frame.length - 4; i++) {
                xor ^= frame[i] & 0xFF;
            }
            String f = new String(frame, StandardCharsets.US_ASCII);
            total = Integer.parseInt(h.substring(1, 3));
            if (f.charAt(0) != '*' || f.charAt(f.length() - 1) != '$'
                    || Integer.parseInt(f.substring(f.length() - 4, f.length() - 1)) != xor
                    || Integer.parseInt(h.substring(3, 5)) != contents.size() + 1) {
                return;
            }
            contents.add(f.substring(8, f.length() - 4));
        }
        // 第1包：起爆器8 经度7 纬度6 日期6 时间6 雷管数3；其后每包：起爆器8 + 每发(管壳码13 + "O")
        String first = contents.get(0);
        String id = first.substring(0, 8);
        List<String> blast = new ArrayList<>(Arrays.asList(id, first.substring(8, 15),
                first.substring(15, 21), first.substring(21, 27), first.substring(27, 33)));
        for (String c : contents.subList(1, contents.size())) {
            if (!c.startsWith(id)) {
                return;
            }
            // Each detonator takes 14 characters, 13 of code and one skipped; a shorter tail is
            // ignored.
            for (int i = 8; i + 14 <= c.length(); i += 14) {
                blast.add(c.substring(i, i + 13));
            }
        }
        if (Integer.parseInt(first.substring(33, 36)) != blast.size() - 5) {
            return;
        }
        blasts.add(blast);
        OutputStream out = socket.getOutputStream();
        for (int i = 0; i < 3; i++) {
            out.write("#08O100$".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
