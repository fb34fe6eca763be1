package com.solrafen.snappii.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.asynctask.FileDownloadTask;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.HelpMessageMode;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.PDFForms.Security.PasswordHandler;
import com.solrafen.snappii.ui.view.PDFForms.Security.PermissionsHandler;
import com.solrafen.snappii.ui.view.PDFForms.Security.SecurityHandlersFactory;
import com.solrafen.snappii.ui.view.PDFForms.actions.ChangeFontSizeAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.ChooseActionDialogAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.ChooseImageFromLibraryAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.DrawImageAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.ItemMenuAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetAudioValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetBarCodeValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetDateTimeValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetItemValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetMapValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetPhotoValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetValueFromActivityAction;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.WantToAppMenu;
import com.solrafen.snappii.ui.view.customListDialog.CustomListDialog;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Besides being the view, this class is the listener for the pager, the page indicator, every page
 * view and the pages' JavaScript bridge, so most page events arrive through the overrides below
 * rather than through separate listener objects.
 */
public class PdfViewer extends FrameLayout implements ViewPager.OnPageChangeListener,
        HasSerializableState, LazyView, PdfFormPagerAdapter.Listener, PdfPageView.PageListener,
        WebAppInterface.WebAppListener, SCanBeChanged, SView<SPdfFormValue>, WaitActivityResult, WantToAppMenu {

    /**
     * Receives onUserInput from onUserInput(); while it is null, changes to the form data are not
     * reported to anyone.
     */
    private UserInputListener inputListener;
    private String controlId;
    /**
     * Assigned by setValue before any loading starts; onPageCreated, getValue, getValuesForPage
     * and getAutofillValues all dereference it, so they assume setValue has already run.
     */
    private SPdfFormValue value;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private ImageButton zoomIn;
    private ImageButton zoomOut;

    /**
     * Stays null until onDocumentPreLoaded runs; collectFieldsFromPages, clearForm, resetForm and
     * processActivityResult check for null so they can be called before the document is ready.
     */
    private PdfFormPagerAdapter pagerAdapter = null;
    /**
     * Follows the pager selection through onPageSelected and is the target page for every action
     * callback and zoom button; it is null until a page view exists for the selected position.
     */
    private PdfPageView currentPageView = null;
    /**
     * Records the last action that ran, its index in the action list it came from and its 1-based
     * page number, so a result coming back from another activity or dialog can reach that action;
     * getState saves it and loadState rebuilds it.
     */
    private CurrentActionState currentActionState = new CurrentActionState();

    private String filePath;
    /**
     * Tasks that need the pager, such as restoring the active page; onDocumentPreLoaded runs each
     * one once and removes it.
     */
    private List<Runnable> afterDocumentPreloaded = new ArrayList<>();
    /**
     * Tasks keyed by zero-based page index (page number minus one); onPageCreated runs each one
     * against the new page view and then removes it, so each task runs at most once.
     */
    private SparseArray<List<PdfPageTask> > afterPageCreated = new SparseArray<>();
    private SnappiiFrame frame;
    private PdfFieldsToolbarWindow toolbarWindow;
    /**
     * onUserInput deletes this file and resets the field on any change to the form data.
     */
    private File savedFile;
    /**
     * Holds an activity result that arrived before the page owning the current action existed;
     * pageStateChanged replays it once that page is loaded or restored. Only one is held, and a
     * later result replaces an earlier one.
     */
    private SBundle pendedActivityResult;
    /**
     * Read from the control config in init; when it is false, a newly added TEXT field gets no
     * default action, while STATIC_TEXT still opens its editor.
     */
    private boolean showDefaultActionForControls = true;

    public PdfViewer(Context context, String controlId) {
        super(context);
        init(controlId);
    }

    /**
     * Returns a single "Help" item when the control's help mode is BOTH or ON_NAVIGATION_BAR, and
     * an empty list otherwise. The item calls showHelpIfNeeded(true), which skips the first-usage
     * check and downloads the help right away.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        PdfFormControl controlById = (PdfFormControl) SnappiiApplication.getConfig().getControlById(getControlId());
        if(controlById.getHelpMessageMode()==HelpMessageMode.BOTH||controlById.getHelpMessageMode()==HelpMessageMode.ON_NAVIGATION_BAR) {
            List<CustomMenuItem> customMenuItems = new ArrayList<>();
            CustomMenuItem customMenuItem = new CustomMenuItem();
            customMenuItem.title = "Help";
            customMenuItem.action = new Runnable() {
                @Override public void run() {
                    showHelpIfNeeded(true);
                }
            };
            customMenuItems.add(customMenuItem);
            return customMenuItems;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The action state and its field are saved only when the current action is an ItemMenuAction.
     * The field is saved so that loadState can rebuild the same action list and pick the action
     * again by its stored indices.
     */
    @Override
    public Serializable getState() {
        Timber.d("getState");
        State state = new State();
        if (currentActionState.currentAction != null && currentActionState.currentAction instanceof ItemMenuAction) {
            state.currentActionState = currentActionState;
            state.fieldForAction = ((ItemMenuAction) currentActionState.currentAction).getItemOptions();
        }
        // Zero-based ViewPager index; loadState passes it back to setCurrentItem once the pager
        // exists.
        state.activePage = viewPager.getCurrentItem();
        return state;
    }

    /**
     * Creates the list for a page index the first time it is needed; tasks added for the same page
     * pile up and run in insertion order.
     */
    private void addAfterPageCreated(int pageNumber, PdfPageTask task) {
        List<PdfPageTask> oldTask = afterPageCreated.get(pageNumber);
        if(oldTask==null) {
            oldTask = new ArrayList<>();
            afterPageCreated.put(pageNumber, oldTask);
        }
        oldTask.add(task);
    }

    @Override
    public void loadState(Serializable state) {
        Timber.d("loadState");
        if (state == null) {
            return;
        }
        final State typedState = (State) state;
        // Falls back to a fresh CurrentActionState so the code below and later callbacks can
        // dereference it without a null check.
        currentActionState = typedState.currentActionState != null ? typedState.currentActionState : new CurrentActionState();
        if (currentActionState != null && typedState.fieldForAction != null) {
            // -2 marks an action chosen from the default actions chooser
            if (currentActionState.currentActionIndex == -2) {
                // The default-actions list is rebuilt from the same field type in the same fixed
                // order, so the saved sub-index selects the same entry; for an IMAGE field the
                // list is photo, library, draw, and a sub-index of 2 gives the DrawImageAction.
                List<MenuAction> actionsForField = getDefaultActionsForField(
                        typedState.fieldForAction);
                currentActionState.currentAction = actionsForField
                        .get(currentActionState.currentActionSubIndex);
            } else {
                // The index was taken with indexOf from a list built by this same method, so it
                // maps back to the same action as long as the field's canEditPositionAndSize and
                // isUserField flags are unchanged; those flags decide whether "Move and resize"
                // and "Delete" occupy positions 0 and 1.
                List<MenuAction> actionsForField = getActionsForField(typedState.fieldForAction);
                currentActionState.currentAction = actionsForField
                        .get(currentActionState.currentActionIndex);
            }
        }
        if (currentActionState != null) {
            // pageNumber is 1-based, while afterPageCreated is keyed by zero-based index;
            // onPageCreated looks tasks up with getPageNumber() - 1, so page 3 is stored under key
            // 2.
            addAfterPageCreated(currentActionState.pageNumber - 1, new PdfPageTask() {
                @Override
                public void run(PdfPageView pdfPageView) {
                    if (currentActionState != null && currentActionState.currentAction instanceof SetValueFromActivityAction) {
                        //create new starter with context Activity
                        SetValueFromActivityAction.ActivityStarter activityStarter = SetValueFromActivityAction.activityStarter((Activity)getContext());
                        SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
                        action.setActivityStarter(activityStarter);
                        action.setFieldValueListener(pdfPageView);
                    }
                }
            });
        }
        // setCurrentItem must wait until the adapter is attached in onDocumentPreLoaded, so the
        // call is queued instead of made here.
        afterDocumentPreloaded.add(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(typedState.activePage);
            }
        });
    }

    /**
     * Wraps a path in "%%" markers, for example "/img/a.jpg" becomes "%%/img/a.jpg%%".
     */
    public static String coverNotUploadedLink(String path) {
        return "%%" + path + "%%";
    }

    /**
     * Blocks the calling thread on the Glide future until the image has decoded, so it has to be
     * called off the main thread; the bitmap is then re-encoded as JPEG over the same path, and
     * that path is returned.
     */
    public static String prepareImage(String path, Context context) throws ExecutionException, InterruptedException {
        Bitmap bitmap = GlideApp.with(context).asBitmap().load(path).submit().get();
        return saveBitmapToFile(bitmap, path);
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing whatever is at the path. Failures are
     * only logged, and the same path is returned in every case.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String path) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            // Closing in finally releases the stream even when compress throws.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
        return path;
    }

    @Override
    public void getLazyValue(LazyValueCallback callback) {
        Timber.d("getLazyValue");
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null");
        }
        List<PdfField> fields = collectFieldsFromPages();
        value.setPdfFormFields(fields);
        if (isAllFieldsValid(fields)) {
            callback.onValueReceived(value);
        } else {
            reportError("Field placed incorrectly");
        }
    }

    @Override
    public boolean onActivityResult(SBundle activityResult) {
        if (activityResult.getControlId().equals(getControlId()) == false) {
            return false;
        }
        try {
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                processActivityResult(activityResult);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return true;
    }

    /**
     * With needConfirm the form is cleared only after "Yes" is tapped in the dialog; without it,
     * clearForm runs right away.
     */
    public void clear(boolean needConfirm) {
        if (needConfirm) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
            adb.setTitle(Utils.getLocalString("pdfFormClearVerify", "Clear Form"))
                    .setMessage(Utils.getLocalString("pdfFormClearMessage", "Are you sure you want to clear all data in form fields?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            clearForm();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            adb.show();
        } else {
            clearForm();
        }
    }

    /**
     * Same confirmation flow as clear, but the positive button restores default values and
     * reapplies data-source autofill through resetForm.
     */
    public void reset(boolean needConfirm) {
        if (needConfirm) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
            adb.setTitle(Utils.getLocalString("pdfFormResetVerify", "Reset Form"))
                    .setMessage(Utils.getLocalString("pdfFormResetMessage", "Are you sure you want to reset to default data in form fields?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            resetForm();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            adb.show();
        } else {
            resetForm();
        }
    }

    /**
     * Routes a result to the current action according to the "activityResultType" string placed in
     * the request bundle. If the pager or the page view holding that action does not exist yet,
     * the result is parked in pendedActivityResult and replayed later by pageStateChanged.
     */
    private void processActivityResult(final SBundle activityResult) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Only a SetValueFromActivityAction can accept an external value; a result for any
                // other action type has no effect.
                if (currentActionState.currentAction instanceof SetValueFromActivityAction) {
                    SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
                    String activityResultType = activityResult.getBundle().getString("activityResultType");
                    Intent data = activityResult.getData();
                    try {
                        switch (activityResultType) {
                            case "drawPhotoOption":
                                processDrawResult(data, action);
                                break;
                            case "scanBarCode":
                                processBarCodeScan(getContext(), getControlId(), data, action);
                                break;
                            case "map":
                                processMapResult(data, action);
                                break;
                            case "photo":
                                // For photos the file path is read from the request bundle's
                                // "output" entry rather than from the returned Intent.
                                String outputPath = activityResult.getBundle().getString("output");
                                processPhotoResult(getControlId(), outputPath, action);
                                break;
                            case "audio":
                                processAudioResult(data, action);
                                break;
                            case "chooseFromLibrary":
                                processChooseFromLibraryResult(getContext(), getControlId(), data, action);
                                break;
                            case "textEdit":
                                processTextEditResult(getContext(), data, action);
                                break;
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }
            }
        };
        // pageNumber is 1-based, so pageNumber - 1 is the adapter position of the page that owns
        // the action.
        if (pagerAdapter == null || pagerAdapter.getPageView(currentActionState.pageNumber - 1) == null) {
            pendedActivityResult = activityResult;
        } else {
            task.run();
        }
    }

    /**
     * Serializable snapshot written by getState and read back by loadState; fieldForAction and
     * currentActionState are set only when an ItemMenuAction was current.
     */
    private static class State implements Serializable {
        private static final long serialVersionUID = 758275682416618666L;
        public CurrentActionState currentActionState;
        public PdfField fieldForAction;
        public int activePage;
        public String stateString = "";
    }

    /*
        Returns true only when all fields are valid
     */
    private boolean isAllFieldsValid(List<PdfField> fields) {
        // An empty list counts as valid, so a form with no fields is returned by getLazyValue.
        for (PdfField field : fields) {
            if (field.isValid == false) {
                return false;
            }
        }
        return true;
    }

    private void init(String controlId) {
        // The view id is derived from controlId's hash, so each control id gets the same id on
        // every creation of this view.
        setId(controlId.hashCode());
        this.controlId = controlId;
        PdfFormControl config = (PdfFormControl) SnappiiApplication.getConfig().getControlById(controlId);
        // Config values are read once here, so a config change takes effect only when a new viewer
        // is built.
        showDefaultActionForControls = config.isShowDefaultControlAction();
        frame = config.getFrame();
        //noinspection ResourceType
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater.from(getContext()).inflate(R.layout.pdf_viewer, this);
        viewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
        pageIndicator = (PageIndicator) findViewById(R.id.pdf_view_page_indicator);

        zoomIn = (ImageButton) findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPageView.zoomIn();
            }
        });
        // Both zoom buttons start hidden; updateZoomingControls and onPageScrollStateChanged show
        // them later.
        zoomIn.setVisibility(View.GONE);
        zoomOut = (ImageButton) findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPageView.zoomOut();
            }
        });
        zoomOut.setVisibility(View.GONE);
        // The add-field popup is created once and reused; newFieldRequest sets its actions and
        // position on each tap.
        toolbarWindow = new PdfFieldsToolbarWindow(getContext());
        toolbarWindow.setOutsideTouchable(true);
        toolbarWindow.setFocusable(true);
        toolbarWindow.setTouchable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        afterPageCreated.clear();
        afterDocumentPreloaded.clear();
    }

    /**
     * Uses a preferences file per control ("PDFFormControlPreferences_" plus the control id) with
     * a "help_shown" flag. needShow is true only in FIRST_USAGE or BOTH mode while the flag is
     * unset. From the menu (ignoreShowMode true, needShow false) the help is downloaded and shown
     * directly; when needShow is true an intro dialog appears whose "See more" button downloads
     * it; in any other case nothing happens.
     */
    private void showHelpIfNeeded(boolean ignoreShowMode) {
        PdfFormControl controlById = (PdfFormControl) SnappiiApplication.getConfig().getControlById(controlId);
        SharedPreferences sp = SnappiiApplication.getInstance().getSharedPreferences("PDFFormControlPreferences_" + controlId, Context.MODE_PRIVATE);
        HelpMessageMode mode = controlById.getHelpMessageMode();
        boolean needShow = (mode == HelpMessageMode.FIRST_USAGE||mode==HelpMessageMode.BOTH) && !sp.getBoolean("help_shown", false);
        final String helpPath = controlById.getHelpMessageUrl();
        final FileDownloadTask downloader = new FileDownloadTask(getContext(), helpPath, true) {
            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);


                File unzipTo = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(helpPath + "_unzipped");
                if(unzipTo==null) {
                    return;
                }
                // An existing folder means the content was already extracted, so unzipping is
                // skipped. A failed unzip deletes the folder, and the downloaded archive is
                // deleted after the attempt either way.
                if(!unzipTo.exists()) {
                    unzipTo.mkdir();
                    if (!FileUtils.unzip(file, unzipTo)) {
                        org.apache.commons.io.FileUtils.deleteQuietly(unzipTo);
                    }
                    file.delete();
                }
                String helpHtmlPath = unzipTo.getPath() + "/index.html";
                if(!helpHtmlPath.startsWith("file://")) {
                    helpHtmlPath = "file://" + helpHtmlPath;
                }
                HelpView helpView = new HelpView();
                helpView.setHelpPath(helpHtmlPath);
                helpView.show(((Activity)getContext()).getFragmentManager(), "HelpView");
            }
        };
        // Setting the flag whenever the dialog is about to appear or the menu is used makes the
        // automatic intro appear at most once per control.
        if (needShow || ignoreShowMode) {//show only first time
            sp.edit().putBoolean("help_shown", true).apply();
        }
        if (!needShow ) {
            if(ignoreShowMode) {//if show from button
                downloader.execute();
            }

            return;
        }


        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setMessage("This PDF form is editable. Tap on a free space to add your own text, image or input field.")
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(Utils.getLocalString("seeMoreButton", "See more"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        downloader.execute();
                    }
                });
        adb.show();
    }

    /**
     * The dialog is not cancelable, so the user must tap OK to close it; unlike showNoPdfError, it
     * leaves the form open.
     */
    private void showNoConnectionError() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setMessage(Utils.getLocalString("noInternetConnection", "'No Internet connection. Can't load PDF"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = adb.create();
        alert.show();
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Builds a new list of nine entries in a fixed order on every call, so each tap gets fresh
     * actions for newFieldRequest to position. Radio buttons use AddRadioControlAction because
     * they need a group and a set of values before they can be created.
     */
    private List<MenuAction> getAddControlActions() {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarTextField", "Text input"), FieldType.TEXT));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarText", "Static text"), FieldType.STATIC_TEXT));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarSignature", "Signature"), FieldType.SIGNATURE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarPhoto", "Photo/Draw"), FieldType.IMAGE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarMap", "Map"), FieldType.MAP_IMAGE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarCode", "Bar/QR code"), FieldType.BARCODE_IMAGE));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarCheckbox", "Checkbox"), FieldType.CHECKBOX));
        actions.add(new AddControlAction(Utils.getLocalString("PDFToolbarDropdown", "Dropdown list"), FieldType.DROPDOWN));
        actions.add(new AddRadioControlAction(Utils.getLocalString("PDFToolbarRadio", "Radio button")));
        return actions;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SPdfFormValue getValue() {
        Timber.d("getValue");
        List<PdfField> fields = collectFieldsFromPages();
        value.setPdfFormFields(fields);
        return value;
    }

    @Override
    public void setValue(SPdfFormValue value) {
        Timber.d("setValue" + value);
        this.value = value;
        clearFieldsFromValue(value);
        String pathToPdf = value.getPath();
        if (StringUtils.isEmpty(pathToPdf)) {
            showNoPdfError();
            return;
        }
        new PdfFormDownloadTask(getContext(), pathToPdf, true, false).execute();

    }

    /**
     * For a data-source action whose submission type is UPDATE, the stored field list is emptied,
     * so onPageCreated finds nothing to restore and pages show the PDF's own fields plus autofill.
     * A missing control, or a null field list, leaves value unchanged.
     */
    private void clearFieldsFromValue(SPdfFormValue value) {
        PdfFormControl control = (PdfFormControl) SnappiiApplication.getConfig().getControlById(getControlId());
        if (control == null) {
            return;
        }
        FormAction action = control.getDataSourceAction();
        if (action != null && action.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE && value.getPdfFormFields() != null) {
            value.getPdfFormFields().clear();
        }
    }

    /**
     * Download task that saves the PDF location into filePath and starts loadPdf on success, or
     * shows a connection or no-PDF error on failure.
     */
    private class PdfFormDownloadTask extends FileDownloadTask {

        private boolean isPreview = false;

        public PdfFormDownloadTask(Context context, String url, boolean needShowDialog, boolean isPreview) {
            super(context, url, needShowDialog);
            this.isPreview = isPreview;
        }

        /**
         * Set in onPreExecute when there is no connection, so a failed download is reported as a
         * connection problem rather than a missing PDF.
         */
        private boolean notConnected = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage(Utils.getLocalString("pdfDownload", "Downloading PDF…"));
            if (!Utils.isConnected()) {
                notConnected = true;
            }
        }


        @Override
        protected File doInBackground(Void... params) {
            String urlToLoad = url;
            Timber.d("Load pdf from " + urlToLoad);
            if (urlToLoad.startsWith("file://")) {
                return new File(Uri.parse(urlToLoad).getPath());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file == null || isHasErrors()) {
                if (notConnected) {
                    showNoConnectionError();
                } else {
                    showNoPdfError();
                }
            } else {
                filePath = file.getPath();
                if(!filePath.startsWith("file://")) {
                    filePath = "file://" + file.getPath();
                }
                loadPdf();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPdf() {
        final WebView webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the app's debuggable flag, so it is on only in
            // debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        new PreloadJsInterface(webView).setWebAppListener(new PreloadJsInterface.WebAppListener() {
            @Override
            public String pathRequested() {
                return filePath;
            }

            @Override
            public void reportPdfInfo(final PdfInfo pdfInfo) {
                Timber.d("PDF info loaded");
                SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions).execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
                    @Override
                    public void allow() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeView(webView);
                                onDocumentPreLoaded(pdfInfo);
                            }
                        });
                    }

                    @Override
                    public void deny() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeView(webView);
                                SnappiiApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
                            }
                        });
                    }
                });
            }

            @Override
            public void requestPassword(String callbackMethod) {
                PdfViewer.this.requestPassword(callbackMethod);
            }
        });
        Timber.d("Load pdf called");
        webView.setVisibility(View.GONE);
        addView(webView);
        // loadUrl is posted so it runs after the WebView has been added to this layout.
        post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/pdfviewer/preload.html");
            }
        });
    }

    @Override
    public void onPageCreated(PdfPageView pageView) {
        pageView.setWebAppListener(this);
        pageView.setPageListener(this);
        pageView.load();
        final int pageNumber = pageView.getPageNumber();
        // Collections2.filter returns a live filtered view of value's field list, not a copy.
        Collection<PdfField> fields = Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField pdfField) {
                return pdfField.page == pageNumber;
            }
        });
        if (fields.isEmpty() == false) {
            pageView.restoreState(fields);
        }

        List<PdfPageTask> pdfPageTasks = afterPageCreated.get(pageView.getPageNumber() - 1);
        if(pdfPageTasks!=null && !pdfPageTasks.isEmpty()) {
            Iterator<PdfPageTask> tasksIterator = pdfPageTasks.iterator();
            while (tasksIterator.hasNext()) {
                tasksIterator.next().run(pageView);
                tasksIterator.remove();
            }
        }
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
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * For a PDF's own TEXT field whose name has a config mapping, the field is first given the
     * type that mapping names; for example a "date" mapping turns it into TEXT_DATE and the page
     * is told through updateFieldSubtype. The action list is then built from the possibly updated
     * type. A single action runs at once, several are offered in a MenuDialog, and an empty list
     * does nothing.
     */
    @Override
    public void requestValue(PdfField field) {
        if(!field.isUserField && field.itemType==FieldType.TEXT) {
            Map<String, PdfFormDataMapping> pdfFormDataMappings = getFieldsMapping();
            String name = field.name;
            if (pdfFormDataMappings!=null&&pdfFormDataMappings.containsKey(name)) {
                PdfFormDataMapping mapping = pdfFormDataMappings.get(name);
                FieldType type = getTextFieldTypeByDataType(mapping.getFieldType());
                if(type!=field.itemType) {
                    field.itemType = type;
                    currentPageView.updateFieldSubtype(field);
                }

            }
        }
        final List<MenuAction> fieldActions = getActionsForField(field);
        for (final MenuAction action : fieldActions) {
            action.setListener(new MenuAction.RunActionListener() {
                @Override
                public void onRun(MenuAction action) {
                    // This index into fieldActions is what loadState uses to pick the action again
                    // from getActionsForField.
                    currentActionState.currentActionIndex = fieldActions.indexOf(action);
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                    currentActionState.currentAction = action;
                }
            });
            if (action instanceof SetItemValueAction) {
                ((SetItemValueAction) action).setFieldValueListener(currentPageView);
            }
        }
        if (fieldActions.size() == 1) {
            fieldActions.get(0).run();
        } else if (!fieldActions.isEmpty()) {
            MenuDialog dialog = new MenuDialog(getContext(), fieldActions);
            dialog.setActionSelectListener(new MenuDialog.ActionSelectedListener<MenuAction>() {
                @Override
                public void onActionSelected(MenuAction action) {
                    // The dialog path records the action and page here before running it; the
                    // action's own RunActionListener is set above as well.
                    currentActionState.currentAction = action;
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                    if (action instanceof SetItemValueAction) {
                        ((SetItemValueAction) action).setFieldValueListener(currentPageView);
                    }
                    action.run();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns an empty map when the control is not found, otherwise the config's mappings;
     * requestValue looks them up by PDF field name. Any change to the map's contents changes which
     * fields are retyped and which are autofilled.
     */
    private Map<String, PdfFormDataMapping> getFieldsMapping() {
        Map<String, PdfFormDataMapping> mapping = new HashMap<>();

        final PdfFormControl controlById = (PdfFormControl) SnappiiApplication.getConfig().getControlById(getControlId());
        if (controlById != null) {
            mapping = controlById.getPdfFormDataMappings();
        }
        return mapping;
    }

    @Override
    public void newFieldRequest(final int x, final int y) {
        if (currentPageView == null) {
            return;
        }
        final WebView pdfView = currentPageView.getPdfView();
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                // Any popup still open from an earlier tap is dismissed before it is reused.
                if (toolbarWindow.isShowing()) {
                    toolbarWindow.dismiss();
                }
                int[] wLoc = new int[2];

                pdfView.getLocationOnScreen(wLoc);

                List<MenuAction> actions = getAddControlActions();
                for (MenuAction actionC : actions) {
                    // AddRadioControlAction extends AddControlAction, so the radio entry also
                    // receives the tap position.
                    if (actionC instanceof AddControlAction) {
                        ((AddControlAction) actionC).setPosition(x, y);
                    }
                }
                toolbarWindow.setActions(actions);
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                toolbarWindow.showAtLocation(pdfView, Gravity.TOP | Gravity.LEFT, (int) (wLoc[0] + x * metrics.density), (int) (wLoc[1] + y * metrics.density));

            }
        });
    }

    public void setMultiline(PdfField item, boolean multiline) {
        currentPageView.setMultiline(item, multiline);
    }

    @Override
    public String pathRequested() {
        return filePath;
    }

    @Override
    public void reportFieldChanged(boolean userField, final PdfField field) {
        if (field != null) {
            if (field.itemType == FieldType.RADIO && Objects.equal(field.value, field.enableValue)) {
                int pageCount = pagerAdapter.getCount();
                for (int i = 0; i < pageCount; i++) {
                    final PdfPageView pageView = pagerAdapter.getPageView(i);
                    if (pageView != null) {
                        for (PdfField fieldToCheck : pageView.getFields()) {
                            if (fieldToCheck.itemType == FieldType.RADIO && Objects.equal(fieldToCheck.name, field.name)) {
                                // fieldId together with page identifies the changed field itself,
                                // which must not be switched off.
                                boolean isSamePage = field.fieldId == fieldToCheck.fieldId && field.page == fieldToCheck.page;
                                if (!isSamePage && !Objects.equal(fieldToCheck.value, fieldToCheck.disableValue)) {
                                    pageView.setFieldValue(fieldToCheck, fieldToCheck.disableValue);
                                    pageView.setSelected(fieldToCheck, false);
                                }
                            }
                        }
                    } else {
                        Timber.w("Page view for page: " + field.page + " is null");
                    }
                }
            }
        }
        // User input is reported unless the value equals the field's default; a null field is
        // always reported.
        if (field == null || !org.apache.commons.lang3.StringUtils.equals(field.defaultValue, field.value)) {
            onUserInput();
        }
    }

    @Override
    public void reportPdfInfo(final PdfInfo pdfInfo) {
        SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions).execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
            @Override
            public void allow() {
                //do nothing
            }

            @Override
            public void deny() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        SnappiiApplication.getFormManager().popForm(new SFormValue(), false);
                    }
                });
            }
        });
        if (pdfInfo.permissions.isAnythingPermitted()) {
            passwordProtected();
        }

    }

    private void passwordProtected() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setMessage("This PDF document is protected from changes and not supported");
        adb.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SnappiiApplication.getFormManager().popForm(new SFormValue(), false);
                dialogInterface.dismiss();
            }
        });
        adb.show();
    }

    @Override
    public void requestPassword(String callbackMethod) {
        SecurityHandlersFactory.getPasswordHandler().execute(getContext(), new PasswordHandler.Callback() {
            @Override
            public void cancelled() {
                SnappiiApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
            }
        });
    }

    @Override
    public void setUserInputListener(UserInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void onPageSelected(int position) {
        final PdfPageView pageView = pagerAdapter.getPageView(position);
        if(pageView!=null) {
            updateZoomingControls(pageView);
            pageView.setSelected();
        }
        this.currentPageView = pageView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            zoomIn.setVisibility(View.GONE);
            zoomOut.setVisibility(View.GONE);
        } else {
            zoomIn.setVisibility(View.VISIBLE);
            zoomOut.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setCurrentField(PdfField field) {
    }

    @Override
    public void pageStateChanged(final PdfPageView pageView) {
        post(new Runnable() {
            @Override
            public void run() {
                updateZoomingControls(pageView);
            }
        });
        if (
                pageView.getPageState() == PdfPageView.PageState.LOADED && !pageView.isNeedRestoreState() ||
                        pageView.isNeedRestoreState() && pageView.getPageState() == PdfPageView.PageState.STATE_RESTORED) {
            // Both sides are 1-based page numbers, so only the page on which the action started
            // replays the result.
            if (currentActionState != null && currentActionState.currentAction != null && currentActionState.pageNumber == pageView.getPageNumber()) {
                if (pendedActivityResult != null) {
                    processActivityResult(pendedActivityResult);
                    pendedActivityResult = null;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pageView = pagerAdapter.getPageView(i);
                if (pageView != null) {
                    pageView.destroy();
                }
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void pageScaleChanged(PdfPageView pdfPageView) {
        updateZoomingControls(pdfPageView);
    }

    /**
     * Events from any page other than the selected one are ignored; the selected page number is
     * the pager's zero-based index plus one. States ordered at or after LOADED count as loaded.
     * The 0.01 tolerance treats a scale of 1.005 with a minimum of 1.0 as already at the minimum,
     * which disables zoom-out.
     */
    private void updateZoomingControls(final PdfPageView pageView) {
        if (pageView.getPageNumber() != viewPager.getCurrentItem() + 1) {
            return;
        }
        final boolean pageLoaded = pageView.getPageState().compareTo(PdfPageView.PageState.LOADED) >= 0;
        zoomOut.setVisibility(pageLoaded ? VISIBLE : GONE);
        zoomIn.setVisibility(pageLoaded ? VISIBLE : GONE);
        boolean scaleAtMin = Math.abs(pageView.getPageScale() - pageView.getMinScale()) < 0.01f;
        boolean scaleAtMax = Math.abs(pageView.getMaxScale() - pageView.getPageScale()) < 0.01f;
        zoomOut.setEnabled(pageLoaded && !scaleAtMin);
        zoomIn.setEnabled(pageLoaded && !scaleAtMax);
    }

    /**
     * Fields are gathered in page order from live page views only; before the pager exists, the
     * result is an immutable empty list.
     */
    private List<PdfField> collectFieldsFromPages() {
        if (pagerAdapter == null) {
            return Collections.emptyList();
        }
        List<PdfField> fields = new ArrayList<>();
        int pageCount = pagerAdapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView != null) {
                fields.addAll(pageView.getFields());
            }
        }
        return fields;
    }

    /**
     * Local call for clear
     */
    private void clearForm() {
        if (pagerAdapter == null) {
            return;
        }
        if(currentPageView!=null) {
            currentPageView.clear();
        }
        //clear all pages except the current one, which is cleared above
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView == currentPageView&&currentPageView!=null) {
                continue;
            }
            if (pageView != null) {
                for (PdfField pdfField : pageView.getFields()) {
                    pdfField.clear();
                }
                pageView.clear();
            } else {
                final Collection<PdfField> fields = getValuesForPage(i);
                for (PdfField field : fields) {
                    field.clear();
                }
            }
        }

    }

    /**
     * i is a zero-based adapter index, while PdfField.page is 1-based, so index 0 selects fields
     * on page 1. The result is a live filtered view of value's field list.
     */
    private Collection<PdfField> getValuesForPage(final int i) {
        return Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField pdfField) {
                final int pageNumber = i + 1;
                return pdfField.page == pageNumber;
            }
        });
    }

    /**
     * Maps a config data-type string to a text field subtype; for example "numeric" gives
     * TEXT_NUMBER, and any unlisted string stays TEXT.
     */
    private FieldType getTextFieldTypeByDataType(String fieldType) {
        FieldType result = FieldType.TEXT;
        switch (fieldType){
            case "time":
                result = FieldType.TEXT_TIME;
            break;
            case "date":
                result = FieldType.TEXT_DATE;
                break;
            case "datetime":
                result = FieldType.TEXT_DATETIME;
                break;
            case "location":
                result = FieldType.TEXT_LOCATION;
                break;
            case "numeric":
                result = FieldType.TEXT_NUMBER;
                break;
            case "address":
                result = FieldType.TEXT_ADDRESS;
                break;
            case "image":
                result = FieldType.TEXT_IMAGE;
                break;
            case "audio":
                result = FieldType.AUDIO;
                break;
        }
        return result;
    }

    /**
     * Local call for reset
     */
    private void resetForm() {
        if (pagerAdapter == null) {
            return;
        }
        Map<String,String> autoFillValues = getAutofillValues();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView != null) {
                for (PdfField pdfField : pageView.getFields()) {
                    pdfField.reset();
                }
                pageView.reset();
            } else {
                final Collection<PdfField> fields = getValuesForPage(i);
                for (PdfField field : fields) {
                    field.reset();
                }
            }
        }

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PdfPageView pageView = pagerAdapter.getPageView(i);
            if (pageView != null) {
                for (PdfField pdfField : pageView.getFields()) {
                    String fieldName = pdfField.name;
                    if(autoFillValues.containsKey(fieldName)) {
                        pageView.autoFillField(pdfField, autoFillValues.get(fieldName));
                    }
                }
            }
        }
    }

    @Override
    public void reportError(final String reason) {
        Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the pager once preload has confirmed permissions. The adapter receives the page
     * template, the page count, this viewer as listener, the field mappings and the autofill
     * values. An offscreen limit of 2 keeps up to two pages on each side alive, which bounds which
     * fields collectFieldsFromPages and the radio sync can see.
     */
    private void onDocumentPreLoaded(final PdfInfo pdfInfo) {
        showHelpIfNeeded(false);
        Timber.d("PDF document preloaded");
        pagerAdapter = new PdfFormPagerAdapter("file:///android_asset/pdfviewer/index.html", pdfInfo.pagesCount, this, getFieldsMapping(),getAutofillValues());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        if (pageIndicator instanceof UnderlinePageIndicator) {
            ((UnderlinePageIndicator) pageIndicator).setFades(false);
        }
        ((View) pageIndicator).setVisibility(VISIBLE);
        pageIndicator.setViewPager(viewPager);
        // The indicator forwards page changes to this viewer, so onPageSelected and
        // onPageScrollStateChanged are driven through it.
        pageIndicator.setOnPageChangeListener(this);
        // Queued tasks run only after the adapter is set, so a restored active page can now take
        // effect.
        Iterator<Runnable> tasksIterator = afterDocumentPreloaded.iterator();
        while (tasksIterator.hasNext()) {
            tasksIterator.next().run();
            tasksIterator.remove();
        }
        ((View) pageIndicator).post(new Runnable() {
            @Override
            public void run() {
                // ViewPager does not report its initial page as a selection, so it is selected by
                // hand after layout; this sets currentPageView and the zoom buttons.
                onPageSelected(viewPager.getCurrentItem());
            }
        });
        if (pdfInfo.pagesCount == 1) {
            ((View) pageIndicator).setVisibility(GONE);
        }
    }

    /**
     * Builds a map from PDF input field id to the data-source value of each mapping marked
     * fill-from-data-source; the value may be null if the raw values lack that field id. A
     * TEXT_DATE value is converted from a UTC datetime string to local display form, and if
     * parsing fails the raw string is kept. Without a data-source item, the map is empty.
     */
    private Map<String, String> getAutofillValues() {
        Map<String, String> autoFillValues = new HashMap<>();
        DatasourceItem dataSourceItem = value.getDataSourceItem();
        if (dataSourceItem != null) {
            Map<String, String> rawValues = dataSourceItem.getRawValues();
            Map<String, PdfFormDataMapping> fieldsMapping = getFieldsMapping();
            for (String key : fieldsMapping.keySet()) {
                PdfFormDataMapping mapping = fieldsMapping.get(key);
                if (mapping.isFillFromDs()) {
                    String inputFieldId = mapping.getInputFieldId();
                    String fieldValue = rawValues.get(mapping.getFieldId());
                    if (mapping.getPdfFieldType() == FieldType.TEXT_DATE) {
                        try {
                            fieldValue = DateTimeUtils.convertDateToLocalString(DateTimeUtils.parseUTCStringDate(fieldValue, "datetime"), "datetime");
                        } catch (Exception e) {
                            Timber.d(e.getMessage());
                        }
                    }
                    autoFillValues.put(inputFieldId, fieldValue);
                }
            }
        }
        return autoFillValues;
    }

    @Override
    public void fieldAdded(PdfField field) {
        onUserInput();
        List<MenuAction> actions = getDefaultActionsForField(field);
        if (actions == null || actions.isEmpty()) {
            return;
        }
        MenuAction action;
        if (actions.size() > 1) {
            action = createActionsChooser(actions);
        } else {
            action = actions.get(0);
            action.setListener(new MenuAction.RunActionListener() {
                @Override
                public void onRun(MenuAction action) {
                    currentActionState.currentAction = action;
                    currentActionState.currentActionSubIndex = 0;
                    currentActionState.currentActionIndex = -2;
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                }
            });
        }
        if (action instanceof SetItemValueAction) {
            ((SetItemValueAction) action).setFieldValueListener(currentPageView);
        }
        action.run();
    }

    /**
     * Builds an untitled chooser over the given actions. On selection it records index -2 and the
     * chosen position as the sub-index, sets the page's field listener and runs the action.
     */
    private ChooseActionDialogAction createActionsChooser(final List<MenuAction> actions) {
        return new ChooseActionDialogAction(getContext(), "", actions, new MenuDialog.ActionSelectedListener<MenuAction>() {
            @Override
            public void onActionSelected(MenuAction action) {
                currentActionState.currentAction = action;
                currentActionState.currentActionIndex = -2;
                currentActionState.currentActionSubIndex = actions.indexOf(action);
                currentActionState.pageNumber = currentPageView.getPageNumber();
                if (action instanceof SetItemValueAction) {
                    ((SetItemValueAction) action).setFieldValueListener(currentPageView);
                }
                action.run();
            }
        });
    }

    static void processPhotoResult(String controlId, String path, SetValueFromActivityAction action) {
        Uri photoUri = Uri.parse(path);
        action.setExternalValue(photoUri.getPath());
    }

    /**
     * Resolves the picked content URI to a local file for this control; when that fails, the
     * action receives no value.
     */
    static void processChooseFromLibraryResult(Context context, String controlId, Intent data, SetValueFromActivityAction action) {
        File photo = FileUtils.resolveContent(context, controlId, "", data.getData());
        if (photo == null) {
            return;
        }
        action.setExternalValue(photo.getAbsolutePath());
    }

    /**
     * Packs the picker's coordinates, address and rendered image file path from the Intent extras
     * into one SLocationValue for the action.
     */
    static void processMapResult(Intent data, SetValueFromActivityAction action) {
        Bundle bundle = data.getExtras();
        double longitude = bundle.getDouble("longitude");
        double latitude = bundle.getDouble("latitude");
        String address = bundle.getString("address");
        String path = bundle.getString("file");
        SLocationValue sLocationValue = new SLocationValue(latitude, longitude, address);
        sLocationValue.setPath(path);
        action.setExternalValue(sLocationValue);
    }

    /**
     * Decoding runs through EncodeCodeHelper from an empty SCodeValue plus the scanner Intent; the
     * action receives the code only when onSuccess fires.
     */
    static void processBarCodeScan(final Context context, final String controlId, Intent data, final SetValueFromActivityAction action) {
        SCodeValue value = new SCodeValue();
        EncodeCodeHelper encodeCodeHelper = new EncodeCodeHelper();
        encodeCodeHelper.setHandler(new AsyncHandler<SCodeValue>() {
            @Override
            public void onSuccess(SCodeValue barcode) {
                action.setExternalValue(barcode);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        encodeCodeHelper.encodeFrom(context, value, data, null);
    }

    static void processDrawResult(Intent data, final SetValueFromActivityAction action) throws IOException {
        String dataString = data.getExtras().getString("image_uri");
        File file = new File(dataString);
        if (StringUtils.isNotEmpty(dataString)) {
            action.setExternalValue(Uri.fromFile(file).toString());
        }
    }

    /**
     * Reads the text and multiline flag that CustomTextDialog returns under its result keys;
     * multiline defaults to false when absent.
     */
    private void processTextEditResult(final Context context, Intent data, final SetValueFromActivityAction action) {
        EditTextResult result = new EditTextResult();
        result.isMultiline = data.getBooleanExtra("com.solrafen.snappii.ui.view.PDFForms.CustomTextDialog.RESULT_MULTILINE_KEY", false);
        result.text = data.getStringExtra("com.solrafen.snappii.ui.view.PDFForms.CustomTextDialog.RESULT_TEXT_KEY");
        action.setExternalValue(result);
    }

    /**
     * Carries the edited text and multiline choice from processTextEditResult to
     * EditTextFieldValueAction.setExternalValue.
     */
    static class EditTextResult {
        public boolean isMultiline;
        public String text;
    }

    /**
     * Uses the path of the returned data URI and passes it on as a file URI string, as in
     * processDrawResult.
     */
    private void processAudioResult(Intent data, SetValueFromActivityAction action) {
        String dataString = data.getData().getPath();
        File file = new File(dataString);
        if (StringUtils.isNotEmpty(dataString)) {
            action.setExternalValue(Uri.fromFile(file).toString());
        }
    }

    /**
     * Actions offered right after a field is added. RADIO and CHECKBOX get null, and so does TEXT
     * when default actions are turned off; types without a case get an empty list. fieldAdded
     * handles both null and empty, while loadState indexes into the list directly.
     */
    private List<MenuAction> getDefaultActionsForField(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        switch (field.itemType) {
            case SIGNATURE:
                actions.add(new DrawImageAction(getContext(), getControlId(), "", field, DrawImageAction.IMAGE_TYPE));
                break;
            case IMAGE:
                actions.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", field, SetPhotoValueAction.PHOTO_TYPE));
                actions.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", field, ChooseImageFromLibraryAction.IMAGE_TYPE));
                actions.add(new DrawImageAction(getContext(), getControlId(), "Draw", field, DrawImageAction.IMAGE_TYPE, true));
                break;
            case STATIC_TEXT:
            case TEXT:
                if (!showDefaultActionForControls && field.itemType != FieldType.STATIC_TEXT) {
                    return null;
                }
                actions.add(new EditTextFieldValueAction(getContext(), "", field, getControlId()));
                break;
            case BARCODE_IMAGE:
            case QR_CODE_IMAGE:
                actions.add(new SetBarCodeValueAction(getContext(), getControlId(), "", field, SetBarCodeValueAction.IMAGE_TYPE));
                break;
            case DROPDOWN:
                actions.add(new EditDropdownFieldOptions("", field));
                break;
            case RADIO:
            case CHECKBOX: {
                return null;
            }
            case MAP_IMAGE:
                actions.add(new SetMapValueAction(getContext(), getControlId(), "", field, SetMapValueAction.MAP_IMAGE));
                break;
        }
        return actions;
    }

    /**
     * Actions offered when an existing field is tapped, chosen by field type. Afterwards "Move and
     * resize" is inserted at position 0 and "Delete" at position 1. For example, a movable user
     * TEXT field gets [Move and resize, Delete, Edit, Font size].
     */
    private List<MenuAction> getActionsForField(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        switch (field.itemType) {
            case TEXT_NUMBER:
                actions.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), field, getControlId()));
                break;
            case STATIC_TEXT:
            case TEXT:
                actions.addAll(getTextFieldActions(field));
                break;
            case IMAGE:
                actions.addAll(getImageFieldActions(field));
                break;
            case SIGNATURE:
                actions.addAll(getSignatureFieldActions(field));
                break;
            case CHECKBOX:
                actions.addAll(getCheckboxFieldActions(field));
                break;
            case RADIO:
                actions.addAll(getRadioFieldActions(field));
                break;
            case DROPDOWN:
                actions.addAll(getDropdownFieldActions(field));
                break;
            case BARCODE_IMAGE:
            case QR_CODE_IMAGE:
                actions.addAll(getBarcodeFieldActions(field));
                break;
            case MAP_IMAGE:
                actions.addAll(getMapImageFieldActions(field));
                break;
            case TEXT_DATE:
                actions.add(new SetDateTimeValueAction(getContext(), "", field, true, false));
                break;
            case TEXT_TIME:
                actions.add(new SetDateTimeValueAction(getContext(), "", field, false, true));
                break;
            case TEXT_DATETIME:
                actions.add(new SetDateTimeValueAction(getContext(), "", field, true, true));
                break;
            case TEXT_LOCATION:
                actions.add(new SetMapValueAction(getContext(), getControlId(), "", field, SetMapValueAction.MAP_COORDINATES));
            break;
            case TEXT_ADDRESS:
                actions.add(new SetMapValueAction(getContext(), getControlId(), "", field, SetMapValueAction.MAP_ADDRESS));
            break;
            case AUDIO:
                actions.add(new SetAudioValueAction(getContext(), getControlId(), "", field));
                break;
            case TEXT_IMAGE:
                // The four link-producing actions are grouped into one chooser, so the field's
                // menu shows them as a single entry.
                List<MenuAction> imageActions = new ArrayList<>();
                imageActions.add(new DrawImageAction(getContext(), getControlId(), "Signature link", field, DrawImageAction.LINK_TYPE));
                imageActions.add(new SetPhotoValueAction(getContext(), getControlId(), "Link on photo", field, SetPhotoValueAction.LINK_TYPE));
                imageActions.add(new SetMapValueAction(getContext(), getControlId(), "Link to map image", field, SetMapValueAction.MAP_IMAGE_LINK));
                imageActions.add(new SetBarCodeValueAction(getContext(), getControlId(), "Link to bar/qr image", field, SetBarCodeValueAction.LINK_TYPE));
                actions.add(createActionsChooser(imageActions));
                break;
            default:
                break;
        }
        if (field.canEditPositionAndSize) {
            actions.add(0, new EditSizeAndPositionAction(Utils.getLocalString("PDFInputViewAdjustSize", "Move and resize"), field));
        }
        if (field.isUserField) {
            actions.add(1, new RemoveFieldAction(Utils.getLocalString("PDFInputViewDelete", "Delete"), field));
        }
        return actions;
    }

    /**
     * Edit re-opens the map picker in image mode, and Clear empties the field; barcode, checkbox
     * and signature fields follow the same two-entry pattern.
     */
    private List<MenuAction> getMapImageFieldActions(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new SetMapValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), field, SetMapValueAction.MAP_IMAGE));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
        return actions;
    }

    private List<MenuAction> getBarcodeFieldActions(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new SetBarCodeValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewScan", "Scan"), field, SetBarCodeValueAction.IMAGE_TYPE));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
        return actions;
    }

    /**
     * The first entry reads Select or Deselect depending on the field's current value when this
     * list is built.
     */
    private List<MenuAction> getCheckboxFieldActions(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new ChangeCheckedStateAction(Utils.getLocalString("PDFCheckboxSelect", "Select"),
                Utils.getLocalString("PDFCheckboxDeselect", "Deselect"), field));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
        return actions;
    }

    /**
     * Select sets the field to its enableValue, after which reportFieldChanged switches off the
     * rest of its group.
     */
    private List<MenuAction> getRadioFieldActions(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new CheckRadioButtonAction(Utils.getLocalString("PDFCheckboxSelect", "Select"), field));
        actions.add(new EditRadioButtonOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), field));
        return actions;
    }

    /**
     * "Choose value" appears only when the field has options. Property editing, font size and
     * Clear appear only for user-added fields, so a PDF dropdown without options gets an empty
     * list and a tap does nothing.
     */
    private List<MenuAction> getDropdownFieldActions(final PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        if (field.options != null && !field.options.isEmpty()) {
            actions.add(new ChooseDropdownValue("Choose value", field));
        }
        if (field.isUserField) {
            actions.add(new EditDropdownFieldOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), field));
            actions.add(new ChangeFontSizeAction(getContext(), "Font size", field, new ChangeFontSizeAction.FontChangedListener() {
                @Override
                public void fontChanged(PdfField pdfField, int newFontSize) {
                    // The font change goes to whichever page is current when the change is made,
                    // not when the list was built.
                    currentPageView.setFontSize(field, newFontSize);
                }
            }));
            actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
        }
        return actions;
    }

    private List<MenuAction> getSignatureFieldActions(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), field, DrawImageAction.IMAGE_TYPE));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
        return actions;
    }

    private List<MenuAction> getImageFieldActions(PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", field, SetPhotoValueAction.PHOTO_TYPE));
        actions.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", field, ChooseImageFromLibraryAction.IMAGE_TYPE));
        actions.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewAnnotate", "Draw on Photo"), field, DrawImageAction.IMAGE_TYPE));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), field));
        return actions;
    }

    /**
     * Edit is always offered; font size only for user-added fields.
     */
    private List<MenuAction> getTextFieldActions(final PdfField field) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), field, getControlId()));
        if (field.isUserField) {
            actions.add(new ChangeFontSizeAction(getContext(), "Font size", field, new ChangeFontSizeAction.FontChangedListener() {
                @Override
                public void fontChanged(PdfField pdfField, int newFontSize) {
                    currentPageView.setFontSize(field, newFontSize);
                }
            }));
        }
        return actions;
    }

    /**
     * Any saved output file is deleted and forgotten before the listener is told that the data
     * changed.
     */
    private void onUserInput() {
        if (savedFile != null) {
            savedFile.delete();
            savedFile = null;
        }
        if (inputListener != null) {
            inputListener.onUserInput();
        }
    }

    /**
     * Tapping OK closes the form for this control, so a missing PDF path ends the editing session.
     */
    private void showNoPdfError() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setMessage("No PDF document attached")
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        SnappiiApplication.getFormManager().popForm(new SFormValue(controlId), false);
                    }
                });
        adb.show();
    }

    @Override
    public void setSViewListener(SViewListener viewListener) {

    }

    @Override
    public void interactionWithField(boolean interaction) {

    }

    @Override
    public void onDocumentLoaded() {

    }

    @Override
    public void pageSizeChanged(int page, float width, float height, float offsetX, float offsetY) {

    }

    @Override
    public void renderProgress(int current, int total) {

    }

    @Override
    public void scaleChanged(float scale, float minScale, float maxScale) {

    }

    @Override
    public void stateRestored() {

    }

    /**
     * Adds a new user field of a fixed type to the current page. An x or y of -1 means no position
     * was given, and the coordinates are then left out of the parameters.
     */
    class AddControlAction extends MenuAction {

        private int x = -1;
        private int y = -1;
        private FieldType controlType;

        public AddControlAction(String title, FieldType controlType) {
            super(title);
            this.controlType = controlType;
        }

        @Override
        public int getIcon() {
            switch (controlType) {
                case IMAGE:
                    return R.drawable.image_from_gallery;
                case DROPDOWN:
                    return R.drawable.dropdown_list;
                case BARCODE_IMAGE:
                case QR_CODE_IMAGE:
                    return R.drawable.barcode_image;
                case SIGNATURE:
                    return R.drawable.signature;
                case CHECKBOX:
                    return R.drawable.checkbox;
                case TEXT:
                    return R.drawable.text_field;
                case RADIO:
                    return R.drawable.radio_button;
                case STATIC_TEXT:
                    return R.drawable.static_text;
                case MAP_IMAGE:
                    return R.drawable.map_image;
                default:
                    return 0;
            }
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public void run() {
            // The field is created through the page's JavaScript bridge with JSON such as
            // {"x":10,"y":20} plus the type's subtype when it is not blank, and the change is then
            // reported as user input.
            super.run();
            JsonObject params = getFunctionParams(new JsonObject());
            currentPageView.addUserField(controlType, params.toString());
            onUserInput();
        }

        protected JsonObject getFunctionParams(JsonObject object) {
            if (x != -1 && y != -1) {
                object.addProperty("x", x);
                object.addProperty("y", y);
            }
            if (org.apache.commons.lang3.StringUtils.isNotBlank(controlType.subtype)) {
                object.addProperty("subtype", controlType.subtype);
            }
            return object;
        }

        protected FieldType getControlType() {
            return controlType;
        }
    }

    /**
     * Before it adds radio fields, this action asks the page for the existing group names, which
     * arrive as a JSON array of strings, and lets the user pick a group and its values. One radio
     * field per value is then created in a single call.
     */
    class AddRadioControlAction extends AddControlAction {

        private String groupName;
        private List<String> values;

        public AddRadioControlAction(String title) {
            super(title, FieldType.RADIO);
        }

        @Override
        public void run() {
            currentPageView.getRadioGroups(new AsyncHandler<String>() {
                @Override
                public void onSuccess(String data) {
                    List<String> data1 = new ArrayList<>();
                    JsonArray asJsonArray = new JsonParser().parse(data).getAsJsonArray();
                    for (JsonElement element : asJsonArray) {
                        data1.add(element.getAsString());
                    }

                    AddRadioGroupDialog addRadioGroupDialog = new AddRadioGroupDialog(PdfViewer.this.getContext(),
                            R.style.CustomTheme_Dialog);
                    addRadioGroupDialog.setGroups(data1);
                    addRadioGroupDialog.setEditCompleteListener(new AddRadioGroupDialog.OnEditCompleteListener() {
                        @Override
                        public void complete(String group, List<String> values) {
                            // groupName and values must be set here before getFunctionParams runs,
                            // because the override below iterates values.
                            groupName = group;
                            AddRadioControlAction.this.values = values;
                            JsonObject params = new JsonObject();
                            params = getFunctionParams(params);
                            currentPageView.addMultipleUserFields(getControlType(),
                                    params.toString());
                        }
                    });
                    addRadioGroupDialog.show();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }

        @Override
        protected JsonObject getFunctionParams(JsonObject js) {
            JsonArray controls = new JsonArray();
            for (String value : values) {
                JsonObject control = new JsonObject();
                control.addProperty("enableValue", value);
                control.addProperty("groupName", groupName);
                controls.add(control);
            }
            js.add("controls", controls);
            js.addProperty("alignment", "vertical");
            return super.getFunctionParams(js);
        }

        @Override
        public int getIcon() {
            return R.drawable.radio_button;
        }
    }

    class EditSizeAndPositionAction extends ItemMenuAction {


        public EditSizeAndPositionAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            // Enters the page's resize/move mode for this field by calling
            // editSizeAndPosition(fieldId, true) in the page's JavaScript.
            currentPageView.getJsInterface().callJavascript("editSizeAndPosition(" + getItemOptions().fieldId + ", true);");
        }

        @Override
        public int getIcon() {
            return 0;
        }
    }


    class ClearFieldAction extends ItemMenuAction {


        public ClearFieldAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            // Empties the field's value through the current page; this is also the OK action in
            // ChooseDropdownValue when nothing is checked.
            currentPageView.clearField(getItemOptions());
        }

        @Override
        public int getIcon() {
            return R.drawable.clear_form;
        }
    }


    class RemoveFieldAction extends ItemMenuAction {


        public RemoveFieldAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            // Removes the field from the current page; getActionsForField offers this only for
            // user-added fields.
            currentPageView.removeField(getItemOptions());
        }

        @Override
        public int getIcon() {
            return 0;
        }
    }

    /**
     * Shows a single-choice list of the field's options with the current value pre-checked. OK
     * either sets the checked option through SetDropdownValueAction or, when no position is
     * checked, clears the field.
     */
    class ChooseDropdownValue extends ItemMenuAction {

        public ChooseDropdownValue(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            List<SetDropdownValueAction> options = new ArrayList<>();
            for (Option option : getItemOptions().options) {
                options.add(new SetDropdownValueAction(option, getItemOptions()));
            }
            final ArrayAdapter<SetDropdownValueAction> adapter = new ArrayAdapter<>(PdfViewer.this.getContext(),
                    android.R.layout.select_dialog_singlechoice, options);
            final CustomListDialog menuDialog = new CustomListDialog(PdfViewer.this.getContext(), false, null);
            menuDialog.getListView().setAdapter(adapter);
            menuDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int checkedItemPosition = ((CustomListDialog) dialog).getListView().getCheckedItemPosition();
                    if (checkedItemPosition == ListView.INVALID_POSITION) {
                        new ClearFieldAction("", getItemOptions()).run();
                    } else {
                        SetDropdownValueAction item = adapter.getItem(checkedItemPosition);
                        item.setFieldValueListener(currentPageView);
                        item.run();
                    }
                }
            };
            menuDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), listener);
            menuDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Remains -1 when no option's value equals the field's value, so nothing is
            // pre-checked; with options "r" and "g" and value "g", index 1 is checked.
            int isChecked = -1;
            int index = 0;
            for (Option option : getItemOptions().options) {
                if (option.value.equals(getItemOptions().value)) {
                    isChecked = index;
                    break;
                }
                index++;
            }
            menuDialog.setCanceledOnTouchOutside(false);
            menuDialog.getClearButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the selection leaves no valid checked position, so OK then takes
                    // the clear branch.
                    menuDialog.getListView().setItemChecked(-1, true);
                }
            });
            menuDialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));
            menuDialog.getListView().setItemChecked(isChecked, true);
            menuDialog.show();
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }
    }

    /**
     * The dialog edits a copy of the options list. On completion the result is sent to the page as
     * a JSON array of title/value objects, for example [{"title":"Red","value":"r"}].
     */
    class EditDropdownFieldOptions extends ItemMenuAction {
        public EditDropdownFieldOptions(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            final PdfField currentField = getItemOptions();
            List<Option> options = new ArrayList<>();
            if(currentField.options!=null) {
                options.addAll(currentField.options);
            }
            final EditDropdownOptionsDialog editDropdownOptionsDialog = new EditDropdownOptionsDialog(PdfViewer.this.getContext(), options);

            editDropdownOptionsDialog.setTitle(Utils.getLocalString("pdfFieldPropertiesTitle", "Properties"));

            editDropdownOptionsDialog.setEditCompleteListener(new EditDropdownOptionsDialog.OnEditCompleteListener() {
                @Override
                public void complete(List<Option> optionList) {
                    JsonArray jsonArray = new JsonArray();
                    for (Option o: optionList) {
                        JsonObject optionObject = new JsonObject();
                        optionObject.addProperty("title", o.title);
                        optionObject.addProperty("value", o.value);
                        jsonArray.add(optionObject);
                    }
                    currentPageView.setFieldOptions(currentField, jsonArray.toString());
                }
            });
            editDropdownOptionsDialog.show();
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }
    }

    /**
     * Fetches the existing group names for autocomplete, then shows a dialog prefilled with the
     * field's group name and enableValue. OK sends {"groupName":...,"value":...} to the page.
     */
    class EditRadioButtonOptions extends ItemMenuAction {
        public EditRadioButtonOptions(String title, final PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            currentPageView.getRadioGroups(new AsyncHandler<String>() {
                @Override
                public void onSuccess(String data) {
                    final List<String> data1 = new ArrayList<>();
                    JsonArray asJsonArray = new JsonParser().parse(data).getAsJsonArray();
                    for (JsonElement element : asJsonArray) {
                        data1.add(element.getAsString());
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewer.this.getContext());
                    View dialogView = View.inflate(PdfViewer.this.getContext(), R.layout.edit_radio_options_dialog, null);
                    final ImageButton showGroupsButton = (ImageButton) dialogView.findViewById(R.id.show_groups_button);


                    final AutoCompleteTextView groupNameText = (AutoCompleteTextView) dialogView.findViewById(R.id.group_name_edit);
                    groupNameText.setText(getItemOptions().name);
                    final EditText valueText = (EditText) dialogView.findViewById(R.id.value_edit);
                    valueText.setText(getItemOptions().enableValue);

                    ((TextView) dialogView.findViewById(R.id.group_name_text)).setText(Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group"));
                    ((TextView) dialogView.findViewById(R.id.value_text)).setText(Utils.getLocalString("pdfRadioEnableValue", "Enable Value"));

                    groupNameText.setAdapter(new ArrayAdapter<>(PdfViewer.this.getContext(), android.R.layout.simple_list_item_1, data1));
                    builder.setView(dialogView);
                    final AlertDialog groupsListDialog = builder.create();

                    groupsListDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String groupName = groupNameText.getText().toString();
                            String enableValue = valueText.getText().toString();
                            JsonObject fieldOptions = new JsonObject();
                            fieldOptions.addProperty("groupName", groupName);
                            fieldOptions.addProperty("value", enableValue);
                            currentPageView.setFieldOptions(
                                    getItemOptions(),
                                    fieldOptions.toString());
                            dialog.dismiss();
                        }
                    });
                    groupsListDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    showGroupsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            groupNameText.showDropDown();
                        }
                    });

                    // OK is re-enabled only while both the group name and the value are non-blank;
                    // each watcher checks its own text against the other field.
                    groupNameText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean enable = StringUtils.isNotBlank(s) && StringUtils.isNotBlank(valueText.getText());
                            groupsListDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    valueText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean enable = StringUtils.isNotBlank(s) && StringUtils.isNotBlank(groupNameText.getText());
                            groupsListDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    groupsListDialog.show();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }

        @Override
        public int getIcon() {
            return R.drawable.radio_button;
        }
    }

    /**
     * Edits a text value in a CustomTextDialog. The dialog's request bundle is tagged "textEdit",
     * so processActivityResult passes its result to processTextEditResult, which calls
     * setExternalValue here.
     */
    class EditTextFieldValueAction extends SetValueFromActivityAction {


        public EditTextFieldValueAction(Context context, String title, PdfField itemOptions, String controlId) {
            super(context, title, itemOptions, controlId);
        }

        @Override
        public void setExternalValue(Object value) {
            EditTextResult result = (EditTextResult) value;
            Boolean multiline = getItemOptions().isMultiline;
            // The multiline layout changes only when the field has a known multiline flag that
            // differs from the dialog's choice; the text is pushed in every case.
            if(multiline!=null&&multiline!=result.isMultiline) {
                PdfViewer.this.setMultiline(getItemOptions(), result.isMultiline);
            }
            notifyValueChanged(result.text);
        }

        @Override
        public void run() {
            super.run();
            PdfField itemOptions = getItemOptions();
            CustomTextDialog dialog = new CustomTextDialog();
            dialog.setCancelable(false);
            dialog.setItemOptions(itemOptions);
            dialog.setParentControlId(PdfViewer.this.getControlId());
            // The multiline switch is offered only for user-added TEXT fields whose multiline flag
            // is set.
            dialog.setCanChangeMultiline(itemOptions.isUserField&&itemOptions.isMultiline!=null&&itemOptions.itemType==FieldType.TEXT);
            SBundle bundle = new SBundle(PdfViewer.this.getControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);

            bundle.getBundle().putString("activityResultType", "textEdit");
            dialog.setRequestCodeForActivityResult(requestCode);
            dialog.show(((Activity) getContext()).getFragmentManager(), "TextEdit");
        }

        @Override
        public int getIcon() {
            return R.drawable.text_field;
        }
    }

    /**
     * Sets the field to the chosen option's value; the option's title is this action's title.
     */
    static class SetDropdownValueAction extends SetItemValueAction {

        private Option option;

        public SetDropdownValueAction(Option option, PdfField itemOptions) {
            super(option.title, itemOptions);
            this.option = option;
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(option.value);
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }
    }

    /**
     * Sets the radio to its enableValue; the page then reports the change, which switches off the
     * other radios in its group.
     */
    static class CheckRadioButtonAction extends SetItemValueAction {


        public CheckRadioButtonAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(getItemOptions().enableValue);
        }

        @Override
        public int getIcon() {
            return R.drawable.checkbox;
        }
    }

    /**
     * The title is fixed when the action is built: a field whose value equals enableValue gets the
     * uncheck title, otherwise the check title. run sets enableValue when the value equalled
     * disableValue, and disableValue otherwise. For example, with enable "Yes", disable "Off" and
     * value "Off", the title is Select and run sets "Yes".
     */
    static class ChangeCheckedStateAction extends SetItemValueAction {

        private boolean isCheckAction = true;

        public ChangeCheckedStateAction(String checkAction, String uncheckAction, PdfField itemOptions) {
            super(itemOptions.value.equals(itemOptions.enableValue) ? uncheckAction : checkAction, itemOptions);
            isCheckAction = itemOptions.value.equals(itemOptions.disableValue);
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(isCheckAction ? getItemOptions().enableValue : getItemOptions().disableValue);
        }

        @Override
        public int getIcon() {
            return R.drawable.checkbox;
        }
    }

}
