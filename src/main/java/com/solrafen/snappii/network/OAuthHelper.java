/*
 * startOAuth runs the authorization as one Rx chain. It asks the server for an authentication URL
 * on an I/O thread, opens that URL in the browser on the main thread, then polls the server until
 * it reports the data source verified. The outcome goes to the handler on the main thread.
 * getOAuthDatasourceId finds which data source of a form control needs this.
 */
package com.solrafen.snappii.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.commands.VerifyOAuthCommand;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Data sources whose web service needs the user's own OAuth authorization ("user" mode): finds them for a form
 * and runs the authorization in the browser, waiting until the server reports it verified.
 */
public class OAuthHelper {
    private static final long VERIFY_INTERVAL_SECONDS = 3;
    /**
     * With the 3-second interval this bounds the wait to 100 polls, about 300 seconds after the
     * browser opens.
     */
    private static final int VERIFY_ATTEMPTS = 100;

    /**
     * Returns the id of the first data-source or second-data-source action whose configured data
     * source has web settings with oAuth mode "user". Other action types, and ids unknown to the
     * config, are skipped. Returns null when there is no config, no actions, or no match.
     */
    public static Integer getOAuthDatasourceId(Control control) {
        Config config = SnappiiApplication.getConfig();
        List<FormAction> actions = SubmitUtils.getFormAction(control);
        if (config == null || actions == null) {
            return null;
        }
        for (FormAction action : actions) {
            String type = action.getActionType();
            if (FormAction.ACTION_TYPE_DATA_SOURCE.equals(type) || FormAction.ACTION_TYPE_SECOND_DATA_SOURCE.equals(type)) {
                DataSource dataSource = config.getDataSourceById(action.getDataSourceId());
                if (dataSource != null && dataSource.getWebSettings() != null
                        && "user".equals(dataSource.getWebSettings().getoAuthMode())) {
                    return dataSource.getId();
                }
            }
        }
        return null;
    }

    public static void startOAuth(final NewSnappiiRequestor requestor, final Integer dataSourceId,
                                  final Integer consumerId, final Context context, final AsyncHandler<String> handler) {
        Observable.fromCallable(new Callable<StartOAuthResponse>() {
            @Override
            public StartOAuthResponse call() throws Exception {
                StartOAuthResponse response = requestor.startOAuth(dataSourceId, consumerId);
                // A null response becomes an exception, so it reaches handler.onError like any
                // other failure.
                if (response == null) {
                    throw new IllegalStateException("No authentication url from the server");
                }
                return response;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<StartOAuthResponse, Observable<String>>() {
                    @Override
                    public Observable<String> call(StartOAuthResponse response) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getAuthenticationUrl()));
                        // FLAG_ACTIVITY_NEW_TASK lets the browser start when the context is not an
                        // Activity. The observeOn above puts this call on the main thread.
                        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browser);
                        return waitForVerification(dataSourceId);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String result) {
                        // Polling emits on an I/O thread, so the second observeOn is what brings
                        // this call back to the main thread.
                        handler.onSuccess(result);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Throwables that are not Exceptions are wrapped, because the handler
                        // accepts only Exception.
                        handler.onError(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
                    }
                });
    }

    /**
     * interval ticks first after three seconds, then every three seconds on an I/O thread.
     * take(100) bounds the ticks, filter drops unverified polls, and first() emits "True" on the
     * first verified one. If all 100 polls come back unverified, first() fails with
     * NoSuchElementException, which reaches handler.onError.
     */
    private static Observable<String> waitForVerification(final Integer dataSourceId) {
        return Observable.interval(VERIFY_INTERVAL_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                .take(VERIFY_ATTEMPTS)
                .map(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long attempt) {
                        return isVerified(dataSourceId);
                    }
                })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean verified) {
                        return verified;
                    }
                })
                .map(new Func1<Boolean, String>() {
                    @Override
                    public String call(Boolean verified) {
                        return "True";
                    }
                })
                .first();
    }

    /**
     * Any failure of the check, such as a network error, counts as not verified. A failed poll
     * therefore only uses up one of the 100 attempts instead of ending the wait.
     */
    private static boolean isVerified(Integer dataSourceId) {
        VerifyOAuthCommand command = new VerifyOAuthCommand.Builder(SnappiiApplication.getInstance().getProcessorUrl())
                .setDataSourceId(dataSourceId)
                .setUserId(SnappiiApplication.getInstance().getUserInfo().getID())
                .setDeviceId(Utils.getDeviceId())
                .build();
        try {
            return Boolean.TRUE.equals(SnappiiApiClient.getInstance().executeSync(command).getData());
        } catch (Exception e) {
            return false;
        }
    }
}
