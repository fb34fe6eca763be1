/*
 * Shows a community question and the list of its responses, fetched through a NewSnappiiRequestor.
 * setValue stores a copy of the value, shows the question text and starts loadResponses, which
 * covers the view with a progress overlay until the request succeeds or fails. On success each
 * response date is rewritten from the server's GMT text into a local datetime string before a new
 * adapter is built. The button opens AddResponseFragment for a logged-in user, and its callback
 * reloads the list; otherwise it shows a login alert. The requestor must be set before setValue or
 * a button click, which createView does right after construction.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.ui.adapters.ResponseArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddResponseFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {

    private ListView listView;
    private TextView question;
    private SResponseValue value;
    private Activity activity;
    private View overlay;
    private SnappiiFrame frame;
    private String controlId;
    private NewSnappiiRequestor requestor;

    public SQuestionView(Context context, final CommunityQuestionControl control) {
        super(context);
        // The context must be an Activity; the cast fails otherwise. The Activity supplies the
        // inflater and the fragment manager for the dialog.
        activity = (Activity) context;
        controlId = control.getControlId();
        frame = control.getFrame();

        activity.getLayoutInflater().inflate(R.layout.question_layout, this, true);
        listView = (ListView) findViewById(R.id.list);
        question = (TextView) findViewById(R.id.question);
        question.setTypeface(StylingUtils.getAppTypeFace());
        question.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());

        SystemButton btn = (SystemButton) findViewById(R.id.button_question);
        btn.setText(Utils.getLocalString("discResponseTitle", "Ask"));

        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
                // A user counts as logged in only when present and not the same object as
                // EMPTY_USER.
                if (user != null && user != UserLoginInfo.EMPTY_USER) {
                    AddResponseFragment dialog = new AddResponseFragment();
                    dialog.setRequestor(requestor);
                    // Reads the question id from the stored value, so setValue must have run
                    // before the button is pressed.
                    dialog.setQuestionId(value.getQuestionId());
                    dialog.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            // After a response is added, the whole list is fetched and rendered
                            // again.
                            loadResponses();
                        }
                    });
                    dialog.show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(
                                    Utils.getLocalString("okButton"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    alertDialog.create().show();
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added last with MATCH_PARENT in both directions so it
        // covers the whole layout above the earlier children; it starts hidden.
        overlay = inflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);
        this.addView(overlay, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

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
    public SResponseValue getValue() {
        return value;
    }

    @Override
    public void setValue(SResponseValue value) {
        // Keeps a clone tied to this view's control id, while the question text is read from the
        // argument.
        this.value = value.clone(controlId);
        question.setText(value.getTextValue());
        loadResponses();
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        //nothing
    }

    private void loadResponses() {
        // The overlay stays up until onSuccess, onError or the catch block below hides it.
        showOverlay();
        try {
            requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<CommunityResponse>>() {
                @Override
                public void onSuccess(List<CommunityResponse> result) {
                    // Items are changed in place, so the adapter receives the converted dates.
                    for (CommunityResponse item : result) {
                        // Server dates are read as US month/day/year with a 12-hour clock and
                        // AM/PM marker, in GMT, then formatted as a local datetime string.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        try {
                            Date localDate = simpleDateFormat.parse(item.getDate());
                            String convertedDate = DateTimeUtils.convertDateToLocalString(localDate, DataType.DATETIME);
                            item.setDate(convertedDate);
                        } catch (ParseException e) {
                            // An unparsable date is logged and left as the raw server text.
                            Timber.e(e.getMessage());
                        }
                    }

                    renderList(result);
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    // On failure the previous list stays on screen; only the overlay is hidden.
                    goneOverlay();
                }
            });
        } catch (Exception e){
            Timber.e(e);
            goneOverlay();
        }
    }


    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String id) {
        controlId = id;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected void renderList(List<CommunityResponse> value) {
        // For example, 3 responses show the toast "3 items loaded.".
        final CharSequence loaded = value.size() + " items loaded.";
        Toast.makeText(getContext(), loaded, Toast.LENGTH_LONG).show();

        // A new adapter replaces the old one on every load rather than updating it.
        ResponseArrayAdapter adapter = new ResponseArrayAdapter(getContext(), value);
        listView.setAdapter(adapter);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    private void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(GONE);
    }

    /**
     * Sets the requestor before any value is set, since setValue triggers a request right away.
     */
    public static SView createView(Context context, CommunityQuestionControl control, NewSnappiiRequestor requestor) {
        SQuestionView questionView = new SQuestionView(context, control);
        questionView.setRequestor(requestor);
        return questionView;
    }
}
