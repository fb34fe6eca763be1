package com.solrafen.snappii.ui.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.snappii.library.pdf.PdfOverlayBinder;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.asynctask.FormFillingPercent;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractItemsSetInput;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.ContainerControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfControl;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ActivityLifecycleListener;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasInputHistory;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.OAuthHelper;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.adapters.BaseFormPageAdapter;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.fragments.AppMenuProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.validation.FormValidator;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.BackButtonListener;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DSCalculatedFieldView;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.FormulasManagerBase;
import com.solrafen.snappii.ui.view.FullScreenProgressDialog;
import com.solrafen.snappii.ui.view.IViewPager;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.MultiplePageViewPager;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SCustomButtonView;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.SSelectContactView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.SinglePageViewPager;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.ui.view.pdf.FormMode;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormViewKt;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.utils.LazyViewsProcessor;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.utils.filter.QueryUtils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionButtonValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import rx.Observer;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

/**
 * Implements the listener interfaces of the formula managers, the page adapter, the child views,
 * the offline manager and the data source manager, so this single object is the callback target
 * for all of them. Most callbacks look up the child view by control id in
 * pagerAdapter.getAttachedViews() and update both that view and the matching entry in formValue.
 */
public class FormView extends FrameLayout implements ViewPager.OnPageChangeListener, DataSourceInvalidateListener,
        ActivityLifecycleListener, HasSerializableState, InvalidateListener, Refreshable,
        SViewListener, ViewLifecycleListener, BaseFormPageAdapter.Listener, UserInputListener, BackButtonListener,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnItemListValueRecalculatedListener, ControlValueFormulasManager.OnShowListRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener,
        OfflineModeManager.OfflineStateChangeListener, SButtonListener, SView<SFormValue>, WaitActivityResult,
        SBaseListView.SearchListener {

    /**
     * Told the submit-button flag and the title each time a page is selected (see onPageSelected);
     * the flag is false when the form shows its submit button on each page itself.
     */
    public interface OnChangeTitleListener {
        void onChangeTitle(boolean isSubmitButtonShown, String mainTitle);
    }

    /**
     * Called by formSubmit instead of submitting when registration is enforced for a purchased
     * subscription and the current user equals UserLoginInfo.EMPTY_USER.
     */
    public interface NeedLoginListener {
        void needLogin();
    }

    /**
     * Null until rebuildingContent runs and again after destroy; most methods dereference it
     * without a check, so they may only run between data load and destroy.
     */
    protected FormPageAdapter pagerAdapter;
    private IViewPager viewPager;
    private Control control;
    private SnappiiFrame frame;
    /**
     * The one value tree that views, formula managers, validation, submit and saving all read and
     * write; replaced only through setValue, and its child values are rebuilt in place by reset
     * and formClear.
     */
    private SFormValue formValue = null;
    private boolean showFormFillingPercent = false;
    private TextView fillingPercentView;
    /**
     * Set by onUserInput and restored from State; cleared by formClear, reset and
     * doAfterFormSubmit. prepareFormsToSave uses it to decide whether the user is asked to save
     * the form locally.
     */
    private boolean hasUserInput = false;
    /**
     * Returned by wantReceive to child views. Switched off while pages are created, while enabled
     * state is pushed into a view and during clear or reset, and switched on again afterwards;
     * filling percentage is only recalculated while it is true.
     */
    private boolean needRecalculate = false;
    /**
     * Work that needs the page views to exist. onPageCreated runs these in the order they were
     * queued and removes each one after it runs; they are queued by sendActivityResults,
     * loadState, performBehaviour, onResume and navigateToControl while pageCreated is false or
     * views are missing.
     */
    private List<Runnable> afterPageCreatedTasks = new ArrayList<>();
    private OnChangeTitleListener changeTitleListener = null;
    /**
     * Auto-fill data computed by loadData and kept so that reset can rebuild the same starting
     * values without loading them again.
     */
    private DatasourceItem datasourceItemForAutoFill = null;
    private List<SValue> formLevelAutoFillValues = null;

    /**
     * Compared against 1 and 2 when choosing how to save, submit and create empty values; restored
     * from State by loadState.
     */
    private int type;
    private RadioInputManager radioInputManager;
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private ControlValueFormulasManager formulasManager;
    /**
     * Page and scroll position restored by loadState; the page is applied when the multi-page
     * pager is created and the scroll when that page is created.
     */
    private int initPageNumber;
    private int initScrollY;
    /**
     * False from setValue until the first onPageCreated finishes; gates reset, getState,
     * saveAndBack and the immediate paths of sendActivityResults and onResume.
     */
    private boolean pageCreated;

    private String parentControlId;
    private FormBehaviourConfig behaviourConfig = new FormBehaviourConfig();

    private NeedLoginListener needLoginListener;
    private AppMenuProvider appMenuProvider;
    /**
     * Ids of calculated fields flagged to recalculate on submit; built by rebuildingContent, so
     * formSave and formSubmit must not run before data load has finished.
     */
    private List<String> recalculateOnSubmitControlIds;

    /**
     * When set by a parent form, invalidations are forwarded up to it instead of refreshing this
     * form's own views.
     */
    private InvalidateListener invalidateListener;
    private boolean isDestroyed = false;

    private String controlId = "";

    /**
     * Main-thread handler for deferred UI steps; setValue and destroy remove all its pending posts
     * so that work scheduled for an old value never runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between onSubmissionStarted and the end or error callback of the submitter; while set,
     * back presses are consumed, further submits return early and data source invalidations are
     * ignored.
     */
    private boolean formSubmissionInProgress;
    /**
     * Clones of the values captured by SaveInitialStateTask; reset(true) adds them back so the
     * form returns to that captured state rather than to empty values.
     */
    private List<SValue> initialValues;

    /**
     * Both constructors only add the hidden progress bar; no form content exists until initView
     * and setValue are called.
     */
    public FormView(Context context) {
        super(context);
        init();
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private SViewFactory sViewFactory;
    private SButtonActionFactory buttonListenerFactory = null;
    private Submitter submitter = null;
    private ContainerDataObservable dataObservable;
    private CompositeSubscription compositeSubscription;
    private ProgressBar progressBar = null;
    /**
     * Ids of controls refreshed only by a select button or a calculate button. They are skipped by
     * refreshViews and by automatic recalculation and are refreshed only through
     * refreshViews(List) or RefreshViewsTask.
     */
    private List<String> manualRefreshedControlIds = new ArrayList<>();
    private FormValueDatabaseInteractor formValueDatabaseInteractor;

    /**
     * Adds a centred indeterminate progress bar as a permanent child. cleanContent keeps
     * ProgressBar children, so the same bar is reused across setValue calls; loadData shows it and
     * onDataLoaded or a load error hide it.
     */
    private void init() {
        dataObservable = new ContainerDataObservable();
        compositeSubscription = new CompositeSubscription();
        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(progressBar, params);
    }

    /**
     * Must run before setValue, because loadData and saving read the control, its frame and the
     * database interactor set here. The control id is copied from the control, but setControlId
     * can overwrite it later.
     */
    public void initView(Control control, FormValueDatabaseInteractor formValueDatabaseInteractor) {
        this.control = control;
        controlId = control.getControlId();
        frame = control.getFrame();
        this.formValueDatabaseInteractor = formValueDatabaseInteractor;
        // configure button listener factory
        buttonListenerFactory = new SButtonActionFactory().setRequestor(NewSnappiiRequestor.getSharedInstance()).setParentView(this);
    }

    /**
     * For a container control, the wrapped control is the one whose inputs are read from the
     * database; otherwise the control itself is used.
     */
    public void loadFormDataFromDatabase(SFormValue formValue) {
        Control c = control.isControlContainer() ? control.getWrappedControl() : control;
        formValueDatabaseInteractor.loadFormInputsFromDatabase(c, formValue);
    }

    /**
     * Applies a default-value formula result only while the stored value is still a default: null
     * counts as default and is turned into true, while a value already set to false, for example
     * by a result from a child screen in onFormResult or by clearing, is kept.
     */
    @Override
    public void defaultValueRecalculated(String targetId, SValue value) {
        SValue formValueToUpdate = formValue.getValueByControlId(targetId);
        if (formValueToUpdate.isDefault() == null || formValueToUpdate.isDefault()) {
            formValueToUpdate.setDefault(true);
            valueRecalculated(targetId, value);
        }
    }

    /**
     * Writes a formula result first into the stored value and then into the attached view. The
     * stored value gets the empty flag and text; list values also get their selected items, and
     * location values get their map image path and address. A view is then refreshed or given a
     * value according to its kind. If the view path did not count as handled, the value is added
     * to formValue and reported back to the formulas manager, and observers of the container are
     * always notified.
     */
    @Override
    public void valueRecalculated(String targetId, SValue value) {
        Timber.d("value recalculated " + targetId + "   " + value);
        boolean wasUpdated = false;
        SValue formValueToUpdate = formValue.getValueByControlId(targetId);
        if (formValueToUpdate != null) {
            String textValue = value.getTextValue();
            boolean isEmpty = StringUtils.isEmpty(textValue);
            formValueToUpdate.setEmpty(isEmpty);
            // The control is fetched from the application config, not from this form, so the value
            // is only split into items when that control is a MultipleChoiceList; empty text
            // leaves the previous item set untouched.
            if (formValueToUpdate instanceof SListValue) {
                Control control = SnappiiApplication.getConfig().getControlById(targetId);

                if (!isEmpty) {
                    if (control instanceof MultipleChoiceList) {
                        MultipleChoiceList listControl = (MultipleChoiceList) control;

                        Set<String> data;

                        if (MultipleChoiceList.SelectionType.MULTIPLE.equals(listControl.getSelectionType())) {
                            // Multiple selection splits on commas, trims each part and drops empty
                            // parts while keeping order, so "a, b,,c" becomes the set a, b, c and
                            // a repeated item is kept once.
                            Iterable<String> strings = Splitter.on(',').trimResults().omitEmptyStrings().split(textValue);
                            data = Sets.newLinkedHashSet(strings);
                        } else {
                            // Single selection keeps the whole text as one item, commas included.
                            data = Sets.newLinkedHashSet();
                            data.add(textValue);
                        }

                        ((SListValue) formValueToUpdate).setData(data);
                    }
                }
            }

            // For locations the map image and the address text are derived from the latitude and
            // longitude already held by the value, not from the new text.
            if (formValueToUpdate instanceof SLocationValue) {
                SLocationValue locationValue = (SLocationValue) formValueToUpdate;
                locationValue.setTextValue(textValue);
                locationValue.setPath(LocationUtils.getMapImageUrlDefaultSize(locationValue.getLatitude(), locationValue.getLongitude()));
                locationValue.setDescription(LocationUtils.getAddressStringByLocation(locationValue.getLatitude(), locationValue.getLongitude()));
            } else {
                formValueToUpdate.setTextValue(textValue);
            }
        }

        // Before the adapter exists only the stored value has been updated; no view or observer is
        // notified.
        if (pagerAdapter == null) {
            return;
        }

        attachedViewsLoop:
        for (SView sView : pagerAdapter.getAttachedViews()) {
            if (sView.getControlId().equals(targetId)) {
                Control control = SnappiiApplication.getConfig().getControlById(targetId);

                // Branches are tested in order: refreshable views reload themselves, except data
                // source calculated fields and multi-choice lists, which are handled by the next
                // branches.
                if (sView instanceof Refreshable && !(sView instanceof DSCalculatedFieldView) && !(sView instanceof SMultiChoiceView)) {
                    forceRefreshView(sView);
                } else if (control instanceof DSCalculatedField && ((DSCalculatedField) control).getDsFieldType().equals("datasourceitem")) {
                    sView.setValue(value);
                } else if (sView instanceof SMultiChoiceView && (formValueToUpdate == null || formValueToUpdate.isDefault() == null || !formValueToUpdate.isDefault())) {
                    ((SMultiChoiceView) sView).filterChanged();
                } else {
                    sView.setValue(formValueToUpdate);
                }
                // With needRecalculate on, the view is left to report the change itself; with it
                // off, the value is pushed into formValue and the formulas manager below. The
                // labelled break stops after the first view with this id.
                wasUpdated = wantReceive();
                break attachedViewsLoop;
            }
        }

        // Also reached when no attached view has this id, so values on pages not yet created still
        // update the formulas.
        if (!wasUpdated && formValueToUpdate != null) {
            formValue.addControlValue(formValueToUpdate);
            formulasManager.onValueUpdated(formValueToUpdate);
        }
        // Observers are notified even when no stored value was found, in which case the argument
        // is null.
        dataObservable.notifyValueChanged(formValueToUpdate);
    }

    /**
     * Recomputes the where clause of every table selection control of type INVISIBLE, since such a
     * control has no view that would do it. The query is built with the formulas manager key, and
     * the clause is cleared to null while the control's server search filter is not ready for that
     * key. Called from updateValue before the views are processed.
     */
    private void updateInvisibleTableSelectionWhereClouse() {
        for (Control control : getAllControls()) {
            if (!(control instanceof TableSelectionControl)) {
                continue;
            }

            TableSelectionControl tableSelectionControl = (TableSelectionControl) control;
            if (tableSelectionControl.getControlType() != ControlType.INVISIBLE) {
                continue;
            }

            SValue fromValue = formValue.getValueByControlId(control.getControlId());
            if (fromValue == null) {
                continue;
            }

            String key = formulasManager.getKey();
            SelectDataQuery selectQuery = QueryUtils.createQueryForControl(tableSelectionControl, key);

            try {
                // The stored value of a table selection control is cast to STableSelectionValue; a
                // JSONException while formatting the clauses is logged and leaves that control's
                // clause as it was.
                STableSelectionValue tableSelectionValue = (STableSelectionValue) fromValue;
                if (tableSelectionControl.getServerSearchOptions().isFilterReady(key)) {
                    tableSelectionValue.setWhereClouse(selectQuery.formatWhereClauses().toString());
                } else {
                    tableSelectionValue.setWhereClouse(null);
                }
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Sets enabled state on the attached view and on the stored value, then notifies observers.
     * needRecalculate is off while the view changes, so whatever the view reports during
     * setViewEnabled is not taken as user input for recalculation.
     */
    @Override
    public void enableRecalculated(String targetId, boolean enable) {
        SValue value = formValue.getValueByControlId(targetId);

        boolean viewFound = false;

        if (value != null) {
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (targetId.equals(view.getControlId())) {
                    setNeedRecalculate(false);
                    viewFound = true;
                    view.setViewEnabled(enable);
                    setNeedRecalculate(true);
                    break;
                }
            }
            value.setEnabled(enable);
        }

        // Reached when there is no stored value, or when a stored value exists but no attached
        // view has the id; the view is then switched without touching needRecalculate or any
        // stored value.
        if (!viewFound) {
            for (SView view : pagerAdapter.getAttachedViews()) {
                if (targetId.equals(view.getControlId())) {
                    view.setViewEnabled(enable);
                    break;
                }
            }
        }

        dataObservable.notifyEnableChanged(targetId, enable);
    }

    private void setNeedRecalculate(boolean value) {
        needRecalculate = value;
    }

    /**
     * Applies a visibility formula result to the view, its observers and the stored value, then
     * lets the radio manager recompute the control's group when the control is a RadioInput, and
     * finally relayouts the current page because the space taken by controls has changed.
     */
    @Override
    public void showRecalculated(String id, boolean show) {
        List<SView> sViews = pagerAdapter.getAttachedViews();
        for (SView view : sViews) {
            if (id.equals(view.getControlId())) {
                view.setVisible(show);
                break;
            }
        }

        dataObservable.notifyVisibleChanged(id, show);

        SValue value = formValue.getValueByControlId(id);
        if (value != null) {
            value.setVisible(show);
        }

        Control viewControl = SnappiiApplication.getConfig().getControlById(id);
        if (viewControl instanceof RadioInput) {
            radioInputManager.showRecalculated(((RadioInput) viewControl).getGroupId(), sViews);
        }

        refreshFormLayout();
    }

    /**
     * Only a MultiTabView with this id reacts: the named tab is shown or hidden; for any other
     * view or a missing view nothing happens.
     */
    @Override
    public void showListRecalculated(String targetId, String tabId, boolean show) {
        SView sView = null;
        for (SView sv : pagerAdapter.getAttachedViews()) {
            if (targetId.equals(sv.getControlId())) {
                sView = sv;
                break;
            }
        }

        if (sView instanceof MultiTabView) {
            ((MultiTabView) sView).visibilityOfTabChanged(tabId, show);
        }
    }

    /**
     * Stores a formula result inside a file upload value: the formula field name is mapped to the
     * upload control's own field id and the result's text is saved under it. Skipped when the
     * stored value is missing or empty, and applied only while a matching SDataUploadInputView is
     * attached.
     */
    @Override
    public void itemListValueRecalculated(String targetId, String field, SValue value) {
        SValue formValueToUpdate = formValue.getValueByControlId(targetId);
        if (formValueToUpdate == null || formValueToUpdate.isEmpty()) {
            return;
        }

        for (SView sView : pagerAdapter.getAttachedViews()) {
            if (targetId.equals(sView.getControlId()) && sView instanceof SDataUploadInputView) {
                Control control = SnappiiApplication.getConfig().getControlById(targetId);
                String formulasFieldId = ((FileUploadInput) control).getFieldIdByFormulaField(field);
                SDataUploadValue dataUploadValue = (SDataUploadValue) formValueToUpdate;
                dataUploadValue.setFormulasFields(formulasFieldId, value.getTextValue());
            }
        }
    }

    /**
     * Relayouts only the current page; a missing page view returns early, and any exception from
     * the page is logged and swallowed so a layout problem does not abort the caller's update.
     */
    private void refreshFormLayout() {
        int currentPage = viewPager.getCurrentPage();
        try {
            FormLayout formLayout = viewPager.getPageView(currentPage);
            if (formLayout == null) {
                return;
            }
            formLayout.refreshFormLayout();
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * Results that arrive before the first page exists are wrapped in ActivityResultsTask and
     * applied by onPageCreated.
     */
    public void sendActivityResults(Collection<SBundle> activityResults) {
        if (pageCreated) {
            applyActivityResults(activityResults);
        } else {
            ActivityResultsTask task = new ActivityResultsTask(activityResults);
            afterPageCreatedTasks.add(task);
        }
    }

    /**
     * Refreshes every attached refreshable view except those in manualRefreshedControlIds; a no-op
     * before the adapter exists.
     */
    public void refreshViews() {
        if (pagerAdapter == null) {
            return;
        }

        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof Refreshable && !manualRefreshedControlIds.contains(view.getControlId())) {
                refreshView(view);
            }
        }
    }

    /**
     * Forces a refresh of the listed views, manual-refresh views included; used by
     * RefreshViewsTask. A null or empty list does nothing.
     */
    public void refreshViews(List<String> controlIds) {
        if (controlIds == null || controlIds.isEmpty()) {
            return;
        }

        for (SView view : pagerAdapter.getAttachedViews()) {
            if (controlIds.contains(view.getControlId())) {
                forceRefreshView(view);
            }
        }
    }

    /**
     * A nested form is reset without touching the activity, a data source calculated field is
     * refreshed directly, and anything else goes through refreshView.
     */
    private void forceRefreshView(SView sView) {
        if (sView instanceof FormView) {
            ((FormView) sView).reset(false);
        } else if (sView instanceof DSCalculatedFieldView) {
            ((DSCalculatedFieldView) sView).refresh();
        } else {
            refreshView(sView);
        }
    }

    /**
     * DSCalculatedFieldView is excluded here, so such views are refreshed only through
     * forceRefreshView; a view that cannot refresh is only logged.
     */
    private void refreshView(SView view) {
        if (view instanceof Refreshable && !(view instanceof DSCalculatedFieldView)) {
            ((Refreshable) view).refresh();
        } else {
            Timber.e("View with Id = " + view.getControlId() + "want to be Refreshable");
        }
    }

    /**
     * Runs the recalculate-on-submit formulas, then processes the views via updateValue, and only
     * then decides what saving means for this control. Table inputs are validated and return to
     * the caller on success, table selections return without validation, type 1 forms, advanced
     * controls and list inputs are submitted, and PDF form controls drop their locally saved draft
     * and return. Any other control does nothing.
     */
    public void formSave() {
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        Control control = getControl();
                        if (control instanceof AbstractTableInput) {
                            ValidationResult result = formValidate();
                            if (result.getStatus() == 0) {
                                saveInputHistory();
                                saveAndBack(true);
                            } else {
                                showValidationError(result);
                            }
                        } else if (TableSelectionControl.isTableSelectionControl(control)) {
                            saveAndBack(true);
                        } else if (getType() == 1 || getControl() instanceof AdvancedControl
                                || getControl() instanceof AbstractListInput) {
                            formSubmit();
                        } else if (PdfFormControl.isPdfFormControl(control)) {
                            resetSavedData();
                            saveAndBack(true);
                        }
                    }
                });
            }
        });
    }


    /**
     * Closes the form through the form manager, passing formValue and the save flag. Filters and
     * any user cards held by a payment control are cleared first. Before the first page exists the
     * form is popped at once without any save prompt; otherwise pending view data is processed and
     * the user may be asked to keep a local draft before the pop.
     */
    public void saveAndBack(boolean save) {
        keyboardHide();
        clearFilters();

        Control control = getControl();
        if (control instanceof PaymentControl) {
            PaymentControl paymentControl = (PaymentControl) control;
            paymentControl.clearUserCards();
        }

        Executor executor = () -> SnappiiApplication.getFormManager().popForm(formValue, save);

        if (!pageCreated) {
            executor.execute();
            return;
        }
        updateValue(() -> saveFormData(executor, true));
    }

    /**
     * While a submission runs the back press is consumed so the form cannot be left mid-submit;
     * otherwise views on the current page get the chance to handle it, for example to close an
     * open nested state.
     */
    @Override
    public boolean onBackButtonPressed() {
        boolean wasHandled = formSubmissionInProgress;

        if (!wasHandled) {
            wasHandled = dispatchBackEventToChildren();
        }

        return wasHandled;
    }

    /**
     * Offers the back press to the listeners on the current page in order and stops at the first
     * that returns true; false means the caller may leave the form.
     */
    private boolean dispatchBackEventToChildren() {
        if (pagerAdapter == null || viewPager == null) {
            return false;
        }

        boolean baseFormPageWasHandled = false;

        int currentPage = viewPager.getCurrentPage();
        List<SView> viewsOnPage = pagerAdapter.getViewsOnPage(currentPage);

        for (SView view : viewsOnPage) {
            if (view instanceof BackButtonListener) {
                BackButtonListener backButtonListener = (BackButtonListener) view;
                baseFormPageWasHandled = backButtonListener.onBackButtonPressed();
                if (baseFormPageWasHandled) {
                    break;
                }
            }
        }

        return baseFormPageWasHandled;
    }

    /**
     * Clears filter values held by server-filtered controls in the config; the views keep their
     * content until clearServerFilteredControls or a refresh.
     */
    private void clearFilters() {
        for (Control control : getAllControls()) {
            if (control instanceof ServerFilteredControl) {
                ServerFilteredControl serverFilter = (ServerFilteredControl) control;
                serverFilter.clearFilterValues();
            }
        }
    }

    /**
     * Clears the attached views of server-filtered controls; controls with no attached view are
     * skipped.
     */
    private void clearServerFilteredControls() {
        FluentIterable<Control> allControls = FluentIterable.from(getAllControls());
        FluentIterable<ServerFilteredControl> serverFiltered = allControls.filter(ServerFilteredControl.class);

        for (ServerFilteredControl control : serverFiltered) {
            SView sView = findViewByControlId(((Control) control).getControlId());
            if (sView != null && sView instanceof SCanBeCleared) {
                ((SCanBeCleared) sView).clear();
            }
        }
    }

    /**
     * With nothing to save the executor runs at once. With showDialog the user chooses in
     * showSaveDialog, otherwise every form is stored silently and then the executor runs.
     */
    public void saveFormData(final Executor executor, boolean showDialog) {
        List<FormView> formsToSave = prepareFormsToSave();
        if (formsToSave.isEmpty()) {
            executor.execute();
        } else if (showDialog) {
            showSaveDialog(executor, formsToSave);
        } else {
            saveAllFormDataToLocalDatabase(formsToSave);
            executor.execute();
        }
    }

    /**
     * Collects the forms whose input should be kept as local drafts: this form when it has user
     * input and its unwrapped control is a UniversalForm, but for type 2 only when that control is
     * a PdfFormControl. Nested FormViews with user input are added when their UniversalForm has at
     * least one action. This form, when included, is put first.
     */
    private List<FormView> prepareFormsToSave() {
        Control control = this.control.isControlContainer() ? this.control.getWrappedControl() : this.control;

        boolean shouldSaveForm = hasUserInput() && control instanceof UniversalForm;
        if (getType() == 2 && !(control instanceof PdfFormControl)) {
            shouldSaveForm = false;
        }

        List<FormView> formsToSave = new ArrayList<>();
        for (SView child : pagerAdapter.getAttachedViews()) {
            // Each attached PdfViewer's value is copied into formValue so the stored draft
            // contains the PDF data; the flag is OR-ed with this form's own user input, not the
            // viewer's.
            if (child instanceof PdfViewer) {
                PdfViewer viewer = (PdfViewer) child;
                SPdfFormValue value = viewer.getValue();
                shouldSaveForm |= hasUserInput();
                formValue.addControlValue(value);
            }
            if (child instanceof FormView) {
                FormView formViewToSave = (FormView) child;
                if (formViewToSave.hasUserInput()) {
                    String formViewControlId = child.getControlId();
                    Control formViewControl = SnappiiApplication.getConfig().getControlById(formViewControlId);
                    if (formViewControl instanceof UniversalForm && !((UniversalForm) formViewControl).getActions().isEmpty()) {
                        formsToSave.add(formViewToSave);
                    }
                }
            }
        }
        if (shouldSaveForm) {
            formsToSave.add(0, this);
        }

        return formsToSave;
    }

    /**
     * No proceeds without saving, Yes stores every form and then proceeds, and Cancel only
     * dismisses, so the executor never runs and the user stays on the form. The dialog cannot be
     * dismissed by touching outside it or by back.
     */
    private void showSaveDialog(final Executor executor, final List<FormView> formsToSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("saveDataInForm", "Do you want to save data in form fields?"))
                .setCancelable(false)
                .setNegativeButton(
                        Utils.getLocalString("noButton", "No"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                executor.execute();
                            }
                        })
                .setPositiveButton(
                        Utils.getLocalString("yesButton", "Yes"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                saveAllFormDataToLocalDatabase(formsToSave);
                                executor.execute();
                            }
                        })
                .setNeutralButton(
                        Utils.getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each form stores its own formValue through its own database interactor.
     */
    private void saveAllFormDataToLocalDatabase(List<FormView> formsToSave) {
        for (FormView formView : formsToSave) {
            formView.storeFormDataToDatabase();
        }
    }

    private boolean hasUserInput() {
        return hasUserInput;
    }

    /**
     * Removes the locally saved draft for this form's value, used after a successful submit and
     * when a PDF form is saved.
     */
    public void resetSavedData() {
        formValueDatabaseInteractor.resetSavedData(formValue);
    }

    public void storeFormDataToDatabase() {
        formValueDatabaseInteractor.storeFormDataToDatabase(formValue);
    }

    public Control getControl() {
        return control;
    }

    /**
     * Uses the actions SubmitUtils derives from the control; the list form of formSubmit can be
     * given other actions.
     */
    public void formSubmit() {
        List<FormAction> formActions = SubmitUtils.getFormAction(getControl());
        formSubmit(formActions);
    }

    /**
     * Submission runs as a chain: hide the keyboard, run recalculate-on-submit formulas, process
     * views with updateValue, then perform the checks. A second call while one submission is in
     * progress stops after the recalculation step. Failed validation shows the error and jumps to
     * the field, an offline login or sign-up shows a no-connection dialog, and a control tied to
     * an OAuth data source is verified online first.
     */
    public void formSubmit(final List<FormAction> formActions) {
        keyboardHide();
        recalculateOnSubmit(new Runnable() {
            @Override
            public void run() {
                Timber.d("Recalculate on submit finished");
                updateValue(new Runnable() {
                    @Override
                    public void run() {
                        if (formSubmissionInProgress) {
                            return;
                        }

                        PurchaseConfig purchases = SnappiiApplication.getConfig().getPurchaseConfig();
                        // Registration is required only for a non-login control when the purchase
                        // config enforces registration, a subscription is purchased and the
                        // current user equals EMPTY_USER; a missing listener makes the submit
                        // silently do nothing.
                        if (!(getControl() instanceof LoginControl)
                                && purchases != null && purchases.isEnforceRegistration()
                                && PurchaseHelper.isSubscriptionPurchased()
                                && SnappiiApplication.getInstance().getUserInfo().equals(UserLoginInfo.EMPTY_USER)) {

                            if (needLoginListener != null) {
                                needLoginListener.needLogin();
                            }
                            return;
                        }
                        final ValidationResult validationResult = formValidate();
                        if (validationResult.getStatus() != 0) {
                            showValidationError(validationResult);
                        } else if (isLoginOrSignUpAction(getControl())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(Utils.getLocalString("noInternetConnection", "No Internet connection"))
                                    .setCancelable(false)
                                    .setPositiveButton(Utils.getLocalString("okButton"),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            Integer datasourceId = OAuthHelper.getOAuthDatasourceId(control);
                            // Without a connection the OAuth check is skipped and the submit
                            // starts directly.
                            if (datasourceId != null && Utils.isConnected()) {
                                final FullScreenProgressDialog progressDialog = FullScreenProgressDialog.show((Activity) getContext());
                                NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
                                requestor.verifyOAuth(datasourceId, new AsyncHandler<String>() {
                                    @Override
                                    public void onSuccess(String response) {
                                        progressDialog.dismiss();
                                        // Only the exact response "True" counts as a verified
                                        // token; any other text starts the OAuth flow, which calls
                                        // startSubmit again when it succeeds.
                                        if (response.equals("True")) {
                                            startSubmit(formActions);
                                        } else {
                                            startOAuth(datasourceId, formActions);
                                        }
                                    }

                                    @Override
                                    public void onError(Exception exception) {
                                        progressDialog.dismiss();
                                        showTooltip(Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"));
                                    }
                                });

                            } else {
                                startSubmit(formActions);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs afterRecalculate from the formulas manager's calculationFinished callback when there
     * are controls to recalculate, otherwise at once on the calling thread; a null Runnable is
     * allowed in both cases.
     */
    private void recalculateOnSubmit(final Runnable afterRecalculate) {
        if (!recalculateOnSubmitControlIds.isEmpty()) {
            Timber.v("Recalculate on submit started");
            formulasManager.recalculateControls(recalculateOnSubmitControlIds, new FormulasManagerBase.CalculationListener() {
                @Override
                public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue newValue) {
                    if (afterRecalculate != null) {
                        afterRecalculate.run();
                    }
                }
            });
        } else {
            Timber.v("Recalculate on submit not started. Nothing to recalculate");
            if (afterRecalculate != null) {
                afterRecalculate.run();
            }
        }
    }

    /**
     * Subscription checks come first and only post a bus message instead of submitting. Then the
     * Submitter is built for the UniversalForm behind the control; a control that is neither a
     * UniversalForm nor a PDF form control returns without submitting.
     */
    private void startSubmit(final List<FormAction> formActions) {
        if (needSnappiiSubscription(control)) {
            showSubscriptionDialog(true);
            return;
        }

        if (needIAPSubscription(control)) {
            showSubscriptionDialog(false);
            return;
        }

        final UniversalForm universalForm = getUniversalForm();

        if (universalForm == null) return;

        Submitter.SubmissionListener listener = new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {
                // Posting ShowProgressBar with the form's message only when the form is set to
                // show messages; otherwise the default message is used.
                formSubmissionInProgress = true;
                BusMessages.ShowProgressBar message;
                if (universalForm.isShowMessages()) {
                    String text = getProgressMessage(universalForm);
                    message = new BusMessages.ShowProgressBar(text);
                } else {
                    message = new BusMessages.ShowProgressBar();
                }
                EventBus.getDefault().post(message);
            }

            @Override
            public void onSubmissionFinished() {
                formSubmissionInProgress = false;
                BusMessages.HideProgressBar message = new BusMessages.HideProgressBar();
                // The hide message is posted sticky, so a subscriber that registers after the
                // submission ends still receives it.
                EventBus.getDefault().postSticky(message);
                // After-submit actions touch views and the pager, so they are skipped once this
                // view has been destroyed.
                if (!isDestroyed()) {
                    doAfterFormSubmit();
                }
            }

            // On error only the progress is hidden and the flag cleared; values, saved draft and
            // the current page stay as they were so the user can retry.
            @Override
            public void onSubmissionError(Throwable error) {
                Timber.e(error);
                formSubmissionInProgress = false;
                BusMessages.HideProgressBar message = new BusMessages.HideProgressBar();
                EventBus.getDefault().postSticky(message);
            }
        };

        submitter = new Submitter(getContext(), universalForm, formValue, formActions);
        submitter.setSubmissionListener(listener);
        submitter.submit();
    }

    /**
     * Returns the control itself when it is a UniversalForm, or the PDF control of a PDF form
     * control, and null for any other control.
     */
    private UniversalForm getUniversalForm() {
        if (control instanceof UniversalForm) {
            return (UniversalForm) control;
        } else if (PdfFormControl.isPdfFormControl(control)) {
            return PdfFormControl.getPdfControl(control);
        }
        return null;
    }

    /**
     * A blank submit-started message, for example only spaces, falls back to the localized
     * waitForSubmit text.
     */
    String getProgressMessage(final UniversalForm universalForm) {
        String text = universalForm.getSubmitStartedMessage();
        if (!StringUtils.isNotBlank(text)) {
            text = Utils.getLocalString("waitForSubmit");
        }
        return text;
    }

    /**
     * Login controls are always exempt; otherwise a missing app module or an expired trial both
     * require a subscription.
     */
    private boolean needSnappiiSubscription(Control control) {
        if (control instanceof LoginControl) {
            return false;
        }

        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        return appModule == null || appModule.isTrialAndExpired();
    }

    /**
     * An in-app subscription is required only when in-app purchases are enabled, none is purchased
     * and hasFreeSubmits finds no free submission left.
     */
    private boolean needIAPSubscription(Control control) {
        if (control instanceof LoginControl) {
            return false;
        }

        return PurchaseHelper.isEnabledIap()
                && !PurchaseHelper.isSubscriptionPurchased()
                && !hasFreeSubmits(control);
    }

    /**
     * Decides whether a submission may go through for free, and consumes one when it does. No
     * limit means always free; anonymous users, an expired trial or a missing app module get none.
     * Otherwise the per-control count in app preferences is compared with the limit and increased
     * on success: with a limit of 3 the stored counts 0, 1 and 2 pass and become 1, 2 and 3, and
     * the fourth attempt at count 3 is refused. Non-UniversalForm controls always pass.
     */
    private boolean hasFreeSubmits(Control control) {
        if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            Integer freeSubmissionsLimit = universalForm.getFreeSubmissionsLimit();
            if (freeSubmissionsLimit == null) { // no limit, does not depend on user state or time
                return true;
            } else { // limit present, analyse user state and time (do not allow free submits for trial mode also!)
                if (SnappiiApplication.getInstance().getUserInfo().isAnonymous()
                        || PurchaseHelper.isTrialEnabledAndExpired()) {
                    return false;
                } else {
                    String controlId = universalForm.getControlId();
                    SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                    if (appModule == null) {
                        return false;
                    }
                    final AppPrefs appPrefs = appModule.getAppPrefsProvider().getAppPrefs();
                    int submissionCount = appPrefs.getFormSubmissionCount(controlId);

                    if (submissionCount >= freeSubmissionsLimit) {
                        return false;
                    } else {
                        appPrefs.setFormSubmissionCount(controlId, submissionCount + 1);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Nothing is shown here; the bus message asks another component to show the subscription
     * screen, and the in-app variant carries this form's control id.
     */
    private void showSubscriptionDialog(boolean snappiiDailog) {
        Object message = snappiiDailog
                ? new BusMessages.NeedSnappiiSubscription()
                : new BusMessages.NeedIapSubscription(getControlId());
        EventBus.getDefault().post(message);
    }

    /**
     * Starts the OAuth flow for the data source; success resumes the submission with the same
     * actions, and failure only shows the exception message.
     */
    private void startOAuth(final int datasourceId, final List<FormAction> formActions) {
        OAuthHelper.startOAuth(NewSnappiiRequestor.getSharedInstance(), datasourceId, null, getContext(), new AsyncHandler<String>() {
            @Override
            public void onSuccess(String response) {
                startSubmit(formActions);
            }

            @Override
            public void onError(Exception exception) {
                showTooltip(exception.getMessage());
            }
        });
    }

    /**
     * Empties the form without rebuilding it. Radio inputs and form inputs on the adapter's pages
     * get new empty, non-default values, filters and filtered views are cleared, and rows of table
     * selection values stored as STableInputValue are removed. Views then get their new values and
     * nested forms are cleared recursively. Recalculation is off throughout and is switched on
     * again after recalculateAll.
     */
    public void formClear(boolean isResetActivity) {
        setNeedRecalculate(false);
        Timber.d("Clear form");
        keyboardHide();
        List<SView> sViews = pagerAdapter.getAttachedViews();
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        // Radio inputs and form inputs are collected into one list so createEmptyValues replaces
        // both in a single pass.
        List<Control> controls = radioInputManager.getAllRadioInputs(pages);
        controls.addAll(getAllFormInputs());
        createEmptyValues(controls);
        clearFilters();
        clearServerFilteredControls();

        int pagerAdapterCount = pagerAdapter.getCount();
        for (int index = 0; index < pagerAdapterCount; index++) {
            SnappiiPage formPage = pagerAdapter.getPage(index);
            for (Control control : formPage.getControls()) {

                if (TableSelectionControl.isTableSelectionControl(control)) {
                    SValue iterationSValue = formValue.getValueByControlId(control.getControlId());

                    if (iterationSValue instanceof STableInputValue) {
                        STableInputValue tableInputValue = (STableInputValue) iterationSValue;
                        tableInputValue.clear();
                    }
                }
            }
        }

        for (SView sView : sViews) {
            // PDF viewers clear themselves and are not given a value from formValue.
            if (sView instanceof PdfViewer) {
                PdfViewer pdfViewer = (PdfViewer) sView;
                pdfViewer.clear(isResetActivity);
            } else {
                String controlId = sView.getControlId();
                SValue value = formValue.getValueByControlId(controlId);
                if (value != null) {
                    // A value stays enabled only when its view is both enabled and visible at the
                    // time of clearing.
                    value.setEnabled(sView.isViewEnabled() && sView.isVisible());
                    value.setParentValue(formValue);
                    sView.setValue(value);
                }
                // A nested form clears itself, which also clears its own nested forms; other
                // refreshable views are refreshed unless they are manually refreshed.
                if (sView instanceof Refreshable) {
                    if (sView instanceof FormView) {
                        ((FormView) sView).formClear(isResetActivity);
                    } else if (!manualRefreshedControlIds.contains(sView.getControlId())) {
                        refreshView(sView);
                    }
                }
            }
        }

        // Registers this object again for all six formula callbacks before recalculateAll, so
        // formula results after the clear reach the form.
        formulasManager.setListeners(this, this, this, this, this, this);
        formulasManager.recalculateAll();
        setNeedRecalculate(true);

        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        hasUserInput = false;
    }

    /**
     * Recalculation is off while the adapter builds a page and its views take their first values;
     * onPageCreated switches it on again.
     */
    @Override
    public void onPageCreationStarted(BaseFormPageAdapter adapter, int position) {
        setNeedRecalculate(false);
    }

    /**
     * Binds each view of the newly created page. It sets visibility, enabled state and value from
     * formValue, attaches the PDF overlay, click, search, input and history listeners, and
     * registers container observers. It then refreshes the views, runs every queued task and
     * recalculates this page's automatic controls plus value formulas of the remaining controls.
     * Nested forms get invalidation forwarding and run their configured behaviour, share buttons
     * are checked, and only then is pageCreated set.
     */
    @Override
    public void onPageCreated(final BaseFormPageAdapter adapter, final int position, final FormLayout formLayout) {
        Timber.d("onPageCreated");

        keyboardHide();

        // The saved scroll applies only to the page that was current when state was saved, and is
        // posted so the page has laid out its children before it scrolls.
        if (initPageNumber == position && initScrollY > 0) {
            handler.post(() -> formLayout.jumpFormToY(initScrollY));
        }

        final boolean pdfView = control instanceof PdfForm;

        final List<SView> sViews = adapter.getViewsOnPage(position);
        for (SView sView : sViews) {
            String controlId = sView.getControlId();

            Control control = this.control.getControlByControlId(controlId);
            SValue value = formValue.getValueByControlId(controlId);

            // A view with no stored value still gets setValue(null), but keeps its own visibility
            // and enabled state.
            if (value != null) {
                sView.setVisible(value.isVisible());
                sView.setViewEnabled(value.isEnabled());
                value.setParentValue(formValue);
            }

            sView.setValue(value);

            // Only when the form is a PdfForm and the control has a PDF frame is the view bound to
            // an overlay on the page's PDF view, and the overlay is synced at once.
            if (pdfView && (control instanceof PdfControl)) {
                PdfControl pdfControl = (PdfControl) control;
                if (pdfControl.getPdfFrame() != null) {
                    SnappiiPdfFormView pdfFormView = formLayout.getPdfView();
                    PdfOverlayBinder binder = pdfFormView.bind(sView, pdfControl);
                    binder.syncOverlay();
                }
            }

            if (sView instanceof SClickable) {
                ((SClickable) sView).setSButtonClickListener(this);
            }

            // History is enabled on the view only for form inputs; the stored history is loaded
            // only when the input asks for it to be saved.
            if (sView instanceof HasInputHistory && control instanceof FormInput) {
                HasInputHistory hasInputHistory = (HasInputHistory) sView;
                FormInput formInput = (FormInput) control;
                hasInputHistory.setHistoryEnabled(formInput.isSaveInputHistory());
                if (formInput.isSaveInputHistory()) {
                    InputHistoryManager.setInputHistory(controlId, hasInputHistory);
                }
            }

            sView.setSViewListener(this);

            if (sView instanceof SSearchable) {
                ((SSearchable) sView).setSearchListener(this);
            }

            // Nested UniversalForm views share this form's behaviour config object, so they follow
            // the same load, submit and result behaviour.
            if (sView instanceof FormView) {
                FormView formView = (FormView) sView;
                if (formView.getControl() instanceof UniversalForm) {
                    formView.setBehaviourConfig(getBehaviourConfig());
                }
            }

            if (sView instanceof SCanBeChanged) {
                ((SCanBeChanged) sView).setUserInputListener(this);
            }


            if (sView instanceof ContainerDataObserver) {
                dataObservable.registerObserver((ContainerDataObserver) sView);
            }

        }

        refreshViews();
        radioInputManager.updateGroupsValue();

        Timber.d("requestLayout before afterPageCreatedTasks ");
        refreshFormLayout();

        // Tasks run after views are bound and before recalculation, so queued state, results or
        // navigation see the views of this page; each task is removed once it has run.
        for (Iterator<Runnable> iterator = afterPageCreatedTasks.iterator(); iterator.hasNext(); ) {
            Runnable runnable = iterator.next();
            runnable.run();
            iterator.remove();
        }

        // This page's controls are recalculated only when marked automatic, while controls
        // elsewhere, except manually refreshed ones, get a value recalculation, so values on pages
        // not yet created stay current.
        if (!adapter.isEmpty()) {
            final SnappiiPage notApply = adapter.getPage(position);
            formulasManager.recalculateControlIfAuto(notApply.getControls());
            Collection<Control> notApplyControls = Collections2.filter(getAllControls(), new Predicate<Control>() {
                @Override
                public boolean apply(Control input) {
                    return !notApply.getControls().contains(input)
                            && !manualRefreshedControlIds.contains(input.getControlId());
                }
            });

            formulasManager.recalculateControls(notApplyControls, FormulasManagerBase.CalculationGoal.VALUE);
        }

        // Nested lists and forms forward invalidations to this form. performBehaviour on a nested
        // form only queues tasks, which run when that form's own page is created.
        for (SView sView : sViews) {
            if (sView instanceof SAdvancedListView) {
                SAdvancedListView listView = (SAdvancedListView) sView;
                listView.setInvalidateListener(this);
            } else if (sView instanceof FormView) {
                FormView formView = (FormView) sView;
                formView.setInvalidateListener(this);
                formView.performBehaviour();
            }
        }

        checkAndDisableSharingButtons(sViews);

        // Set last, so views and tasks above see pageCreated as false while recalculation is still
        // off.
        pageCreated = true;
        setNeedRecalculate(true);
        recalculateFilledPercentage();
    }

    /**
     * Clones every current value under its own control id; reset(true) puts these clones back.
     */
    private void saveInitialState() {
        initialValues = new ArrayList<>();
        for (SValue value : formValue.getValues()) {
            initialValues.add(value.clone(value.getControlId()));
        }
    }

    /**
     * Handles a value reported by a child view. For radio inputs the radio manager returns the
     * value to store for the group, or null. The stored value is then replaced, formulas are told,
     * share buttons are rechecked, lists depending on a changed list are updated and the filling
     * percentage is recalculated. Focus is put back on the view that had it, and the PDF overlay
     * of the control is redrawn.
     */
    @Override
    public void onValueChanged(SValue value) {
        Timber.d("logging onValueChanged()");
        SValue updatedValue = value;
        if (value instanceof SRadioInputValue) {
            updatedValue = radioInputManager.onValueUpdated((SRadioInputValue) value, pagerAdapter.getAttachedViews());
        }

        if (updatedValue == null && !wantReceive()) {
            formulasManager.onValueUpdated(updatedValue);
        }

        // The focused view is captured before any update, because the updates below can move focus
        // to another child; it is asked for focus again at the end.
        View viewWithFocus = findFocus();
        if (updatedValue == null) {
            return;
        }

        List<SView> sViews = pagerAdapter.getAttachedViews();
        formValue.addControlValue(updatedValue);
        formulasManager.onValueUpdated(updatedValue);
        checkAndDisableSharingButtons(sViews);

        String controlId = value.getControlId();
        // Any SListValue is treated as coming from a MultipleChoiceList in the config, and lists
        // that name it as their parent get their selection updated.
        if (value instanceof SListValue) {
            Control control = SnappiiApplication.getConfig().getControlById(controlId);
            updateChildMultichoice((MultipleChoiceList) control);
        }

        recalculateFilledPercentage();

        if (viewWithFocus != null) {
            viewWithFocus.requestFocus();
        }

        // Uses the original value's control id, even when the radio manager returned a different
        // value.
        syncPdfOverlay(controlId);
    }

    /**
     * Redraws only the first page whose PDF view has a binder for the control, then stops; pages
     * without a PDF view are skipped.
     */
    private void syncPdfOverlay(String controlId) {
        int pages = pagerAdapter.getCount();
        for (int i = 0; i < pages; i++) {
            SnappiiPdfFormView view = pagerAdapter.getPdfView(i);
            if (view == null) {
                continue;
            }
            PdfOverlayBinder binder = view.getBinder(controlId);
            if (binder == null) {
                continue;
            }
            binder.syncOverlay();
            view.redraw();
            return;
        }
    }

    /**
     * Syncs every overlay bound to the page's controls and redraws the PDF view once at the end; a
     * page without a PDF view does nothing.
     */
    private void syncPdfOverlaysOnPage(int page) {
        SnappiiPdfFormView view = pagerAdapter.getPdfView(page);
        if (view == null) {
            return;
        }
        SnappiiPage formPage = pagerAdapter.getPage(page);
        if (formPage != null) {
            List<Control> controls = formPage.getControls();
            for (Control control : controls) {
                PdfOverlayBinder binder = view.getBinder(control.getControlId());
                if (binder != null) {
                    binder.syncOverlay();
                }
            }
        }
        view.redraw();
    }

    private void syncPdfOverlays() {
        int pages = pagerAdapter.getCount();
        for (int i = 0; i < pages; i++) {
            syncPdfOverlaysOnPage(i);
        }
    }

    /**
     * Share buttons that may share the form's own data are enabled only while at least one
     * sharing-enabled control on the adapter's pages has a non-empty value; buttons limited to
     * predefined content are left as they are.
     */
    private void checkAndDisableSharingButtons(List<SView> sViews) {
        List<Control> allControls = getAllVisibleControls();
        for (Control control : allControls) {
            if (!(control instanceof ShareButton)) {
                continue;
            }

            ShareButton shareButton = (ShareButton) control;
            if (shareButton.isSharePredefinedOnly()) {
                continue;
            }

            for (SView sView : sViews) {
                if (sView.getControlId().equals(control.getControlId()) && sView instanceof SCustomButtonView) {
                    ((SCustomButtonView) sView).setEnabled(!isShareFormEmpty());
                }
            }
        }
    }

    /**
     * Callers place their next step in the Runnable, which is handed to LazyViewsProcessor
     * together with the attached views and formValue; the where clauses of invisible table
     * selections are updated before that.
     */
    public void updateValue(Runnable afterAllViewsCancel) {
        updateInvisibleTableSelectionWhereClouse();
        LazyViewsProcessor.process(pagerAdapter.getAttachedViews(), formValue, afterAllViewsCancel);
    }

    /**
     * Uses the pages of the control itself, not the adapter, so controls on every page are
     * included whether or not their view exists.
     */
    private List<Control> getAllControls() {
        Control control = getControl();
        List<SnappiiPage> pages = control.getPages();
        return getAllControls(pages);
    }

    /**
     * Depth-first flatten: a container is listed before the controls on its own pages, so a form
     * page with a container C holding A and B gives C, A, B.
     */
    private List<Control> getAllControls(List<SnappiiPage> pages) {
        List<Control> controlList = new ArrayList<>();
        for (SnappiiPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof ContainerControl) {
                    controlList.add(control);
                    List<SnappiiPage> subPageList = control.getPages();
                    List<Control> subList = getAllControls(subPageList);
                    controlList.addAll(subList);
                } else {
                    controlList.add(control);
                }
            }
        }

        return controlList;
    }

    /**
     * Builds an id-to-control map over all pages and nested containers; children are put before
     * their container, and a later control with the same id replaces an earlier one.
     */
    private Map<String, Control> getControlsOnAllPages(List<SnappiiPage> pages) {
        Map<String, Control> controlMap = new HashMap<>();
        for (SnappiiPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof ContainerControl) {
                    final Map<String, Control> subControls = getControlsOnAllPages(control.getPages());
                    controlMap.putAll(subControls);
                }

                controlMap.put(control.getControlId(), control);
            }
        }

        return controlMap;
    }

    /**
     * Same flattening as getAllControls, but over the pages the adapter holds.
     */
    private List<Control> getAllVisibleControls() {
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        return getAllControls(pages);
    }

    /**
     * True until some sharing-enabled control on the adapter's pages has a stored value that is
     * not empty.
     */
    private boolean isShareFormEmpty() {
        boolean isEmpty = true;

        for (Control control : getAllVisibleControls()) {
            String controlId = control.getControlId();
            SValue value = formValue.getValueByControlId(controlId);
            if (control.isSharingEnabled() && !value.isEmpty()) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Finds the multiple-choice lists whose database options name the changed list as their parent
     * and asks each of their attached views to update its selection; each matching view is cast to
     * SMultiChoiceView.
     */
    private void updateChildMultichoice(final MultipleChoiceList controlParent) {
        List<SView> views = pagerAdapter.getAttachedViews();
        List<MultipleChoiceList> allControl = new ArrayList<>();
        for (Control control : getAllVisibleControls()) {
            if (control instanceof MultipleChoiceList) {
                MultipleChoiceList lst = (MultipleChoiceList) control;
                if (lst.getDbOptions() != null) {
                    if (controlParent.getControlId().equals(lst.getDbOptions().getParentMultipleInputId())) {
                        allControl.add(lst);
                    }
                }
            }
        }

        for (MultipleChoiceList lst : allControl) {
            for (SView sView1 : views) {
                if (sView1.getControlId().equals(lst.getControlId())) {
                    ((SMultiChoiceView) sView1).updateSelection();
                }
            }
        }
    }

    /**
     * Skipped while recalculation is off, so bulk updates do not start one task per value. The
     * task is given all controls, formValue and the percentage view, which createViewPager only
     * sets when the form has more than one page.
     */
    private void recalculateFilledPercentage() {
        if (showFormFillingPercent && needRecalculate) {
            FormFillingPercent formFillingPercent = new FormFillingPercent(getAllControls(), formValue, fillingPercentView);
            formFillingPercent.execute();
        }
    }

    /**
     * Child views read this before reporting changes, which lets the form silence them during bulk
     * updates.
     */
    @Override
    public boolean wantReceive() {
        return needRecalculate;
    }

    @Override
    public void onSearchStarted(String searchText, String filterMoniker) {
        keyboardHide();
    }

    /**
     * Hides the soft keyboard for this view's window.
     */
    public void keyboardHide() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Runs once; a second call returns at once. It drops Rx subscriptions, data source
     * registration and posted callbacks, detaches the indicator, adapter and pager and nulls them,
     * removes observers and formula listeners, and destroys any submitter. Methods that use the
     * adapter or pager must not be called afterwards.
     */
    private void destroy() {
        if (isDestroyed) {
            return;
        }

        isDestroyed = true;
        compositeSubscription.clear();
        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        handler.removeCallbacksAndMessages(null);


        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(null);
            pageIndicator.setViewPager(null);
            pageIndicator = null;
        }

        if (pagerAdapter != null) {
            pagerAdapter.setListener(null);
            pagerAdapter.setFormValue(null);
            pagerAdapter = null;
        }

        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }

        dataObservable.unregisterAll();

        if (formulasManager != null) {
            formulasManager.setListeners(null, null, null, null, null, null);
        }

        if (defaultValueFormulasManager != null) {
            defaultValueFormulasManager.setListeners(null, null, null, null, null, null);
        }

        sViewFactory = null;
        buttonListenerFactory = null;

        if (submitter != null) {
            submitter.destroy();
            submitter = null;
        }
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Builds the action for the clicked button from the controls on the adapter's pages and the
     * current formValue; the click is always reported as handled, even when no action exists.
     */
    @Override
    public boolean onSButtonClick(SView sView) {
        List<Control> controls = getAllVisibleControls();
        Executor executor = buttonListenerFactory
                .setButtons(controls)
                .setFormValue(formValue)
                .getListener(sView);

        if (executor == null) {
            return true;
        }

        executor.execute();
        keyboardHide();
        return true;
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
    public SFormValue getValue() {
        return formValue;
    }

    /**
     * Replaces the whole form content: posted work is cancelled, pageCreated goes false, every
     * child except the progress bar is removed and loading starts again for the new value.
     */
    @Override
    public void setValue(SFormValue value) {
        handler.removeCallbacksAndMessages(null);
        pageCreated = false;
        cleanContent();
        formValue = value;
        loadData();
    }

    /**
     * Walks children from last to first so that removing one does not shift the indexes still to
     * be visited; the progress bar is kept for reuse.
     */
    private void cleanContent() {
        Timber.d("cleanContent()");
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (!(view instanceof ProgressBar)) {
                removeViewInLayout(view);
            }
        }

    }

    /**
     * Loads values off the main thread in four chained steps: form-level auto-fill values, then
     * the auto-fill data source item, then values for every control still without one, then adding
     * those values, the optional database draft and the radio manager. The result is delivered on
     * the main thread, where onDataLoaded builds the views, and the subscription is held so
     * setValue and destroy can cancel it.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        compositeSubscription.clear();

        Subscription subscription = Single.create(new Single.OnSubscribe<List<SValue>>() {
            @Override
            public void call(SingleSubscriber<? super List<SValue>> singleSubscriber) {
                FormFieldsAutoFiller formFieldsAutoFiller = new FormFieldsAutoFiller();
                formFieldsAutoFiller.setKey(formValue.getKey());

                List<SValue> values = formFieldsAutoFiller.getAutoFillValues(control);

                // A result is not delivered when the chain has already been unsubscribed by a
                // newer setValue or by destroy.
                if (!singleSubscriber.isUnsubscribed()) {
                    singleSubscriber.onSuccess(values);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<SValue>, Single<? extends DatasourceItem>>() {
                    @Override
                    public Single<? extends DatasourceItem> call(List<SValue> formLevelAutoFillValues) {
                        FormView.this.formLevelAutoFillValues = formLevelAutoFillValues;

                        FormDatasourceItemAutoFiller autoFiller = new FormDatasourceItemAutoFiller(getType());
                        autoFiller.setKey(formValue.getKey());

                        DatasourceItem autoFillDatasourceItem = autoFiller
                                .getAutoFillDatasourceItem(control, formValue.getDatasourceItem(), formValue.getMode());
                        // A found auto-fill item replaces the item on formValue; when none is
                        // found the item already on formValue is kept, but null is passed on as
                        // the auto-fill item.
                        if (autoFillDatasourceItem != null) {
                            formValue.setDatasourceItem(autoFillDatasourceItem);
                        }
                        return Single.just(autoFillDatasourceItem);
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<DatasourceItem, Single<? extends List<SValue>>>() {
                    @Override
                    public Single<? extends List<SValue>> call(DatasourceItem datasourceItem) {
                        FormView.this.datasourceItemForAutoFill = datasourceItem;

                        // Form-level auto-fill values are added only for controls that have no
                        // value yet, so values already present in formValue take precedence.
                        for (SValue autoValue : formLevelAutoFillValues) {
                            if (formValue.getValueByControlId(autoValue.getControlId()) == null) {
                                formValue.addControlValue(autoValue);
                            }
                        }

                        // Values are created only for controls that still have no value, using the
                        // auto-fill item as their data source.
                        return Single.just(createControlValues(
                                datasourceItemForAutoFill,
                                getControl().getPages(),
                                formValue.getValues(),
                                getType(),
                                formValue.getMode())
                        );
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<List<SValue>, Single<? extends Boolean>>() {
                    @Override
                    public Single<? extends Boolean> call(List<SValue> controlValueList) {
                        formValue.addControlValues(controlValueList);

                        // A database draft is applied after the created values, so its values can
                        // replace defaults created above.
                        if (behaviourConfig.needLoad) {
                            loadFormDataFromDatabase(formValue);
                        }

                        // The radio manager is rebuilt for every load because it is bound to this
                        // formValue instance.
                        radioInputManager = new RadioInputManager(formValue);
                        radioInputManager.updateValues();

                        return Single.just(true);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> onDataLoaded(),
                        throwable -> {
                            Timber.e(throwable);
                            progressBar.setVisibility(View.GONE);
                            showTooltip(throwable.getMessage());
                        });

        compositeSubscription.add(subscription);
    }

    private void onDataLoaded() {
        progressBar.setVisibility(View.GONE);
        rebuildingContent();
        initInvalidateWhenDataSourceChanged();
    }

    /**
     * Registers for invalidation of the form's connected data sources; onDataSourceInvalidated
     * then resets the form. Only UniversalForm controls with at least one connected source
     * register.
     */
    private void initInvalidateWhenDataSourceChanged() {
        if (!(control instanceof UniversalForm)) {
            return;
        }
        UniversalForm controlToBind = (UniversalForm) control;
        Collection<Integer> connectedDatasources = controlToBind.getConnectedDatasources();
        if (connectedDatasources == null || connectedDatasources.isEmpty()) {
            return;
        }
        DataSourceManager.getInstance()
                .registerInvalidateListener(this,
                        connectedDatasources.toArray(new Integer[connectedDatasources.size()])
                );
    }

    /**
     * Builds everything that depends on the loaded values, in order: manual-refresh ids, a
     * default-value manager for controls without values, the filling-percentage flag, offline
     * state, the formulas manager with this as listener, the adapter and the pager, focus, and the
     * recalculate-on-submit ids. Then it recalculates and, when any formula needs a location,
     * requests one.
     */
    private void rebuildingContent() {
        Timber.d("logging rebuildingContent()");
        List<Control> controls = getAllControls();

        manualRefreshedControlIds = collectManualRefreshedViews(controls);
        // Only controls left without a value by auto-fill get default-value formulas, so
        // auto-filled values are never overwritten by defaults.
        List<Control> controlsWithoutValues = DefaultValueFormulasManager.getControlsWithoutValues(controls, formLevelAutoFillValues);
        defaultValueFormulasManager = new DefaultValueFormulasManager(controlsWithoutValues, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);

        if (control != null && control instanceof UniversalForm) {
            showFormFillingPercent = ((UniversalForm) control).isPercent();
        }

        OfflineModeManager.getInstance().updateValue(formValue);

        formulasManager = new ControlValueFormulasManager(controls, formValue);
        // Manually refreshed controls are left out of recalculation after value updates; they
        // change only when their button is used.
        formulasManager.setExcludedFromCalculationsAfterValueUpdated(manualRefreshedControlIds);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this, this);
        sViewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());

        pagerAdapter = createPageAdapter(sViewFactory, formValue);
        viewPager = createViewPager();

        setFocusIfNeed();

        collectRecalculateOnSubmitControls();
        // Nested forms that are not manually refreshed are recalculated here when marked
        // automatic.
        List<Control> pendingRecalculate = new ArrayList<>();
        for (Control control : controls) {
            if (control instanceof UniversalForm && !manualRefreshedControlIds.contains(control.getControlId())) {
                pendingRecalculate.add(control);
            }
        }
        formulasManager.recalculateControlIfAuto(pendingRecalculate);
        // Independent formulas are posted so they run after this method, and the views created by
        // the pager setup, have finished on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                formulasManager.recalculateIndependent();
            }
        });

        // When a formula needs a location, permission is checked, and each location update
        // recalculates the location formulas of whichever manager needs it. The result of the
        // permission check is not looked at before asking for the update.
        if (defaultValueFormulasManager.needLocationPermission() || formulasManager.needLocationPermission()) {
            final LocationStrategy strategy = LocationProvider.getStrategy();
            strategy
                    .checkLocation((RxPermissionDispatcherActivity) getContext())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean granted) {
                            strategy
                                    .singleUpdate()
                                    .subscribe(new Observer<Location>() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e);
                                        }

                                        @Override
                                        public void onNext(Location location) {
                                            if (defaultValueFormulasManager.needLocationPermission()) {
                                                defaultValueFormulasManager.recalculateAllLocation();
                                            }
                                            if (formulasManager.needLocationPermission()) {
                                                formulasManager.recalculateAllLocation();
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    private void showTooltip(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Framed UniversalForms do not take focus; any other form takes focus before its children, so
     * no input field gets focus, and with it the keyboard, when the form opens.
     */
    private void setFocusIfNeed() {
        boolean needFocus = true;

        if (control instanceof UniversalForm) {
            UniversalForm universalForm = (UniversalForm) control;
            UniversalForm.FrameType frameType = universalForm.getFrameType();

            if (UniversalForm.FrameType.FRAMED_VIEW.equals(frameType)) {
                needFocus = false;
            }
        }

        if (needFocus) {
            setFocusableInTouchMode(true);
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
        }
    }

    /**
     * Public so it can be overridden. The adapter gets all pages of the control, the shared
     * formValue and this as listener; a form that can show as PDF starts in PDF or form mode
     * according to its config.
     */
    public FormPageAdapter createPageAdapter(SViewFactory sViewFactory, SFormValue formValue) {
        FormPageAdapter pagerAdapter = new FormPageAdapter(sViewFactory);
        pagerAdapter.addPageAll(getControl().getPages());
        pagerAdapter.setFormValue(formValue);
        pagerAdapter.setListener(this);

        if (SnappiiPdfFormViewKt.canDisplayAsPdfForm(control)) {
            PdfForm pdfForm = (PdfForm) control;
            pagerAdapter.switchMode(pdfForm.isViewAsPdf() ? FormMode.PDF : FormMode.FORM);
        }

        return pagerAdapter;
    }

    /**
     * More than one page inflates the pager layout with an underline indicator, the initial page
     * and the filling-percentage label. A single page uses SinglePageViewPager, whose adapter is
     * posted so it is set after this method returns and the pager field has been assigned.
     */
    protected IViewPager createViewPager() {
        int pageCount = pagerAdapter.getCount();
        IViewPager vu;

        if (pageCount > 1) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.form_view, this, true);

            MultiplePageViewPager view1 = (MultiplePageViewPager) view.findViewById(R.id.pager);
            vu = view1;
            vu.setAdapter(pagerAdapter);

            pageIndicator = (UnderlinePageIndicator) view.findViewById(R.id.pagerTitleStrip);
            pageIndicator.setFades(false);
            pageIndicator.setViewPager(view1);
            pageIndicator.setOnPageChangeListener(this);

            vu.setCurrentPage(initPageNumber);

            fillingPercentView = (TextView) view.findViewById(R.id.fillingPercent);
            fillingPercentView.setVisibility(showFormFillingPercent ? VISIBLE : GONE);
            fillingPercentView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        } else {
            vu = new SinglePageViewPager(this);
            vu.setOnPageChangeListener(this);
            final IViewPager viewPager = vu;
            handler.post(() -> viewPager.setAdapter(pagerAdapter));
        }
        return vu;
    }

    /**
     * Collects calculated fields flagged to recalculate on submit from every page; an empty list
     * makes recalculateOnSubmit continue at once.
     */
    private void collectRecalculateOnSubmitControls() {
        recalculateOnSubmitControlIds = new ArrayList<>();

        for (Control control : getAllControls()) {
            if (control instanceof CalculatedField && ((CalculatedField) control).isRecalculateOnSubmit()) {
                recalculateOnSubmitControlIds.add(control.getControlId());
            }
        }
    }

    /**
     * A select button contributes all the control ids it selects, and a calculate button
     * contributes only those of its calculated fields that are data source calculated fields.
     */
    private List<String> collectManualRefreshedViews(List<Control> controls) {
        List<String> result = new ArrayList<>();

        for (Control control : controls) {
            if (control instanceof SelectButton) {
                SelectButton selectButton = (SelectButton) control;
                result.addAll(selectButton.getSelectControls());
            } else if (control instanceof CalculateButton) {
                CalculateButton calculateButton = (CalculateButton) control;
                for (String calculatedFieldId : calculateButton.getCalculatedFieldsId()) {
                    Control value = SnappiiApplication.getConfig().getControlById(calculatedFieldId);
                    if (value instanceof DSCalculatedField) {
                        result.add(calculatedFieldId);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates values only for controls that have none. For example with controls A, B and C and an
     * existing value for B, new values are created for A and C from the data source item; any null
     * the factory returns is added as it is.
     */
    private List<SValue> createControlValues(DatasourceItem datasourceItem, List<SnappiiPage> controlPageList, List<SValue> values, int type, int mode) {
        Map<String, Control> controlsMap = getControlsOnAllPages(controlPageList);

        for (SValue val : values) {
            controlsMap.remove(val.getControlId());
        }

        List<SValue> simpleList = new ArrayList<>();
        for (Control control : controlsMap.values()) {
            // In type 1 with mode 2 form inputs are created as empty rather than filled from the
            // data source item; other controls are filled as usual.
            boolean showAsEmpty = type == 1 && mode == 2 && control instanceof FormInput;
            SValue value = SValueFactory.createControlValue(control, datasourceItem, showAsEmpty);
            simpleList.add(value);
        }

        return simpleList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    /**
     * Nested forms report through their own listeners set in onPageCreated, so this setter ignores
     * its argument.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
        // is not to be used
    }

    /**
     * Passes the result to every attached view that waits for results and never reports it as
     * consumed.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        for (SView sView : pagerAdapter.getAttachedViews()) {
            if (sView instanceof WaitActivityResult) {
                ((WaitActivityResult) sView).onActivityResult(bundle);
            }
        }

        return false;
    }

    public NeedLoginListener getNeedLoginListener() {
        return needLoginListener;
    }

    public void setNeedLoginListener(NeedLoginListener needLoginListener) {
        this.needLoginListener = needLoginListener;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ignore
    }

    /**
     * Tells the title listener whether the host should show a submit button and the page title,
     * then syncs that page's PDF overlays, rebuilds the app menu items for the page and chooses
     * the keyboard mode for it.
     */
    @Override
    public void onPageSelected(int position) {
        if (changeTitleListener != null) {
            Control control = getControl();
            String title = getTitle();
            boolean isSubmitButtonShow;
            // A form with a submit button on each page needs no host button, so false is reported;
            // otherwise the flag is true only for UniversalForm controls.
            if (control instanceof UniversalForm && ((UniversalForm) control).isSubmitButtonOnEachPage()) {
                isSubmitButtonShow = false;
            } else {
                isSubmitButtonShow = control instanceof UniversalForm;
            }

            changeTitleListener.onChangeTitle(isSubmitButtonShow, title);
        }

        syncPdfOverlaysOnPage(position);
        addCustomMenuItems(position);
        setKeyboardType(position);
    }

    /**
     * Replaces the app menu's custom items with those offered by the page's views. A form that can
     * show as PDF also gets an item that switches to the other mode and then rebuilds the menu, so
     * the item always offers the mode not currently shown.
     */
    private void addCustomMenuItems(final int myCurrentPage) {
        if (appMenuProvider != null) {
            appMenuProvider.clearAllCustomMenuItems();
            List<SView> sViews = pagerAdapter.getViewsOnPage(myCurrentPage);
            List<CustomMenuItem> items = new ArrayList<>();
            for (SView sView : sViews) {
                if (sView instanceof WantToAppMenu) {
                    WantToAppMenu inputWithAppMenuItem = (WantToAppMenu) sView;
                    items.addAll(inputWithAppMenuItem.getCustomMenuItem());
                }
            }
            if (!items.isEmpty()) {
                appMenuProvider.addCustomMenuItems(items);
            }

            if (SnappiiPdfFormViewKt.canDisplayAsPdfForm(control)) {
                CustomMenuItem item = null;
                switch (pagerAdapter.getMode()) {
                    case PDF:
                        item = new CustomMenuItem("FORM", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.FORM);
                                addCustomMenuItems(myCurrentPage);
                            }
                        });
                        item.icon = getResources().getDrawable(R.drawable.ic_form_mode_form);
                        break;
                    case FORM:
                        item = new CustomMenuItem("PDF", new Runnable() {
                            @Override
                            public void run() {
                                pagerAdapter.switchMode(FormMode.PDF);
                                addCustomMenuItems(myCurrentPage);
                            }
                        });
                        item.icon = getResources().getDrawable(R.drawable.ic_form_mode_pdf);
                        break;
                    default:
                        break;
                }
                appMenuProvider.addCustomMenuItem(item);
            }
        }
    }

    /**
     * Returns 0 when no pager exists yet or after destroy.
     */
    public int getCurrentPage() {
        return viewPager != null ? viewPager.getCurrentPage() : 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ignore
    }

    /**
     * Uses the current page's title when it is not blank and otherwise the control's own title;
     * for example a blank title on page 2 falls back to the control title.
     */
    public String getTitle() {
        int currentPage = getCurrentPage();

        List<SnappiiPage> pages = control.getPages();
        String title = "";
        if (pages != null && currentPage < pages.size()) {
            SnappiiPage page = pages.get(currentPage);
            title = page.getTitle();
        }

        if (StringUtils.isBlank(title)) {
            Control control = getControl();
            title = control.getTitle();
        }

        return title;
    }

    /**
     * Pages holding a framed or full-screen advanced list, or a table input with cell controls,
     * pan the window when the keyboard opens; other pages resize. Framed UniversalForms leave the
     * window mode alone, and the context must be an Activity.
     */
    private void setKeyboardType(int pageNumber) {
        Control control = getControl();
        if (control instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) control;
            if (form.getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
                return;
            }
        }

        List<SnappiiPage> allPage = getControl().getPages();

        List<Control> pageControls = null;
        if (allPage != null) {
            pageControls = allPage.get(pageNumber).getControls();
        }

        // lists shown in frame/full screen and tables with cell controls pan instead of resizing
        boolean adjustPan = false;
        if (pageControls != null) {

            for (Control pageControl : pageControls) {
                if (pageControl instanceof AdvancedList) {
                    if (pageControl.getControlType() == ControlType.FRAME || pageControl.getControlType() == ControlType.FULL_SCREEN) {
                        adjustPan = true;
                        break;
                    }
                } else if (pageControl instanceof TableInput) {
                    if (((TableInput) pageControl).getCellControls() != null) {
                        adjustPan = true;
                        break;
                    }
                }
            }
        }

        int softInputMode = adjustPan
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        Activity context = (Activity) getContext();
        Window window = context.getWindow();
        window.setSoftInputMode(softInputMode);
    }

    public void setChangeTitleListener(final OnChangeTitleListener changeTitleListener) {
        this.changeTitleListener = changeTitleListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    private UnderlinePageIndicator pageIndicator = null;

    @Override
    public void invalidated(Object reason) {
        notifyInvalidated(reason);
    }

    /**
     * A parent form, when registered, handles the invalidation; a top-level form refreshes its own
     * views.
     */
    private void notifyInvalidated(Object reason) {
        Timber.i("notifyInvalidated");
        if (invalidateListener != null) {
            invalidateListener.invalidated(reason);
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds the value tree without reloading data. Recalculation and both formula managers are
     * off while all values are dropped and rebuilt from form-level auto-fill, the captured initial
     * values when isResetActivity is set, and new values for the remaining controls. Views then
     * receive these values and the formulas are recalculated. Does nothing before the first page
     * exists.
     */
    public void reset(boolean isResetActivity) {
        Timber.d("reset");
        if (!pageCreated) {
            return;
        }

        if (isResetActivity) {
            Utils.hideKeyboard(getContext(), this);
        }

        setNeedRecalculate(false);

        formulasManager.setEnabled(false);
        defaultValueFormulasManager.setEnabled(false);
        clearFilters();
        clearServerFilteredControls();

        // The list returned by getValues is cleared in place, so the order of the adds that follow
        // decides precedence: auto-fill first, then initial values, then created values for
        // controls still missing.
        formValue.getValues().clear();
        formValue.addControlValues(formLevelAutoFillValues);

        if (isResetActivity && initialValues != null) {
            formValue.addControlValues(initialValues);
        }

        List<SValue> controlValues = createControlValues(
                datasourceItemForAutoFill,
                getControl().getPages(),
                formValue.getValues(),
                getType(),
                formValue.getMode()
        );

        formValue.addControlValues(controlValues);
        radioInputManager.updateValues();
        radioInputManager.updateGroupsValue();

        OfflineModeManager.getInstance().updateValue(formValue);

        List<SView> sViews = pagerAdapter.getAttachedViews();
        for (SView sView : sViews) {
            if (sView instanceof PdfViewer) {
                PdfViewer pdfViewer = (PdfViewer) sView;
                pdfViewer.reset(isResetActivity);
            } else {
                SValue value = formValue.getValueByControlId(sView.getControlId());
                if (value != null) {
                    value.setEnabled(sView.isViewEnabled());
                    value.setParentValue(formValue);
                    sView.setValue(value);
                }
            }
        }

        // Refreshes non-manual views while both formula managers are still off, so those refreshes
        // trigger no formula work.
        refresh();

        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager.setEnabled(true);
        formulasManager.setListeners(this, this, this, this, this, this);

        setNeedRecalculate(true);
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll();
        refreshFormLayout();
        recalculateFilledPercentage();
        loadInputHistory();
        syncPdfOverlays();
        hasUserInput = false;
    }

    /**
     * Reloads stored history into every attached view that has history enabled, so entries added
     * by the last submit appear after a clear or reset.
     */
    private void loadInputHistory() {
        List<SView> views = pagerAdapter.getAttachedViews();
        for (SView sView : views) {
            if (sView instanceof HasInputHistory) {
                HasInputHistory hasInputHistory = (HasInputHistory) sView;
                if (hasInputHistory.isHistoryEnabled()) {
                    InputHistoryManager.setInputHistory(sView.getControlId(), hasInputHistory);
                }
            }
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    /**
     * Passed down to nested forms first, then submission formulas of this form are recalculated
     * when it has any.
     */
    public void notifyUnfinishedSubmissionsChanged() {
        if (pagerAdapter == null) {
            return;
        }

        for (SView view : pagerAdapter.getAttachedViews()) {
            if (view instanceof FormView) {
                ((FormView) view).notifyUnfinishedSubmissionsChanged();
            }
        }
        if (formulasManager != null && formulasManager.containsSubmissions()) {
            formulasManager.recalculateAllSubmissions();
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Returns a default state before the first page exists or after destroy. Otherwise it records
     * user input, behaviour config, parent id, type, current page, scroll and the state of each
     * nested view that has one, and starts processing the current page's views.
     */
    @Override
    public State getState() {
        State state = new State();
        if (!pageCreated || isDestroyed) {
            return state;
        }

        state.hasUserInput = hasUserInput();
        state.formBehaviourConfig = getBehaviourConfig();
        state.parentControlId = parentControlId;
        state.formViewType = type;
        int currentPage = viewPager.getCurrentPage();
        state.currentPageNumber = currentPage;
        FormLayout myView = viewPager.getPageView(currentPage);

        if (myView != null) {
            int formScrollY = myView.getFormScrollY();
            Timber.d("saveState scrollY: %s", formScrollY);
            state.scrollY = formScrollY;
        }

        List<SView> sViews = pagerAdapter.getAttachedViews();
        for (SView sView : sViews) {
            if (sView instanceof HasSerializableState) {
                HasSerializableState hasSerializableState = (HasSerializableState) sView;
                state.nestedViewState.put(sView.getControlId(), hasSerializableState.getState());
            }
        }

        LazyViewsProcessor.process(pagerAdapter
                .getViewsOnPage(currentPage), formValue, new Runnable() {
            @Override
            public void run() {
                Timber.i("Form saveState. LazyViews processing finished");
            }
        });

        return state;
    }

    public FormBehaviourConfig getBehaviourConfig() {
        return behaviourConfig;
    }

    public void setBehaviourConfig(FormBehaviourConfig behaviourConfig) {
        this.behaviourConfig = behaviourConfig;
    }

    /**
     * Restores the plain fields at once; nested view states are queued and applied once the page
     * exists. initPageNumber and initScrollY only take effect if they are loaded before the pager
     * and the page are created.
     */
    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State formState = (State) state;
            hasUserInput = formState.hasUserInput;
            parentControlId = formState.parentControlId;
            type = formState.formViewType;
            behaviourConfig = formState.formBehaviourConfig;
            initPageNumber = formState.currentPageNumber;
            initScrollY = formState.scrollY;
            HashMap<String, Serializable> nestedViewState = formState.nestedViewState;

            LoadStateTask task = new LoadStateTask(nestedViewState);
            afterPageCreatedTasks.add(task);
        }
    }


    /**
     * Applies the result of a child screen to this form, choosing by navigation action: table add
     * or edit rows, table selection, PDF edit, address or card chosen from a list, or a new card.
     * The changed values are collected by control id and pushed to their views at the end. A
     * payment form set to submit its parent also triggers a submit here.
     */
    public void onFormResult(FormResult result) {
        NavigationAction action = result.resultNavigationAction;
        SFormValue resultControlValue = result.resultValue;
        Map<String, SValue> updatedValues = new HashMap<>();

        // table view
        if (action == NavigationAction.ENTER_TABLE_ADD_FORM || action == NavigationAction.ENTER_TABLE_EDIT_FORM) {
            if (result.tableId != null && result.position != null) {
                String tableId = result.tableId;
                int position = result.position;
                STableValueBase tableValue = (STableValueBase) formValue.getValueByControlId(tableId, true);
                if (tableValue != null) {
                    result.resultValue.setParentValue(formValue);
                    // Position -1 appends a new row; any other position replaces the row at that
                    // index.
                    if (position == -1) {
                        tableValue.add(result.resultValue);
                    } else {
                        tableValue.set(position, result.resultValue);
                    }
                    updatedValues.put(tableId, tableValue);
                }
            } else {
                Timber.e("Empty arguments from table");
            }
        } else if (action == NavigationAction.ENTER_TABLE_SELECTION) {
            // A table selection result must hold exactly one STableSelectionValue; anything else
            // is only logged.
            if (resultControlValue.getValues().size() == 1 && resultControlValue.getValues().get(0) instanceof STableSelectionValue) {
                STableSelectionValue value = (STableSelectionValue) resultControlValue.getValues().get(0);

                TableSelectionControl control = (TableSelectionControl) SnappiiApplication.getConfig().getControlById(value.getControlId());
                List<SFormValue> rows = value.getRows();

                if (control.getSelectionMode() == TableSelectionControl.SelectionMode.DATA_MAPPING) {
                    SValue parentValue = formValue.getValueByControlId(result.parentControlId);
                    if (parentValue instanceof STableSelectionButtonValue) {
                        STableSelectionButtonValue parent = (STableSelectionButtonValue) parentValue;
                        parent.setTableSelectionValue(value);
                    }

                    // With exactly one selected row its values are copied only for controls this
                    // form already has values for; with no row the mapped input fields are
                    // emptied; with several rows nothing is copied.
                    if (rows.size() == 1) {
                        for (SValue val : rows.get(0).getValues()) {
                            String controlId = val.getControlId();
                            if (formValue.containsValueForControl(controlId)) {
                                formValue.addControlValue(val);
                                updatedValues.put(controlId, val);
                            }
                        }
                    } else if (rows.size() == 0) {
                        for (TableSelectionDataMapping mapping : control.getFields()) {
                            SValue v = formValue.getValueByControlId(mapping.getInputFieldId());
                            if (v != null) {
                                v.setTextValue("");
                                v.setEmpty(true);
                                updatedValues.put(mapping.getInputFieldId(), v);
                            }
                        }
                    }
                } else {
                    // In the other selection modes the selected rows become rows of the linked
                    // table input. Rows added by an earlier selection are removed first, and each
                    // new row starts from a template of the table's form inputs that the row's
                    // values then override. A row's data source item is copied and given the
                    // table's data source id, and row i is stored with the i-th item hash code.
                    // The table's calculated columns are then recalculated.
                    String tableInputId = control.getTableInputId();
                    STableInputValue tableInputValue = (STableInputValue) formValue.getValueByControlId(tableInputId);
                    if (tableInputValue != null) {
                        AbstractTableInput tableInput = (AbstractTableInput) SnappiiApplication.getConfig().getControlById(tableInputId);
                        tableInputValue.clearRowsFromTableSelection();

                        List<Integer> hashCodes = value.getItemsHashCodes();
                        SFormValue template = new SFormValue(tableInputId);
                        for (Control inputControl : tableInput.getControls()) {
                            if (inputControl instanceof FormInput) {
                                SValue inputControlValue = SValueFactory.createControlValue(inputControl, null);
                                template.addControlValue(inputControlValue);
                            }
                        }

                        for (int i = 0; i < rows.size(); i++) {
                            SFormValue owner = template.clone(tableInputId);

                            SFormValue row = rows.get(i);
                            for (SValue rowVal : row.getValues()) {
                                owner.addControlValue(rowVal);
                            }

                            DatasourceItem datasourceItem = row.getDatasourceItem();
                            if (datasourceItem != null) {
                                owner.setDatasourceItem(datasourceItem.copy());
                                owner.getDatasourceItem().setDataSourceId(tableInput.getDataSourceId());
                            }

                            tableInputValue.addRowFromTableSelection(owner, hashCodes.get(i));
                        }

                        TableUtils.fullRecalculateTableRows(tableInputValue, tableInput);
                        updatedValues.put(tableInputId, tableInputValue);
                    } else {
                        Timber.e("cannot find table value for table selection");
                    }
                }
            } else {
                Timber.e("Invalid value for table selectiobn result");
            }

        } else if (action == NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT) {
            if (result.parentControlId == null || StringUtils.isEmpty(result.parentControlId)) {
                Timber.e("Empty arguments from pdf editor");
            } else {
                String controlId = result.parentControlId;
                if (StringUtils.isNotEmpty(controlId)) {
                    SValue controlValue = resultControlValue.getValues().get(0);
                    SPdfFormValue pdfFormValue = (SPdfFormValue) controlValue;
                    // The edited PDF value is cloned under the parent control id before it is
                    // stored, so the result is filed under the control that opened the editor.
                    pdfFormValue = pdfFormValue.clone(controlId);
                    formValue.addControlValue(pdfFormValue);
                    updatedValues.put(controlId, pdfFormValue);
                }
            }
        } else if (action == NavigationAction.SELECT_ADDRESS_FROM_LIST || action == NavigationAction.SELECT_CREDIT_CARD_FROM_LIST) {
            // For list selections tableId carries the id of the input being filled, and only a
            // single result value is accepted.
            if (result.tableId != null) {
                if (resultControlValue.getValues().size() == 1) {
                    String controlId = result.tableId;
                    SValue resultValue = resultControlValue.getValues().get(0);

                    SValue formControlValue = formValue.getValueByControlId(controlId);
                    if (formControlValue != null && resultValue != null) {
                        if (action == NavigationAction.SELECT_ADDRESS_FROM_LIST) {
                            SAddressInputValue value = (SAddressInputValue) formControlValue;
                            value.setAddress(((SAddressInputValue) resultValue).getAddress());
                        } else {
                            SCardInputValue value = (SCardInputValue) formControlValue;
                            value.setCreditCard(((SCardInputValue) resultValue).getCreditCard());
                        }

                        updatedValues.put(controlId, formControlValue);
                    }
                } else {
                    Timber.e("Invalid value for list selection result");
                }
            } else {
                Timber.e("Empty arguments from input with list");
            }
        } else if (action == NavigationAction.ADD_CREDIT_CARD_FORM) {
            if (result.tableId == null) {
                Timber.e("Empty arguments from card input");
            } else {
                String controlId = result.tableId;
                SCardInputValue cardValue = (SCardInputValue) formValue.getValueByControlId(controlId);
                if (cardValue != null) {
                    SCardInputValue.CreditCard creditCard = new SCardInputValue.CreditCard();

                    CardInput control = (CardInput) SnappiiApplication.getConfig().getControlById(controlId);

                    List<SValue> fields = resultControlValue.getValues();
                    // Fields are matched to the card input's configured control ids; an address
                    // value is used only when it does not match one of those ids and is not empty.
                    for (SValue value : fields) {
                        if (value.getControlId().equals(control.getCardNumberCtrlId())) {
                            creditCard.setNumber(value.getTextValue());
                        } else if (value.getControlId().equals(control.getExpMonthCtrlId())) {
                            creditCard.setExpMonth(value.getTextValue());
                        } else if (value.getControlId().equals(control.getExpYearCtrlId())) {
                            creditCard.setExpYear(value.getTextValue());
                        } else if (value.getControlId().equals(control.getCvcCtrlId())) {
                            creditCard.setCvc(value.getTextValue());
                        } else if (value.getControlId().equals(control.getCardholderNameCtrlId())) {
                            creditCard.setCardholderName(value.getTextValue());
                        } else if (value instanceof SAddressInputValue && !value.isEmpty()) {
                            SAddressInputValue valueAddress = (SAddressInputValue) value;
                            SAddressInputValue.Address address = valueAddress.getAddress();
                            creditCard.setAddressLine1(address.getLine1());
                            creditCard.setAddressLine2(address.getLine2());
                            creditCard.setAddressCity(address.getCity());
                            creditCard.setAddressState(address.getState());
                            creditCard.setAddressCountry(address.getCountry());
                            creditCard.setAddressZip(address.getZip());
                        }

                        // The brand is derived again from the card number after each field, so the
                        // last pass sets it from the final number.
                        CreditCardValidator validator = new CreditCardValidator();
                        String type = validator.getType(creditCard.getNumber());
                        creditCard.setBrand(type);
                    }
                    cardValue.setCreditCard(creditCard);
                    updatedValues.put(controlId, cardValue);
                }
            }
        }

        // Submits this form after a payment form returns, when that payment control is set to
        // submit its parent and the result names this form as parent.
        if (resultControlValue != null) {
            String triggeredControlId = resultControlValue.getControlId();
            Control triggeredControl = SnappiiApplication.getConfig().getControlById(triggeredControlId);

            if (triggeredControl instanceof PaymentControl && ((PaymentControl) triggeredControl).isSubmitParentForm()
                    && resultControlValue.getParentControlId().equals(getControlId())) {
                formSubmit();
            }
        }

        // Values whose view is attached are given to the view and removed from the map, so only
        // values without an attached view are passed to the formulas manager directly. Either way
        // the form is marked as having user input.
        if (!updatedValues.isEmpty()) {
            for (SView sView : pagerAdapter.getAttachedViews()) {
                String id = sView.getControlId();
                if (updatedValues.containsKey(id)) {
                    SValue val = updatedValues.get(id);
                    val.setParentValue(formValue);
                    val.setDefault(false);
                    sView.setValue(val);
                    updatedValues.remove(id);
                }
            }
            formulasManager.onValuesUpdated(updatedValues.values());
            radioInputManager.updateValues();
            onUserInput();
        }
    }


    /**
     * Queues the tasks the behaviour config asks for in a fixed order: submit, refresh of manual
     * controls, default values, result processing and capture of the initial state. They run in
     * that order when the page is created.
     */
    public void performBehaviour() {
        if (behaviourConfig == null) {
            return;
        }

        if (behaviourConfig.needSubmitAfterLoad) {
            FormSubmitTask task = new FormSubmitTask();
            afterPageCreatedTasks.add(task);
        }

        if (behaviourConfig.needRefreshManualControls) {
            RefreshViewsTask task = new RefreshViewsTask();
            afterPageCreatedTasks.add(task);
        }

        if (behaviourConfig.needCalcDefault) {
            DefaultValueFormulasManagerTask task = new DefaultValueFormulasManagerTask();
            afterPageCreatedTasks.add(task);
        }

        if (behaviourConfig.needProcessResult) {
            FormResultTask task = new FormResultTask();
            afterPageCreatedTasks.add(task);
        }

        if (behaviourConfig.needSaveInitialState) {
            SaveInitialStateTask task = new SaveInitialStateTask();
            afterPageCreatedTasks.add(task);
        }
    }

    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /**
     * Unlike getAllControls, containers are not included themselves, only the form inputs inside
     * them, and the pages come from the adapter.
     */
    private List<FormInput> getAllFormInputs() {
        List<SnappiiPage> pages = pagerAdapter.getAllPage();
        return getAllFormInputs(pages);
    }

    private List<FormInput> getAllFormInputs(List<SnappiiPage> pages) {
        List<FormInput> formInputList = new ArrayList<>();
        for (SnappiiPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof ContainerControl) {
                    List<SnappiiPage> subPageList = control.getPages();
                    List<FormInput> subList = getAllFormInputs(subPageList);
                    formInputList.addAll(subList);
                } else if (control instanceof FormInput) {
                    formInputList.add((FormInput) control);
                }
            }
        }

        return formInputList;
    }

    /**
     * Recalculation is on while results are applied, so views report the changes they make, and
     * the previous setting is restored afterwards. Nested forms get the whole collection and apply
     * or queue it themselves; other waiting views receive each result in turn.
     */
    private void applyActivityResults(Collection<SBundle> values) {
        boolean oldValue = wantReceive();
        setNeedRecalculate(true);
        Timber.d("logging sendActivityResults()");
        for (SView sView : pagerAdapter.getAttachedViews()) {
            if (sView instanceof FormView) {
                ((FormView) sView).sendActivityResults(values);
            } else {
                for (SBundle value : values) {
                    if (sView instanceof WaitActivityResult) {
                        WaitActivityResult waitActivityResult = (WaitActivityResult) sView;
                        prepareWaitActivity(sView);
                        waitActivityResult.onActivityResult(value);
                    }
                }
            }
        }
        setNeedRecalculate(oldValue);
    }

    /**
     * A contact picker view gets the attached views before it receives the result, so it can fill
     * other fields from the chosen contact.
     */
    private void prepareWaitActivity(SView sView) {
        if (sView instanceof SSelectContactView) {
            SSelectContactView waitActivityResult = (SSelectContactView) sView;
            waitActivityResult.setViews(pagerAdapter.getAttachedViews());
        }
    }

    /**
     * Validates the form inputs on the adapter's pages against formValue; callers treat a non-zero
     * status as a failure.
     */
    public ValidationResult formValidate() {
        final FormValidator validator = new FormValidator();
        final List<FormInput> formInputs = getAllFormInputs();
        return validator.validateForm(formInputs, formValue);
    }

    /**
     * A failure with a message is shown in a dialog and the form moves to the failing control or
     * page after OK; without a message it moves at once, through a posted task. A result with no
     * control id falls back to its page number.
     */
    private void showValidationError(final ValidationResult validationResult) {
        if (validationResult.getStatus() == 0) {
            return;
        }
        final Runnable navigateToMistake = new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNotEmpty(validationResult.getControlId())) {
                    navigateToControl(validationResult.getControlId());
                } else {
                    viewPager.setCurrentPage(validationResult.getPage());
                }
            }
        };
        if (validationResult.getMessage() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(Utils.getLocalString(validationResult.getMessage()))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            navigateToMistake.run();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            handler.post(navigateToMistake);
        }
    }

    /**
     * Controls for which the factory returns no value are skipped; all others get an empty,
     * non-default value that replaces the current one.
     */
    private void createEmptyValues(List<Control> allFormInputs) {
        for (Control control : allFormInputs) {
            SValue value = SValueFactory.createControlValue(control, null);
            if (value == null) {
                continue;
            }
            value.setEmpty(true);
            value.setDefault(false);
            formValue.addControlValue(value);
        }
    }

    /**
     * True only while there is no connection and a UniversalForm has a login or sign-up submit
     * action.
     */
    private boolean isLoginOrSignUpAction(Control control) {
        if (Utils.isConnected() || !(control instanceof UniversalForm)) {
            return false;
        }

        boolean isSubmitLogin = false;
        UniversalForm universalForm = (UniversalForm) control;
        for (FormAction formAction : universalForm.getActions()) {
            if ("submitLogin".equals(formAction.getActionType())
                    || "submitSignUp".equals(formAction.getActionType())) {
                isSubmitLogin = true;
            }
        }

        return isSubmitLogin;
    }

    /**
     * Runs after a successful submit: input history is saved, the local draft is removed and the
     * form closes, resets or clears. Items-set inputs close by default; a UniversalForm or PDF
     * form follows its configured action instead. After a reset or clear the pager returns to the
     * first page.
     */
    private void doAfterFormSubmit() {
        hasUserInput = false;
        saveInputHistory();
        resetSavedData();

        boolean isCloseForm = control instanceof AbstractItemsSetInput;
        boolean isClearForm = false;
        boolean isResetForm = false;

        if (control instanceof UniversalForm || PdfFormControl.isPdfFormControl(control)) {
            UniversalForm myForm = control instanceof UniversalForm
                    ? (UniversalForm) control
                    : PdfFormControl.getPdfControl(control);

            isClearForm = myForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLEAR;
            isResetForm = myForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.RESET;
            isCloseForm = myForm.getActionAfterSubmit() == UniversalForm.ActionAfterSubmit.CLOSE;
        }

        if (isCloseForm) {
            boolean isPaymentForm = control instanceof PaymentControl;
            // When the form closes after a submit, local values are kept only for payment
            // controls.
            saveAndBack(isPaymentForm);
        } else if (isResetForm) {
            reset(false);
        } else if (isClearForm) {
            formClear(false);
        }
        if (isResetForm || isClearForm) {
            viewPager.setCurrentPage(0);
        }
    }

    /**
     * Saves text to history only for inputs that ask for it and whose value is not empty and not
     * blank; each input is expected to have a stored value.
     */
    private void saveInputHistory() {
        List<FormInput> inputList = getAllFormInputs();
        for (FormInput formInput : inputList) {
            if (formInput.isSaveInputHistory()) {
                SValue formValue = this.formValue.getValueByControlId(formInput.getControlId());
                if (!formValue.isEmpty() && StringUtils.isNotBlank(formValue.getTextValue())) {
                    InputHistoryManager.addToHistory(formInput.getControlId(), formValue.getTextValue());
                }
            }
        }
    }

    @Override
    public void onUserInput() {
        hasUserInput = true;
    }

    public void setAppMenuProvider(AppMenuProvider appMenuProvider) {
        this.appMenuProvider = appMenuProvider;
    }

    /**
     * Pauses attached views only while the page exists and the form is alive; data source and
     * offline listeners are removed in every case.
     */
    @Override
    public void onPause() {
        if (!isDestroyed && pageCreated) {
            for (SView sView : pagerAdapter.getAttachedViews()) {
                if (sView instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) sView).onPause();
                }
            }
        }

        DataSourceManager.getInstance().unregisterInvalidateListener(this);
        OfflineModeManager.getInstance().unregisterStateChangedListener(this);
    }

    /**
     * Registers for data source invalidation again when a control is set; views are resumed at
     * once if the page exists, or once it is created.
     */
    @Override
    public void onResume() {
        Runnable resumeTask = new ResumeTask();
        if (control != null) {
            initInvalidateWhenDataSourceChanged();
        }

        if (pageCreated) {
            resumeTask.run();
        } else {
            afterPageCreatedTasks.add(resumeTask);
        }

        OfflineModeManager.getInstance().registerStateChangedListener(this);
    }

    /**
     * An invalidation during a submission is ignored so the form values being sent are not
     * replaced; otherwise a reset is posted to the main thread.
     */
    @Override
    public void onDataSourceInvalidated(int datasourceId, DataSourceInvalidateListener.Reason reason, List<String> ids, Map<String, String> fieldsFilter) {
        if (formSubmissionInProgress) {
            return;
        }

        handler.post(() -> reset(false));
    }

    /**
     * Finds the page holding the control among each page's top-level controls and falls back to
     * page 0 when none does; when several pages hold it, the last one found is used. The scroll
     * task runs at once if that page's views exist, otherwise it is queued, and the pager then
     * switches to the page.
     */
    public void navigateToControl(final String myControlId) {
        int pageNum = 0;
        int stopSearch = pagerAdapter.getCount();
        for (int index = 0; index < stopSearch; index++) {
            SnappiiPage formPage = pagerAdapter.getPage(index);
            for (Control control : formPage.getControls()) {
                if (control.getControlId().equals(myControlId)) {
                    pageNum = index;
                    break;
                }
            }
        }

        final int finalPageNum = pageNum;
        Runnable task = new NavigateToViewTask(myControlId, finalPageNum);
        List<SView> sViews = pagerAdapter.getViewsOnPage(finalPageNum);
        if (sViews.isEmpty()) {
            afterPageCreatedTasks.add(task);
        } else {
            task.run();
        }

        if (viewPager.getCurrentPage() != finalPageNum) {
            viewPager.setCurrentPage(finalPageNum);
        }
    }

    /**
     * Returns the first attached view with this id, or null.
     */
    private SView findViewByControlId(final String controlId) {
        Optional<SView> viewOptional = FluentIterable.from(pagerAdapter.getAttachedViews()).firstMatch(new Predicate<SView>() {
            @Override
            public boolean apply(SView input) {
                return input != null && controlId.equals(input.getControlId());
            }
        });

        return viewOptional.isPresent() ? viewOptional.get() : null;
    }

    /**
     * Child views are told before destroy runs, because destroy drops the adapter and sets
     * isDestroyed, after which the dispatch would find nothing.
     */
    @Override
    public void onDestroyView() {
        dispatchOnDestroyView();
        destroy();
    }

    /**
     * Skipped before the first page exists or once destroyed.
     */
    private void dispatchOnDestroyView() {
        if (!pageCreated || isDestroyed) {
            return;
        }

        for (SView sView : pagerAdapter.getAttachedViews()) {
            if (sView instanceof ViewLifecycleListener) {
                ((ViewLifecycleListener) sView).onDestroyView();
            }
        }
    }

    @Override
    public void onOfflineStateChange() {
        OfflineModeManager.getInstance().updateView(pagerAdapter.getAttachedViews());
    }

    /**
     * Serializable snapshot built by getState and applied by loadState; nested view states are
     * kept by control id, and behaviour config is stored with it.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = -1151384338040462737L;

        boolean hasUserInput = false;
        public String parentControlId = "";
        int formViewType = 0;
        HashMap<String, Serializable> nestedViewState = new HashMap<>();
        private FormBehaviourConfig formBehaviourConfig = new FormBehaviourConfig();
        int currentPageNumber;
        int scrollY;
    }

    /**
     * Queued by performBehaviour; processes the child-screen result stored in the behaviour config
     * once the page exists.
     */
    private final class FormResultTask implements Runnable {
        @Override
        public void run() {
            onFormResult(behaviourConfig.formResult);
        }
    }

    /**
     * Queued by performBehaviour; refreshes the manually refreshed controls once, since normal
     * refreshes skip them.
     */
    private final class RefreshViewsTask implements Runnable {
        @Override
        public void run() {
            refreshViews(manualRefreshedControlIds);
        }
    }

    /**
     * Holds activity results that arrived before the page existed.
     */
    private final class ActivityResultsTask implements Runnable {
        private final Collection<SBundle> values;

        ActivityResultsTask(Collection<SBundle> values) {
            this.values = values;
        }

        @Override
        public void run() {
            applyActivityResults(values);
        }
    }

    private final class DefaultValueFormulasManagerTask implements Runnable {
        @Override
        public void run() {
            defaultValueFormulasManager.recalculateAll();
        }
    }

    private final class FormSubmitTask implements Runnable {
        @Override
        public void run() {
            formSubmit();
        }
    }

    /**
     * Applies each saved nested state to the attached view with the same control id, then empties
     * the map so a second run applies nothing.
     */
    private final class LoadStateTask implements Runnable {
        final HashMap<String, Serializable> nestedViewState;

        LoadStateTask(HashMap<String, Serializable> nestedViewState) {
            this.nestedViewState = nestedViewState;
        }

        @Override
        public void run() {
            for (SView sView : pagerAdapter.getAttachedViews()) {
                if (sView instanceof HasSerializableState && nestedViewState.containsKey(sView.getControlId())) {
                    HasSerializableState hasSerializableState = (HasSerializableState) sView;
                    hasSerializableState.loadState(nestedViewState.get(sView.getControlId()));
                }
            }
            nestedViewState.clear();
        }
    }

    private final class SaveInitialStateTask implements Runnable {
        @Override
        public void run() {
            saveInitialState();
        }
    }

    /**
     * Resumes attached views; queued by onResume when the page did not yet exist.
     */
    private final class ResumeTask implements Runnable {
        @Override
        public void run() {
            for (SView sView : pagerAdapter.getAttachedViews()) {
                if (sView instanceof ActivityLifecycleListener) {
                    ((ActivityLifecycleListener) sView).onResume();
                }
            }
        }
    }

    /**
     * Scrolls the page to the view of the given control. The scroll is posted so the view's top is
     * read after layout; a page without a layout is only logged.
     */
    private final class NavigateToViewTask implements Runnable {
        final String controlIdToOpen;
        final int finalPageNum;

        NavigateToViewTask(String controlIdToOpen, int finalPageNum) {
            this.controlIdToOpen = controlIdToOpen;
            this.finalPageNum = finalPageNum;
        }

        @Override
        public void run() {
            List<SView> sViews = pagerAdapter.getViewsOnPage(finalPageNum);

            for (final SView sView : sViews) {
                if (!sView.getControlId().equals(controlIdToOpen)) continue;

                final FormLayout formLayout = viewPager.getPageView(finalPageNum);
                if (formLayout != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int top = ((View) sView).getTop();
                            formLayout.scrollFormToY(top);
                        }
                    });
                } else {
                    Timber.d("NavigateToViewTask: FormLayout is null. pageNumber = " + finalPageNum);
                }
            }
        }
    }
}
