/*
 * Shows a horizontal strip of photo thumbnails for a photo-set input and acts as the passive view
 * of a presenter. Taps, touches and activity results are forwarded to the presenter, which calls
 * back to show dialogs, start the camera, picker or full-screen gallery, toggle loading and
 * replace the photo list. Setup order matters: setDrawableFactory and setViewMode must come before
 * init, because init builds the background and the adapter from them, and setPresenter must come
 * before any forwarded call. The SView value, id, frame and listener live in the presenter, while
 * this view keeps only the required flag and the view mode. The hosting context is cast to
 * Activity, and to RxPermissionDispatcherActivity for permission requests.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.imageloader.GlideRequest;
import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.itemDecorations.BothSidesOfOffsetItemDecoration;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.view.CustomViewStates;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.List;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SMultiplePhotoView extends FrameLayout implements
        RecyclerView.OnItemTouchListener,
        ViewLifecycleListener,
        AddingPhotoSetRecyclerAdapter.OnPhotoAddingListener,
        MultiplePhotoContract.View,
        PhotoSetRecyclerAdapter.OnPhotoClickListener, SCanBeChanged,
        SView<SPhotoSetValue>, WaitActivityResult {

    /**
     * Receives every user action and SView call; it is null until setPresenter runs.
     */
    private MultiplePhotoContract.Presenter presenter;
    /**
     * Built in init and null before it, so setEnabled, setRequired, showPhotoItem and clearAll
     * need init to have run.
     */
    private PhotoSetRecyclerAdapter adapter;

    /**
     * Supplies the background and the add-item drawable, so it must be set before init.
     */
    private DrawableFactory drawableFactory;

    @BindView(R.id.multiple_photo_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.multiple_photo_progress_bar)
    ProgressBar progressBar;

    /**
     * Decides whether REQUIRED_STATE_SET is merged into this view's drawable state; it changes
     * only through setRequired.
     */
    private boolean needRequiredState = false;
    // 1 = editable mode with an "add photo" item
    private int viewMode = 1;

    public SMultiplePhotoView(Context context) {
        super(context);
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so bind can then find both views by id.
        LayoutInflater.from(getContext()).inflate(R.layout.multiple_photo_view, this, true);
        ButterKnife.bind(this);
    }

    @Override
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Wires the recycler once: fixed size, horizontal layout, a padding decoration and the adapter
     * chosen by viewMode. Registering this view as item touch listener is what lets the disabled
     * state block touches.
     */
    @Override
    public void init() {
        setBackground(drawableFactory.getBackgroundDrawable(getContext()));
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        // The padding dimension is resolved to pixels before it is handed to the decoration.
        int padding = getResources().getDimensionPixelSize(R.dimen.multiple_photo_padding);
        final BothSidesOfOffsetItemDecoration offsetItemDecoration = new BothSidesOfOffsetItemDecoration(padding, 1);
        recyclerView.addItemDecoration(offsetItemDecoration);

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(this);

    }

    @Override
    public void setPresenter(MultiplePhotoContract.Presenter presenter) {
        this.presenter = presenter;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * Every thumbnail shares one Glide request template: centre-cropped, with a colour placeholder
     * while loading and an error colour on failure.
     */
    @SuppressLint("CheckResult")
    public PhotoSetRecyclerAdapter createAdapter() {
        GlideRequest<Drawable> requestBuilder = GlideApp.with(this)
                .asDrawable()
                .centerCrop()
                .placeholder(R.color.placeholder_color)
                .error(R.color.error_color);
        // Any mode other than 1 gets a plain adapter with no add item. Mode 1 gets the adding
        // adapter, with this view as both the photo-click and the add listener, so viewMode must
        // be set before init.
        if (viewMode != 1)
            return  new PhotoSetRecyclerAdapter(this,
                    requestBuilder);
        Drawable actionDrawable = drawableFactory.getActionDrawable(getContext());
        return  new AddingPhotoSetRecyclerAdapter(this,
                requestBuilder,
                this,
                actionDrawable);
    }

    /**
     * Labels are localized for display, but the click handler looks up actions.get(which), so the
     * presenter receives the untranslated action key. For actions [a, b], tapping the second row
     * sends b. Cancel has no listener and only dismisses the dialog.
     */
    @Override
    public void showActionDialog(List<String> actions) {
        int itemLength = actions.size();
        String[] items = new String[itemLength];
        for (int i = 0; i < itemLength; i++) {
            items[i] = Utils.getLocalString(actions.get(i));
        }
        DialogInterface.OnClickListener listener = (dialog, which) -> presenter.actionChosen(actions.get(which));
        String buttonText = Utils.getLocalString("cancelButton", "Cancel");
        new AlertDialog.Builder(getContext())
                .setItems(items, listener)
                .setCancelable(true)
                .setNegativeButton(buttonText, null)
                .create()
                .show();
    }

    /**
     * The camera app writes the full image into photoFile through a FileProvider content URI, with
     * permission granted on the intent, and the result returns to the host Activity under
     * photoRequestCode. When no app handles ACTION_IMAGE_CAPTURE, only a toast is shown and no
     * request is started.
     */
    @Override
    public void openCamera(int photoRequestCode, File photoFile) {
        Uri photoURI = FileUtils.convertUriForFileProvider(getContext(), photoFile);
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        FileUtils.grantUriPermissionForFileProvider(getContext(), photoURI, openCameraIntent);
        Activity activity = (Activity) getContext();

        if (openCameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
            activity.startActivityForResult(openCameraIntent, photoRequestCode);
        } else {
            Toast.makeText(getContext(), "Camera not found on device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the Matisse picker for images only, with numbered selection, at most 100 picks and
     * portrait orientation; the selection returns to the host Activity under requestCode.
     */
    @Override
    public void openLibrary(int requestCode) {
        Matisse.from((Activity) getContext())
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(100)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(new GlideEngine())
                .forResult(requestCode);
    }

    /**
     * Loading and content are exclusive: the list is GONE while the bar shows, and hideLoading
     * reverses both.
     */
    @Override
    public void showLoading() {
        recyclerView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }

    @Override
    public void showPhotoItem(List<Photo> photoItems) {
        adapter.setItems(photoItems);
    }


    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the string resource and reuses the long toast of showError(String).
     */
    @Override
    public void showError(int resId) {
        showError(getContext().getString(resId));
    }

    @Override
    public void clearAll() {
        adapter.clear();
    }


    /* Permission  */

    @Override
    public void checkPermissions(String ... permissions) {
        // The host context must be an RxPermissionDispatcherActivity, or this cast throws
        // ClassCastException. The report covering all requested permissions is handed to the
        // presenter.
        RxPermissionDispatcherActivity activity = (RxPermissionDispatcherActivity)getContext();

        new RxPermissionDispatcher(activity)
                .requestReport(permissions)
                .subscribe(report -> presenter.processPermissionReport(report));
    }

    /**
     * The message text is fixed and not localized, unlike the settings and cancel button labels.
     */
    @Override
    public void showRationaleForPermission() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("These permissions are necessary for you to be able to add photos to the input.")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * True when the system advises explaining the permission before asking again, typically after
     * an earlier denial.
     */
    @Override
    public boolean checkNeedShowingRationale(String permission) {
        return RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), permission);
    }

    /**
     * Opens the full-screen gallery with the presenter's bundle; its result returns to the host
     * Activity under requestCode.
     */
    @Override
    public void showAlbum(int requestCode, Bundle albumBundle) {
        Intent intent = new Intent(getContext(), FullScreenImageGalleryActivity.class);
        intent.putExtras(albumBundle);
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    /* Do nothing */

    @Override
    public void setControlId(String controlId) {
    }
    /**
     * Frame and control id are not stored here; getFrame and getControlId read them from the
     * presenter instead.
     */
    @Override
    public void setFrame(SnappiiFrame frame) {
    }

    @Override
    public void setDrawableFactory(DrawableFactory drawableFactory) {
        this.drawableFactory = drawableFactory;
    }

    /* SView: Forward to presenter */

    @Override
    public SnappiiFrame getFrame() {
        // Value, frame, id and listener all belong to the presenter, so these calls need
        // setPresenter to have run.
        return presenter.getFrame();
    }

    @Override
    public SPhotoSetValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SPhotoSetValue value) {
        presenter.setValue(value);
    }

    @Override
    public String getControlId() {
        return presenter.getControlId();
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        presenter.setSViewListener(listener);
    }

    /**
     * Reads this view's own enabled flag, while setViewEnabled goes through the presenter; the
     * flag changes only when setEnabled is called on this view.
     */
    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean value) {
        presenter.setViewEnabled(value);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean value) {
        ViewUtils.setVisible(this, value);
    }

    /* WaitActivityResult: forward to presenter */

    @Override
    public boolean onActivityResult(SBundle bundle) {
        return presenter.onActivityResult(bundle);
    }

    /* OnPhotoClickListener */

    @Override
    public void onPhotoClick(int position) {
        presenter.showPhotoItemInFullScreen(position);
    }


    /**
     * The adding adapter calls this when its add item is tapped, since createAdapter registers
     * this view as its add listener.
     */
    @Override
    public void onAddPhoto() {
        presenter.addNewPhotoItem();
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        presenter.setUserInputListener(userInputListener);
    }

    /**
     * Asks the superclass for one spare slot so REQUIRED_STATE_SET can be merged into the same
     * array. With extraSpace 0, the returned array has room for one more state, and that slot
     * stays unused while the flag is off.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (needRequiredState) {
            mergeDrawableStates(drawableStates, CustomViewStates.REQUIRED_STATE_SET);
        }
        return drawableStates;
    }

    /**
     * Skips when the state is unchanged; otherwise it updates the view flag and passes it on to
     * the adapter, which requires init to have run.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == isEnabled()) return;
        super.setEnabled(enabled);
        adapter.setEnabled(enabled);
    }

    /* SCanBeChanged */

    @Override
    public void setRequired(boolean isRequired) {
        // Does nothing when the state is unchanged; otherwise the adapter is told, and
        // refreshDrawableState re-runs onCreateDrawableState so the required state is added or
        // removed.
        if (needRequiredState == isRequired)
            return;
        needRequiredState = isRequired;
        adapter.setRequired(needRequiredState);
        refreshDrawableState();
    }


    /* OnItemTouchListener */

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!isEnabled()) {
            return true; // do not send touch events to child views if is disabled
        }
        return false;
    }

    /**
     * Only events intercepted while disabled arrive here, and they are ignored, so those taps
     * never reach the thumbnails or the add item.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /* ViewLifecycleListener */

    @Override
    public void onDestroyView() {
        // Teardown is only forwarded; the recycler and adapter are not cleared here.
        presenter.onDestroyView();
    }

}
