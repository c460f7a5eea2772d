/*
 * Sends a set of prepared packets to a server address taken from configuration over a plain TCP
 * socket, then requires three valid replies. The blocking send does the work, and sendToChinaBlast
 * wraps it in an RxJava Observable that emits true and completes on success. Socket errors are
 * rethrown as CustomException carrying the address hint and original message, so they reach
 * subscribers through onError.
 */
package com.belvolix.blasttools.server;

import com.belvolix.blasttools.protocol.ChinaBlastUtils;
import com.belvolix.blasttools.utils.ConfigUtils;
import com.belvolix.blasttools.utils.CustomException;
import com.belvolix.blasttools.utils.Utils;
import com.blankj.utilcode.util.CloseUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerApiChinaBlast {

    private static void send(ChinaBlastUtils chinaBlastUtils) throws CustomException {
        Socket socket = new Socket();
        try {
            // More than 99 packets is refused before any connection attempt.
            if (chinaBlastUtils.getPackCount() > 99) {
                throw new CustomException("雷管数量太多，暂不支持发送中爆网");
            }
            // Connect waits at most 3 seconds; writes then run under a 5-second read timeout that
            // is raised to 10 seconds before the replies are read.
            socket.connect(new InetSocketAddress(ConfigUtils.getChinaBlastIp(), ConfigUtils.getChinaBlastPort()), 3 * 1000);
            socket.setSoTimeout(5 * 1000);

            PrintStream out = new PrintStream(socket.getOutputStream());
            InputStream in = socket.getInputStream();
            for (int i = 0; i < chinaBlastUtils.getPackCount(); i++) {
                out.write(chinaBlastUtils.getPackData(i));
                out.flush();
            }
            socket.setSoTimeout(10 * 1000);
            // Exactly three replies are expected, each taken from one read() of up to 512 bytes
            // and checked by serverResponseResult; a failing one aborts with its bytes in hex.
            for (int i = 0; i < 3; i++) {
                byte buffer[] = new byte[512];
                int count = in.read(buffer);
                // read returns -1 at end of stream; a timeout instead throws
                // SocketTimeoutException, handled by the IOException catch.
                if (count <= 0) {
                    socket.close();
                    throw new CustomException("没有接收到中爆网返回的数据");
                }
                byte data[] = new byte[count];
                System.arraycopy(buffer, 0, data, 0, data.length);
                if (!ChinaBlastUtils.serverResponseResult(data)) {
                    socket.close();
                    throw new CustomException("中爆网返回数据错误：" + Utils.bytesToHexString(data, ","));
                }
            }
            socket.close();
        } catch (IOException e) {
            CloseUtils.closeIOQuietly(socket);
            throw new CustomException("发送失败，请检查中爆网IP和端口是否设置正确\n" + e.getMessage());
        }
    }


    /**
     * 发送数据到中爆网
     *
     * @param chinaBlastUtils 网络数据包
     * @return 是否发送成功
     */
    public static Observable<Boolean> sendToChinaBlast(final ChinaBlastUtils chinaBlastUtils) {
        // Nothing is sent until subscription, and each subscription opens a new connection; an
        // exception thrown by send inside subscribe is delivered as onError.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                send(chinaBlastUtils);
                e.onNext(true);
                e.onComplete();
            }
        });
    }
}
