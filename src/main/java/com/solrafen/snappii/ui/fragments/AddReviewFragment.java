/*
 * Adds a five-star rating bar above the text field and sends the rating and text as a review of
 * the business set beforehand. The request runs on an IO thread inside an Rx Observable, and its
 * string response is checked for success on that thread. The result is handled on the main thread:
 * success runs the dialog's callback, and failure or an error is shown as a toast.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Rates and reviews a business.
 */
public class AddReviewFragment extends TextEntryDialogFragment {
    private Business business;
    private RatingBar ratingBar;

    public void setBusiness(Business business) {
        this.business = business;
    }

    @Override
    protected String getTitle() {
        return Utils.getLocalString("addReviewTitle", "Write a review");
    }

    @Override
    protected void addViews(LinearLayout layout) {
        ratingBar = new RatingBar(layout.getContext());
        // Whole stars only, so the rating is 0 to 5 in steps of 1.
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void send(final Context appContext, final String text) {
        // The rating, address and user id are read on the calling thread before the background
        // work starts, so that work touches no views.
        final float rating = ratingBar.getRating();
        // Only the first address is used. With no addresses, or a null list, latitude and
        // longitude are both sent as 0.
        final Address address = business.getAddresses() == null || business.getAddresses().isEmpty() ? null : business.getAddresses().get(0);
        final Integer userId = SnappiiApplication.getInstance().getUserInfo().getID();
        // defer holds back the request until subscription, so the blocking call runs on the io
        // scheduler instead of the caller's thread.
        Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                try {
                    String response = requestor.addReview(userId, rating, text, business.getName(),
                            address != null ? address.getLatitude() : 0, address != null ? address.getLongitude() : 0);
                    // The success flag is parsed from the raw response on the IO thread.
                    return Observable.just(JsonResponseParser.isAddReviewSuccess(response));
                } catch (Exception e) {
                    // Any exception from the request or the parsing becomes an error event and
                    // reaches onError on the main thread.
                    return Observable.error(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(appContext, e);
                    }

                    @Override
                    public void onNext(Boolean added) {
                        if (added) {
                            onSent();
                        } else {
                            // A response the parser marks as unsuccessful carries no message of
                            // its own, so a generic localized error is shown.
                            showError(appContext, new IOException(Utils.getLocalString("error", "Unknown error")));
                        }
                    }
                });
    }
}
