/*
 * A LinearLayout-based control that shows a business's reviews with their average rating and lets
 * a logged-in user add a review. createView takes the control id and frame from the configured
 * "review-list" control. setValue stores the business value and calls refreshReviewList, which
 * uses the static loadReviews to collect every page of reviews through the shared requestor, then
 * installs a new adapter and sets the rating bar. The add button either shows a login message or
 * opens AddReviewFragment, whose callback runs the refresh again. setValue must be called before a
 * refresh or an add-review click, since both read value.getBusiness().
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ReviewArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddReviewFragment;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;

import java.util.ArrayList;

import timber.log.Timber;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {

    private String controlId;

    private SnappiiFrame frame;
    private SBusinessValue value;
    private NewSnappiiRequestor requestor;

    public static SView createView(Context context, NewSnappiiRequestor requestor){
        ReviewListView view = new ReviewListView(context);
        // The control is looked up by the fixed id "review-list" and cast; every view built here
        // shares its id and frame.
        ReviewListControl reviewControl = (ReviewListControl) SnappiiApplication.getConfig().getControlById("review-list");

        view.setControlId(reviewControl.getControlId());
        view.setFrame(reviewControl.getFrame());
        view.setRequestor(requestor);

        return view;
    }

    public ReviewListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.review_layout, this);
        reviewListView = (ListView)findViewById(R.id.review_list);
        // The empty view is shown in place of the list whenever the adapter has no rows, including
        // before any value is set.
        reviewListView.setEmptyView(findViewById(R.id.review_list_empty_view));

        averageRatingBar = (RatingBar)findViewById(R.id.review_avg_rating);
        averageRatinglable = (TextView)findViewById(R.id.review_avg_rating_txt);
        averageRatinglable.setText(Utils.getLocalString("reviewAvgRating", "Average rating:"));

        addReviewButton = (Button)findViewById(R.id.btn_add_review);
        addReviewButton.setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                 // A null user and the EMPTY_USER sentinel both count as not logged in.
                 if(userInfo == null || userInfo == UserLoginInfo.EMPTY_USER) {
                     AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                     dialogBuilder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                             .setPositiveButton(Utils.getLocalString("okButton"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                     AlertDialog dialog = dialogBuilder.create();
                     dialog.show();
                 } else{
                     AddReviewFragment addReview = new AddReviewFragment();
                     // This reads the requestor field at click time, so a requestor set through
                     // setRequestor after construction is the one passed on.
                     addReview.setRequestor(requestor);
                     addReview.setBusiness(value.getBusiness());
                     addReview.setCallback(new Runnable() {
                         @Override
                         public void run() {

                             // Runs once the fragment reports a new review, reloading all pages so
                             // the list and average include it.
                             refreshReviewList();
                         }
                     });
                     // The context must be an Activity; the cast fails for any other context.
                     addReview.show(((Activity)ReviewListView.this.getContext()).getFragmentManager(), "add_review_fragment");
                 }
             }
         }
        );
    }

    ListView reviewListView;
    RatingBar averageRatingBar;
    TextView averageRatinglable;
    Button addReviewButton;

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SBusinessValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(SBusinessValue value) {
        this.value = value;
        // Setting a value reloads at once, and loadReviews finishes fetching and parsing every
        // page before this returns.
        refreshReviewList();

    }

    private void refreshReviewList(){
        BusinessReviews reviews = loadReviews(value.getBusiness());
        // no reviews can be loaded for a business without an address
        if (reviews == null) {
            return;
        }

        // A fresh adapter replaces the old one on each refresh rather than updating it in place.
        reviewListView.setAdapter(new ReviewArrayAdapter(getContext(), reviews.getReviews()));
        averageRatingBar.setRating((float) reviews.getAverageRating());
    }


    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener listener) {

    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Returns null when the business has no addresses. Otherwise it returns a BusinessReviews
     * holding the reviews gathered so far, so a failure on a later page still yields the earlier
     * pages instead of null.
     */
    public static BusinessReviews loadReviews(Business business){
        if(business.getAddresses() == null || business.getAddresses().isEmpty()) {
            return null;
        }

        BusinessReviews reviews = null;
        try {
            // Only the first address's coordinates are sent, together with the business name, to
            // identify the business.
            Address ad = business.getAddresses().get(0);
            reviews = new BusinessReviews();
            reviews.setReviews(new ArrayList<>());

            int page = 0;
            // request all pages
            do {
                BusinessReviews pageReviews = JsonResponseParser.parseReviews(NewSnappiiRequestor.getSharedInstance()
                        .getReviews(business.getName(), ad.getLatitude(), ad.getLongitude(), page));

                // Average and total are overwritten by each page, so the values from the last page
                // fetched are kept.
                reviews.setAverageRating(pageReviews.getAverageRating());
                reviews.setTotalReviews(pageReviews.getTotalReviews());
                reviews.getReviews().addAll(pageReviews.getReviews());
                // Pages are requested from 0 upward until the collected count reaches the reported
                // total; for example, a total of 25 with pages of 10 fetches pages 0, 1 and 2 and
                // stops at 25.
                page++;

            } while (reviews.getTotalReviews() > reviews.getReviews().size());

        } catch (Exception e) {
            // Any failure while requesting or parsing ends the loop; it is only logged, and the
            // partial result is still returned.
            Timber.e(e, "on load");
        }

        return reviews;
    }
}
