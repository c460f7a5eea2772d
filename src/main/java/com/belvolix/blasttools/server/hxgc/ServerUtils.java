/*
 * Chains ServerApi calls with local database saves to make two login flows. The first runs login,
 * then fetches the auth code, then fetches the authorised tasks, saves them through LoginRecorder,
 * and finally downloads and saves messages. The second runs the simple login, replaces the stored
 * record for that user, and then downloads and saves messages. Each flatMap starts the next
 * request only after the previous step emits, so an error at any step ends the chain in onError
 * and skips every later step. The returned Observables emit no items: success is shown only by
 * onComplete, which is delivered on the Android main thread.
 */
package com.belvolix.blasttools.server.hxgc;

import com.belvolix.blasttools.model.hxgc.BlastChinaSimpleLoginRecorder;
import com.belvolix.blasttools.model.hxgc.LoginRecorder;
import com.belvolix.blasttools.model.hxgc.MsgRecorder;
import com.belvolix.blasttools.server.ServerException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.completable.CompletableEmpty;
import io.reactivex.schedulers.Schedulers;

import org.litepal.crud.DataSupport;

public class ServerUtils {


    /**
     * 登陆，成功后下载并保存授权信息和消息
     */
    public static Observable<CompletableEmpty>  loginAndDownload(String userName, String password) {

        return ServerApi.login(userName, password)

                // 获取授权code
                .flatMap(new Function<DataResult, ObservableSource<DataResult>>() {
                    @Override
                    public ObservableSource<DataResult> apply(@NonNull DataResult loginResult) throws Exception {
                        return ServerApi.getAuthorisedCode();
                    }
                })

                        // 获取授权信息
                .flatMap(new Function<DataResult, ObservableSource<ScannerTask>>() {
                    @Override
                    public ObservableSource<ScannerTask> apply(@NonNull DataResult authCodeResult) throws Exception {
                        return ServerApi.getProjectAuthorised(authCodeResult.getAuth_code());
                    }
                })

                        // 存储数据
                .doOnNext(new Consumer<ScannerTask>() {
                    @Override
                    public void accept(ScannerTask scannerTask) throws Exception {
                        // Saving happens before messages are requested, so a failed save stops the
                        // chain before any message download; the login credentials come from the
                        // method parameters.
                        if (!LoginRecorder.saveLoginRecorder(scannerTask, userName, password)) {
                            throw new ServerException("数据保存失败!");
                        }
                    }
                })

                // 下载消息
                .flatMap(new Function<ScannerTask, ObservableSource<ServerMessage>>() {
                    @Override
                    public ObservableSource<ServerMessage> apply(@NonNull ScannerTask scannerTask) throws Exception {
                        return ServerApi.getMessage();
                    }
                })

                // 保存消息
                .doOnNext(new Consumer<ServerMessage>() {
                    @Override
                    public void accept(ServerMessage s) throws Exception {
                        // This step does not check whatever saveMsgRecorder returns, so only an
                        // exception it throws would fail the chain.
                        MsgRecorder.saveMsgRecorder(s, userName);
                    }
                })

                .observeOn(Schedulers.io())
                .flatMap(new Function<ServerMessage, ObservableSource<CompletableEmpty>>() {
                    @Override
                    public ObservableSource<CompletableEmpty> apply(@NonNull ServerMessage s) throws Exception {
                        // Drops each message and emits nothing, so the chain completes with zero
                        // items; CompletableEmpty is only a type parameter here and no instance of
                        // it is ever emitted.
                        return Observable.empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());



    }


    /**
     * 登陆，成功后保存登陆记录，下载并保存消息
     */
    public static Observable<CompletableEmpty>  loginBlastChinaSimpleAndDownload(String userName, String password) {

        return ServerApi.loginBlastChinaSimple(userName, password)

                // 存储数据
                .doOnNext(new Consumer<BlastChinaSimpleLoginRecorder>() {
                    @Override
                    public void accept(BlastChinaSimpleLoginRecorder loginRecorder) throws Exception {
                        // Deletes existing rows for this user name before saving, so repeated
                        // logins replace that user's record instead of adding one; the name comes
                        // from the parsed reply, while the message save below uses the userName
                        // parameter.
                        DataSupport.deleteAll(BlastChinaSimpleLoginRecorder.class, "userName = ?", loginRecorder.getUserName());
                        // saveThrows throws if the insert fails, which ends the chain in onError
                        // before messages are downloaded.
                        loginRecorder.saveThrows();
                    }
                })

                // 下载消息
                .flatMap(new Function<BlastChinaSimpleLoginRecorder, ObservableSource<ServerMessage>>() {
                    @Override
                    public ObservableSource<ServerMessage> apply(@NonNull BlastChinaSimpleLoginRecorder loginRecorder) throws Exception {
                        return ServerApi.getMessage();
                    }
                })

                // 保存消息
                .doOnNext(new Consumer<ServerMessage>() {
                    @Override
                    public void accept(ServerMessage s) throws Exception {
                        MsgRecorder.saveMsgRecorder(s, userName);
                    }
                })

                .observeOn(Schedulers.io())
                .flatMap(new Function<ServerMessage, ObservableSource<CompletableEmpty>>() {
                    @Override
                    public ObservableSource<CompletableEmpty> apply(@NonNull ServerMessage s) throws Exception {
                        // As in the first flow, this ends the stream with no items, so the
                        // subscriber treats onComplete as success.
                        return Observable.empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());



    }

}
