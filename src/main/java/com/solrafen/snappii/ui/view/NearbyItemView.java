/*
 * Shows the details of one nearby business in a scrolling screen and offers actions on it. The
 * constructor inflates the layout, applies the theme colors and typeface, and looks up every child
 * view. createView then supplies the frame and requestor. setValue either fetches fuller details
 * from Google, when the business has a Google reference, or renders the stored business at once.
 * renderView fills in the texts, shows or hides buttons, attaches listeners bound to that business
 * and starts loading the reviews. Each listener hands off to a private helper that builds an
 * intent and shows a toast when no activity can handle it.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.PreferenceManager;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Acts as an SView so forms can host it like other controls. Several SView members are fixed here:
 * the control id is always "nearby-item", and setControlId and setSViewListener ignore their
 * arguments.
 */
public class NearbyItemView extends ScrollView implements SView<SBusinessValue> {

    private SnappiiFrame frame;
    /**
     * Set only by setValue. loadReviews and RatingClickListener read the business from here, not
     * the business returned by the Google lookup.
     */
    private SBusinessValue value;
    private TextView txtTitle;
    private TextView txtDesc;
    private TextView txtAddress;
    private ImageView img;
    private LinearLayout reviewsLayout;

    private SystemButton callButton;
    private SystemButton smsButton;
    private SystemButton emailButton;
    private SystemButton addToContactsButton;
    private SystemButton shareButton;
    private SystemButton favoritesButton;
    private SystemButton mapButton;
    private SystemButton btnBrowse;

    /**
     * Stays null until setRequestor is called. setValue calls getRequestor() whenever the business
     * has a Google reference, so the requestor must be set before that.
     */
    private NewSnappiiRequestor requestor;
    /**
     * Read once in the constructor. renderView checks it to decide whether the favorites button is
     * shown.
     */
    Config config;
    private RatingBar averageRatingBar;
    private TextView reviewCountTextView;

    public NearbyItemView(Context context) {
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.nearby_item_layout, this, true);
        config = SnappiiApplication.getConfig();
        AppTheme theme = SnappiiApplication.getAppTheme();
        Typeface typeface = StylingUtils.getAppTypeFace();
        txtTitle = findViewById(R.id.nearby_item_title);
        txtTitle.setTextColor(theme.getForegroundColor());
        txtTitle.setTypeface(typeface);
        txtDesc = findViewById(R.id.nearby_item_decription);
        txtDesc.setTextColor(theme.getForegroundColor());
        txtDesc.setTypeface(typeface);
        txtAddress = findViewById(R.id.nearby_item_address);
        txtAddress.setTextColor(theme.getForegroundColor());
        txtAddress.setTypeface(typeface);
        img = findViewById(R.id.nearby_item_image);

        RelativeLayout layout = findViewById(R.id.nearby_item_layout);
        layout.setBackgroundColor(theme.getBackgroundColor());

        callButton = findViewById(R.id.nearby_item_call_btn);
        smsButton = findViewById(R.id.nearby_item_sms_btn);
        emailButton = findViewById(R.id.nearby_item_email_btn);
        addToContactsButton = findViewById(R.id.nearby_item_contacts_btn);
        shareButton = findViewById(R.id.nearby_item_share_btn);
        favoritesButton = findViewById(R.id.nearby_item_favorites_btn);
        mapButton = findViewById(R.id.nearby_item_map_btn);
        btnBrowse = findViewById(R.id.nearby_item_browse_btn);

        reviewsLayout = (LinearLayout) findViewById(R.id.reviews_layout);

        averageRatingBar = (RatingBar) findViewById(R.id.average_rating_bar);
        // Indicator mode and no click handling mean the bar only displays the loaded average; the
        // user cannot change it.
        averageRatingBar.setIsIndicator(true);
        averageRatingBar.setClickable(false);

        reviewCountTextView = (TextView) findViewById(R.id.reviews_count);

        // Runs after all lookups and replaces each button label with the localized text for its
        // key.
        localize(this);
    }

    /**
     * Looks up the control by the fixed id "nearby-item" and casts it. If no such control exists,
     * control is null and the next line throws. setControlId does nothing in this class, so only
     * the frame and the requestor take effect.
     */
    public static SView createView(Context context, NewSnappiiRequestor requestor) {
        NearbyItemView view = new NearbyItemView(context);
        NearbyItemControl control = (NearbyItemControl) SnappiiApplication.getConfig().getControlById("nearby-item");
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setRequestor(requestor);
        return view;
    }

    /**
     * Holds the business passed to renderView, so a click acts on the data shown at render time.
     */
    private class CallButtonListener implements View.OnClickListener {
        private Business business;

        private CallButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            // With one phone it dials directly; with several it shows a picker. For phones
            // ("Work","111") and ("","222"), the items are "Work: 111" and "222". Choosing index 1
            // dials 222, because which indexes the same list the items were built from. Each phone
            // type must be non-null for the length() call.
            if (business != null && business.getPhones() != null && business.getPhones().size() > 0) {
                if (business.getPhones().size() == 1) {
                    call(business.getPhones().get(0).getNumber());
                } else {
                    String[] items = new String[business.getPhones().size()];
                    for (int i = 0; i < items.length; ++i) {
                        items[i] = business.getPhones().get(i).getType().length() > 0 ?
                                business.getPhones().get(i).getType() + ": " + business.getPhones().get(i).getNumber() :
                                business.getPhones().get(i).getNumber();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(Utils.getLocalString("phoneCallsTitle"));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String number = business.getPhones().get(which).getNumber();
                            call(number);
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                // Reached when the business or its phone list is null or empty. renderView hides
                // the button in that case, so this covers a click that still arrives.
                Toast.makeText(v.getContext(), Utils.getLocalString("phoneNumberIsNotAvailable", "Phone number is not available"), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class SMSButtonListener implements View.OnClickListener {
        private Business business;

        public SMSButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            // Same flow as the call listener, ending in sms() instead of call(). The picker reuses
            // the "phoneCallsTitle" localization key.
            if (business.getPhones() != null && business.getPhones().size() > 0) {
                if (business.getPhones().size() == 1) {
                    sms(business.getPhones().get(0).getNumber());
                } else {
                    String[] items = new String[business.getPhones().size()];
                    for (int i = 0; i < items.length; ++i) {
                        items[i] = business.getPhones().get(i).getType().length() > 0 ?
                                business.getPhones().get(i).getType() + ": " + business.getPhones().get(i).getNumber() :
                                business.getPhones().get(i).getNumber();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(Utils.getLocalString("phoneCallsTitle"));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The which index maps back into getPhones() because the items were
                            // built in list order.
                            String number = business.getPhones().get(which).getNumber();
                            sms(number);
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                Toast.makeText(v.getContext(), Utils.getLocalString("phoneNumberIsNotAvailable", "Phone number is not available"), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class EmailButtonListener implements View.OnClickListener {
        private Business business;

        public EmailButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            // Only the first email address is used, even when several are present.
            if (business.getEmails() != null && business.getEmails().size() > 0) {
                sendEmail(business.getEmails().get(0).getEmail());
            } else {
                Toast.makeText(v.getContext(), "Email address is not available", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ContactButtonListener implements View.OnClickListener {
        private Business business;

        public ContactButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            // The contacts button is always visible, so this branch covers businesses without
            // phones. It saves only the first number, together with the business name.
            if (business.getPhones() != null && business.getPhones().size() > 0) {
                addToContact(business.getPhones().get(0).getNumber(), business.getName());
            } else {
                Toast.makeText(getContext(), "Phone number is not available", Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ShareButtonListener implements View.OnClickListener {
        private Business business;

        public ShareButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            share(business);
        }
    }

    private class FavoritesButtonListener implements View.OnClickListener {
        private Business business;

        public FavoritesButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            addToFavorites(business);
        }
    }

    private class MapButtonListener implements View.OnClickListener {
        private Business business;

        public MapButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            showMap(business);
        }
    }

    private class BrowserButtonListener implements View.OnClickListener {
        private Business business;

        public BrowserButtonListener(Business business) {
            this.business = business;
        }

        @Override
        public void onClick(View v) {
            openBrowser(business.getUrl());
        }
    }

    /**
     * Each call pairs a button id with a localization key and passes them to
     * ViewUtils.localizeView, which sets that button's label.
     */
    private void localize(View v) {
        ViewUtils.localizeView(v, R.id.nearby_item_call_btn, "callButtonTitle");
        ViewUtils.localizeView(v, R.id.nearby_item_browse_btn, "browseButtonTitle");
        ViewUtils.localizeView(v, R.id.nearby_item_sms_btn, "QRCodeSMSAction");
        ViewUtils.localizeView(v, R.id.nearby_item_email_btn, "discussionFilterEmailHeader");
        ViewUtils.localizeView(v, R.id.nearby_item_contacts_btn, "addToContactsButtonTitle");
        ViewUtils.localizeView(v, R.id.nearby_item_favorites_btn, "addToFavoritesButtonTitle");
        ViewUtils.localizeView(v, R.id.nearby_item_share_btn, "postToTextButtonTitle");
        ViewUtils.localizeView(v, R.id.nearby_item_map_btn, "mapAndDirectionsButtonTitle");
    }

    @Override
    public void setValue(SBusinessValue value) {
        // The value is stored before branching, so the rating click and loadReviews can read it
        // even while the Google request is still pending.
        this.value = value;
        if (StringUtils.isNotBlank(this.value.getBusiness().getGoogleReference())) {
            // On this path renderView runs only from onSuccess, with the Business returned by the
            // lookup rather than the stored one.
            getRequestor().getBusinessDetailsFromGoogle(value.getBusiness(), new BaseAsyncHandler<Business>() {
                @Override
                public void onSuccess(Business response) {
                    renderView(response);
                }
            });
        } else {
            renderView(this.value.getBusiness());
        }
    }

    /**
     * Each call sets the visibility of the call, SMS, email, favorites and browse buttons
     * explicitly and replaces all listeners. A second render with another business therefore
     * rebinds every action to it.
     */
    private void renderView(Business business) {
        txtTitle.setText(business.getName());
        txtDesc.setText(business.getDescription());
        //TODO manage more than one address
        if (business.getAddresses() != null && !business.getAddresses().isEmpty()) {
            // Only the first address is shown, as text from its toString().
            txtAddress.setText(business.getAddresses().get(0).toString());
        }
        if (StringUtils.isNotBlank(business.getLogo())) {
            GlideApp.with(getContext()).load(business.getLogo()).into(img);
        } else {
            img.setVisibility(View.GONE);
        }
        // The call and SMS buttons share one rule: hidden when the phone list is null or empty.
        if (business.getPhones() == null || business.getPhones().size() == 0) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
            callButton.setOnClickListener(new CallButtonListener(business));
        }
        if (business.getPhones() == null || business.getPhones().size() == 0) {
            smsButton.setVisibility(View.GONE);
        } else {
            smsButton.setVisibility(View.VISIBLE);
            smsButton.setOnClickListener(new SMSButtonListener(business));
        }
        if (business.getEmails() == null || business.getEmails().size() == 0) {
            emailButton.setVisibility(View.GONE);
        } else {
            emailButton.setVisibility(View.VISIBLE);
            emailButton.setOnClickListener(new EmailButtonListener(business));
        }
        // The contacts, share and map buttons stay visible whatever the data; their helpers deal
        // with missing phones or addresses.
        addToContactsButton.setOnClickListener(new ContactButtonListener(business));
        shareButton.setOnClickListener(new ShareButtonListener(business));
        // The favorites button appears only when the app config has a favorites tab.
        if (!config.isHasFavoritesTab()) {
            favoritesButton.setVisibility(View.GONE);
        } else {
            favoritesButton.setVisibility(View.VISIBLE);
            favoritesButton.setOnClickListener(new FavoritesButtonListener(business));
        }
        mapButton.setOnClickListener(new MapButtonListener(business));
        if (StringUtils.isBlank(business.getUrl())) {
            btnBrowse.setVisibility(GONE);
        } else {
            btnBrowse.setVisibility(VISIBLE);
            btnBrowse.setOnClickListener(new BrowserButtonListener(business));
        }
        reviewsLayout.setOnClickListener(new RatingClickListener());
        // Each render starts a new background review load.
        loadReviews();
    }

    /**
     * doInBackground runs ReviewListView.loadReviews off the main thread for the stored business.
     * onPostExecute runs on the main thread and updates the rating bar and count. A null result
     * leaves both as they were.
     */
    private void loadReviews() {
        new AsyncTask<Void, Void, BusinessReviews>() {
            @Override
            protected BusinessReviews doInBackground(Void... params) {
                return ReviewListView.loadReviews(value.getBusiness());
            }

            @Override
            protected void onPostExecute(BusinessReviews reviews) {
                super.onPostExecute(reviews);
                if (reviews != null) {
                    // The average is cast to float for RatingBar.setRating; the total is shown as
                    // a plain number.
                    averageRatingBar.setRating((float) reviews.getAverageRating());
                    reviewCountTextView.setText(String.valueOf(reviews.getTotalReviews()));
                }
            }
        }.execute();
    }

    /**
     * Opens the review list: it wraps the business in a new SBusinessValue with control id
     * "review-list" and places that in a form value for "review-list-wrapper". The form manager
     * then pushes that form with the nearby review navigation action.
     */
    private class RatingClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Business business = value.getBusiness();
            SBusinessValue businessValue = new SBusinessValue();
            businessValue.setControlId("review-list");
            businessValue.setBusiness(business);
            SFormValue val = new SFormValue("review-list-wrapper");
            val.addControlValue(businessValue);
            SnappiiApplication.getFormManager().pushForm(val, NavigationAction.NEAR_BY_REVIEW_LIST_ENTER);
        }
    }

    /**
     * Builds a directions URI from the current location to the first address. For location
     * 40.0,-74.0 and address 40.1,-74.1, the query is saddr=40.0,-74.0&daddr=40.1,-74.1. Any
     * exception, such as a null or empty address list or no activity to handle the intent, ends in
     * the same toast.
     */
    private void showMap(Business business) {
        try {
            // The location is read from the application twice, here and on the next branch.
            if (SnappiiApplication.getInstance().getLocation() == null) {
                Toast.makeText(getContext(), "No current location point", Toast.LENGTH_LONG).show();
            } else {
                Location onLocation = SnappiiApplication.getInstance().getLocation();
                String sourceLatitude = onLocation.getLatitude() + "";
                String sourceLongitude = onLocation.getLongitude() + "";
                String source = sourceLatitude + "," + sourceLongitude;

                String latitude = business.getAddresses().get(0).getLatitude() + "";
                String longitude = business.getAddresses().get(0).getLongitude() + "";
                String destination = latitude + "," + longitude;

                Intent directionIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" + "saddr=" + source + "&daddr=" + destination));
                getContext().startActivity(directionIntent);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "No business location point", Toast.LENGTH_LONG).show();
        }
    }

    // Favorites are kept as "biz0".."bizN" JSON entries with a "bizcount" counter
    private void addToFavorites(Business business) {
        // Duplicates are found by exact JSON string comparison. If bizcount is 2, the loop checks
        // biz0 and biz1, and a new entry is stored as biz2 with the count raised to 3. A null json
        // throws on equals.
        String json = business.getJson();
        SharedPreferences sharedPreferences = PreferenceManager.getSharedPreferences("favorites");
        boolean exists = false;
        int favoritesCount = sharedPreferences.getInt("bizcount", 0);
        for (int i = 0; i < favoritesCount; i++) {
            String str = sharedPreferences.getString("biz" + i, "");
            if (json.equals(str)) {
                exists = true;
                break;
            }
        }
        if (exists) {
            Toast.makeText(getContext(), "item already added to favorites", Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("biz" + favoritesCount, json);
            editor.putInt("bizcount", favoritesCount + 1);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. A later call in the same session therefore already sees the new count.
            editor.apply();
            Toast.makeText(getContext(), Utils.getLocalString("addToFavoritesSuccess", "The item was added to favorites successfully."), Toast.LENGTH_LONG).show();
        }
    }

    private void share(Business business) {
        // Joins the fields with spaces. The address list contributes its toString() form, and a
        // null field appears as the text "null".
        String sendData = business.getName() + " " + business.getAddresses() + " " +
                business.getDescription() + " " + business.getUrl() + " " + business.getLogo();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sendData);
        sendIntent.setType("text/plain");
        // Checking resolveActivity first avoids ActivityNotFoundException. Without a handler, the
        // failure is logged and shown as a toast instead.
        if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } else {
            Timber.e("No applications to send a message found on device");
            Toast.makeText(getContext(), "No applications to send a message found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void call(String phone) {

        // ACTION_VIEW with a tel: URI opens a dialer with the number filled in; it does not place
        // the call itself.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));

        if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(sendIntent);
        } else {
            Timber.e("No applications to make a call found on device");
            Toast.makeText(getContext(), "No applications to make a call found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void sms(String phone) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The sms: URI opens a messaging app addressed to the number, with an empty message body.
        smsIntent.setData(Uri.parse("sms:" + phone));
        if (smsIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(smsIntent);
        } else {
            Timber.e("No applications to send a message found on device");
            Toast.makeText(getContext(), "No applications to send a message found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Only the recipient is filled in; no subject or body is added. The chooser lets the user
        // pick among apps that accept the intent.
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (emailIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } else {
            Timber.e("No applications to send a message found on device");
            Toast.makeText(getContext(), "No applications to send a message found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void addToContact(String phone, String name) {
        // Opens the contact insert screen with the name and phone filled in; the user confirms the
        // save there.
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        if (contactIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(contactIntent);
        } else {
            Timber.e("No applications to add a contact found on device");
            Toast.makeText(getContext(), "No applications to add a contact found on device", Toast.LENGTH_LONG).show();
        }
    }

    private void openBrowser(String uri) {
        // The URL is parsed as given. renderView attaches this action only when the URL is not
        // blank.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Timber.e("No browsers found on device");
            Toast.makeText(getContext(), "No browsers found on device", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean isVisible() {
        // Delegates to ViewUtils, paired with setVisible below, so visibility follows the shared
        // rule for all SViews.
        return ViewUtils.isVisible(this);
    }

    @Override
    public SBusinessValue getValue() {
        return value;
    }

    /**
     * Ignores the listener; this view reports no events to its host.
     */
    @Override
    public void setSViewListener(SViewListener listener) {

    }

    @Override
    public boolean isViewEnabled() {
        // Reflects only this ScrollView's own enabled flag; children keep their own state.
        return this.isEnabled();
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
    public String getControlId() {
        // Constant, whatever was passed to setControlId, and the same id createView uses to find
        // the control.
        return "nearby-item";
    }

    @Override
    public void setControlId(String controlId) {

    }

    @Override
    public SnappiiFrame getFrame() {
        // Holds the frame that createView copied from the control config.
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public NewSnappiiRequestor getRequestor() {
        // Used by setValue for the Google details lookup and may be null if setRequestor was never
        // called.
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

}
