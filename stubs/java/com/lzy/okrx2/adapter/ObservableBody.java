package com.lzy.okrx2.adapter;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.exception.HttpException;
import com.lzy.okgo.request.Request;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Stands in for OkRx2's ObservableBody: subscribing sends the request; the converted body (or the
 * error) arrives on the Android main thread. 404 and 5xx become HttpException; I/O and converter
 * errors pass unchanged; disposing cancels the call.
 */
public class ObservableBody<T> implements CallAdapter<T, Observable<T>> {
    @Override
    public Observable<T> adapt(final Request<T, ?> request) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(final ObservableEmitter<T> emitter) {
                final Call call = request.newCall();
                emitter.setCancellable(call::cancel);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call c, IOException e) {
                        deliver(emitter, null, e);
                    }

                    @Override
                    public void onResponse(Call c, Response response) {
                        try {
                            if (response.code() == 404 || response.code() >= 500) {
                                throw new HttpException(response.code(), response.message());
                            }
                            deliver(emitter, request.getConverter().convertResponse(response), null);
                        } catch (Throwable t) {
                            deliver(emitter, null, t);
                        } finally {
                            response.close();
                        }
                    }
                });
            }
        });
    }

    private void deliver(final ObservableEmitter<T> emitter, final T body, final Throwable error) {
        // Results are posted to the main looper here; OkRx2's adapter emits on the call's own
        // thread and leaves the switch to observeOn.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (emitter.isDisposed()) {
                    return;
                }
                if (error != null) {
                    emitter.tryOnError(error);
                } else {
                    emitter.onNext(body);
                    emitter.onComplete();
                }
            }
        });
    }
}
