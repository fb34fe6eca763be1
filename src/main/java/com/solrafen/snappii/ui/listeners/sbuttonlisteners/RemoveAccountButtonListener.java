/*
 * Removes the account in three stages: a check that a user is logged in, a yes/no dialog, and a
 * blocking requestor call on an I/O thread whose outcome is handled on the main thread. On
 * success, the stored user is cleared and two events are posted: UserInfoChanged with the empty
 * user, and a sticky LogoutUser. On failure, the error is logged and a toast is shown, and the
 * user stays logged in.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * After the user confirms, removes the user's account on the server, then logs the user out of the app.
 */
public class RemoveAccountButtonListener implements Executor {
    private final TabBottomAppActivity activity;
    private final NewSnappiiRequestor requestor;

    public RemoveAccountButtonListener(TabBottomAppActivity activity, NewSnappiiRequestor requestor) {
        this.activity = activity;
        this.requestor = requestor;
    }

    @Override
    public void execute() {
        // With no logged-in user (the EMPTY_USER sentinel, compared by reference), the click does
        // nothing, not even the dialog.
        if (SnappiiApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("removeAccountConfirmationMessage",
                        "Are you sure you want to remove your account?"))
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAccount();
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                .show();
    }

    private void removeAccount() {
        // defer runs the network call only on subscription, so subscribeOn moves it onto the I/O
        // scheduler. A thrown exception becomes an error item, so it reaches onError on the main
        // thread rather than escaping the call.
        Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                try {
                    return Observable.just(requestor.removeUser());
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "On remove account");
                        Toast.makeText(activity, Utils.getLocalString("error", "Unknown error"), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(String result) {
                        // The reply string is not inspected; any successful reply clears the
                        // session.
                        SnappiiApplication.getInstance().setUserInfo(null);
                        EventBus.getDefault().post(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
                        // LogoutUser is posted sticky, so a subscriber registered later still gets
                        // it, while UserInfoChanged reaches only current subscribers.
                        EventBus.getDefault().postSticky(new BusMessages.LogoutUser());
                    }
                });
    }
}
