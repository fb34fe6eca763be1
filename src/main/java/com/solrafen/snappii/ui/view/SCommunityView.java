/*
 * Shows a paged list of community questions fetched through the requestor, with a progress overlay
 * covering the list while a request runs. The list is filled by loadQuestions and extended by the
 * scroll listener, and both go through loadMore, which shares the page, loading and totalQuestions
 * fields. createView must set the requestor before loadQuestions runs, because loadMore calls it
 * straight away. The Ask button opens AddQuestionFragment for a logged-in user and reloads the
 * whole list when that fragment calls back. Tapping a row pushes a form describing the chosen
 * question.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.ui.adapters.QuestionArrayAdapter;
import com.solrafen.snappii.ui.fragments.AddQuestionFragment;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SQuestionsValue;
import com.solrafen.snappii.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SCommunityView extends RelativeLayout implements AdapterView.OnItemClickListener, SView<SQuestionsValue> {

    /**
     * Replaced with a new instance on every full reload, so rows from an earlier load are dropped
     * instead of appended to.
     */
    private QuestionArrayAdapter adapter;
    private Activity activity;
    /**
     * Zero-based page index sent to getQuestions; reset by loadQuestions and advanced by the
     * scroll listener.
     */
    private int page = 0;
    private int pageSize = 10;
    private ListView listView;
    private View overlay;
    private SnappiiFrame frame;
    private String controlId;
    private SQuestionsValue value;
    /**
     * True while a request is in flight, so the many onScroll callbacks at the bottom of the list
     * start at most one page request.
     */
    private boolean loading = false;
    private NewSnappiiRequestor requestor;
    /**
     * Server-reported total, set only after the first page arrives; while it is 0, the adapter
     * count is never below it, so no paging happens.
     */
    private int totalQuestions = 0;
    /**
     * Set by createView from the app prefs and decides, together with an empty result, whether
     * renderList shows the explanation dialog.
     */
    private boolean isFirstTimeOpened = true;

    public SCommunityView(Context context, CommunityControl community) {
        super(context);
        this.activity = (Activity) context;
        this.controlId = community.getControlId();
        this.frame = community.getFrame();
        activity.getLayoutInflater().inflate(R.layout.community_layout, this, true);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for the next page only when the last row is visible, more questions exist
                // than are loaded, and no request is running. For example, first 4 plus 6 visible
                // reaches 10 of 10 rows, and 10 is below a total of 25, so page becomes 1.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && adapter != null && adapter.getCount() < totalQuestions && !loading) {
                    page++;
                    loadMore(new AsyncHandler<CommunityQuestionsResult>() {
                        @Override
                        public void onSuccess(CommunityQuestionsResult data) {
                            // Later pages are appended; only the first load goes through
                            // renderList and updates totalQuestions.
                            adapter.addQuestions(data.getQuestions());
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }
        });

        SystemButton button = (SystemButton) findViewById(R.id.button_question);
        button.setVisibility(community.getDisableAddDiscussions() ? GONE : VISIBLE);
        button.setText(Utils.getLocalString("askButton", "Ask"));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
                // Both null and the EMPTY_USER sentinel count as not logged in.
                if (userLoginInfo != null && userLoginInfo != UserLoginInfo.EMPTY_USER) {
                    AddQuestionFragment fragment = new AddQuestionFragment();
                    fragment.setRequestor(requestor);
                    // Called by the fragment after a question is added; the reload rebuilds the
                    // adapter from page 0 so the new entry appears.
                    fragment.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            loadQuestions();
                        }
                    });
                    fragment.show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Without a user, only a localized dialog is shown and no fragment is opened.
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader")).setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added as the last child filling the whole view, so it
        // draws over the list while visible. Being focusable in touch mode lets it take focus
        // while shown.
        overlay = layoutInflater.inflate(R.layout.progress_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(GONE);
        addView(overlay, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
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
    public SQuestionsValue getValue() {
        return value;
    }

    @Override
    public void setValue(SQuestionsValue value) {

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
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    protected void renderList(List<CommunityQuestion> questionList) {
        Toast.makeText(getContext(), questionList.size() + " items loaded.", Toast.LENGTH_LONG).show();
        // Explains the community feature when nothing was returned or when the first-time flag is
        // set. Empty config text falls back to localized defaults.
        if (questionList.isEmpty() || isFirstTimeOpened) {
            CommunityControl communityControl = (CommunityControl) SnappiiApplication.getConfig().getControlById(controlId);
            String message = communityControl.getExplainCommunityMessage();
            if (StringUtils.isEmpty(message)) {
                message = Utils.getLocalString("initialDiscussionExplanationMessage");
            }
            String title = communityControl.getExplainCommunityTitle();
            if (StringUtils.isEmpty(title)) {
                title = Utils.getLocalString("initialDiscussionExplanationTitle");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null);
            builder.show();
        }
        // Replaces the adapter contents with this first page.
        adapter.setQuestions(questionList);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public static SView createView(Context context, CommunityControl model, NewSnappiiRequestor requestor) {
        SCommunityView view = new SCommunityView(context, model);
        // The flag must be set before loadQuestions, because renderList reads it when the first
        // page arrives.
        view.isFirstTimeOpened = isFirstTimeOpenTab();
        view.setRequestor(requestor);
        view.loadQuestions();
        return view;

    }

    private static boolean isFirstTimeOpenTab() {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        // Gives false when no app module is available.
        return appModule != null && appModule.getAppPrefsProvider().getAppPrefs().isCommunityTabFirstOpened();
    }

    private void fixDateTime(List<CommunityQuestion> list) {
        // Server dates are read as US-locale month/day/year, 12-hour time in GMT, then rewritten
        // as local date-time strings in place.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (CommunityQuestion question : list) {
            try {
                Date date = format.parse(question.getDate());
                String converted = DateTimeUtils.convertDateToLocalString(date, DataType.DATETIME);
                question.setDate(converted);
            } catch (ParseException e) {
                // An unparseable date is logged and keeps its original text.
                Timber.e(e.getMessage());
            }
        }
    }

    private void loadMore(final AsyncHandler<CommunityQuestionsResult> afterLoad) {
        // The overlay and loading flag are set before the request, and every exit path below
        // clears both.
        showOverlay();
        try {
            loading = true;
            requestor.getQuestions(page, new BaseAsyncHandler<CommunityQuestionsResult>() {
                @Override
                public void onSuccess(CommunityQuestionsResult data) {
                    fixDateTime(data.getQuestions());
                    afterLoad.onSuccess(data);
                    // Cleared only after afterLoad has added the rows, so a scroll event in
                    // between still sees loading as true.
                    loading = false;
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    loading = false;
                    goneOverlay();
                }
            });
        } catch (Exception e) {
            Timber.e(e);
            goneOverlay();
            loading = false;
        }
    }

    private void loadQuestions() {
        adapter = new QuestionArrayAdapter(getContext());
        listView.setAdapter(adapter);
        // Starts again from the first page for a full reload.
        page = 0;
        loadMore(new AsyncHandler<CommunityQuestionsResult>() {
            @Override
            public void onSuccess(CommunityQuestionsResult data) {
                renderList(data.getQuestions());
                // The total is taken from the first-page result and gates further paging in
                // onScroll.
                totalQuestions = data.getTotal();
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    private void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row object from the list's adapter at the tapped position.
        CommunityQuestion communityQuestion = (CommunityQuestion) listView.getAdapter().getItem(position);
        SResponseValue responseValue = new SResponseValue();
        responseValue.setControlId("question-item");
        responseValue.setQuestionId(communityQuestion.getId());
        responseValue.setTextValue(communityQuestion.getText());

        // The question id and text go under the fixed control id "question-item", wrapped in a
        // form keyed by this view's control id, and the form manager opens it.
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(responseValue);

        SnappiiApplication.getFormManager().pushForm(formValue);
    }
}
