/*
 * Drives a control that holds a set of photos, gathered from the camera or the library and viewed
 * or edited in an album screen. Adding a photo goes through a choice of source, then a permission
 * check, then a launch whose request code carries a tag naming the source. When the activity
 * result returns, that tag selects a handler. Handlers may first shrink images on a background
 * thread, then merge the result into the held SPhotoSetValue. Every value change re-renders the
 * view and notifies the view listener. Changes that come from user input also notify the input
 * listener.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.solrafen.snappii.values.SPhotoSetValue.PhotoItem;
import com.zhihu.matisse.Matisse;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

public class MultiplePhotoPresenter implements MultiplePhotoContract.Presenter {

    private SPhotoSetValue value;
    private final MultiplePhotoInput control;
    private final MultiplePhotoContract.View viewContract;
    private SnappiiFrame frame;
    private SViewListener sViewListener;
    private UserInputListener userInputListener;
    /**
     * Set by actionChosen and read by processPermissionReport once the permission outcome is
     * known, so it must be set before any report arrives.
     */
    private String chosenAction;
    /**
     * Holds pending compression work so onDestroyView can cancel it.
     */
    private final CompositeSubscription compositeSubscription  = new CompositeSubscription();

    /**
     * Registers itself with the view before storing fields, so the view has its presenter before
     * init runs.
     */
    public MultiplePhotoPresenter(MultiplePhotoInput control, MultiplePhotoContract.View viewContract) {
        viewContract.setPresenter(this);
        this.control = control;
        this.viewContract = viewContract;
    }

    /**
     * Must run before the view is used: it sets the frame, the drawable factory, the mode and the
     * padding, and only then calls the view's own init.
     */
    public void init(AppTheme appTheme, double scale) {
        frame = control.getFrame();
        InputTheme multiInputTheme = appTheme.getInputThemeByName(control.getInputThemeName());
        DrawableFactory drawableFactory = new DrawableFactoryImpl(scale, multiInputTheme);
        viewContract.setDrawableFactory(drawableFactory);

        // 0 - read only mode, 1 - edit mode
        viewContract.setViewMode(control.isReadOnly() ? 0 : 1);

        // Theme padding is scaled and truncated; for example, a left padding of 5 at scale 1.5
        // gives 7.5 and becomes 7 px.
        int left = (int) (multiInputTheme.getPadding().getLeft() * scale);
        int top = (int) (multiInputTheme.getPadding().getTop() * scale);
        int right = (int) (multiInputTheme.getPadding().getRight() * scale);
        int bottom = (int) (multiInputTheme.getPadding().getBottom() * scale);
        viewContract.setPadding(left, top, right, bottom);

        viewContract.init();
    }


    @Override
    public void addNewPhotoItem() {
        List<String> availableAction = new ArrayList<>();
        if (control.isAllowTakePhoto()) {
            availableAction.add("takePhotoOption");
        }

        if (control.isAllowChooseFromLibrary()) {
            availableAction.add("chooseLibraryOption");
        }

        // With neither source allowed, tapping add does nothing.
        if (availableAction.isEmpty()) {
            return;
        }

        // A single allowed source skips the dialog and runs straight into the permission check.
        if (availableAction.size() == 1) {
            String action = availableAction.get(0);
            actionChosen(action);
        } else {
            viewContract.showActionDialog(availableAction);
        }
    }

    @Override
    public void showPhotoItemInFullScreen(int position) {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString("multiplePhotoResultAction", "actionAlbum");
        // onActivityResult dispatches on the "multiplePhotoResultAction" tag set in this bundle,
        // so the album result is routed to processAlbumResult.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        // The cast is needed because Bundle.putSerializable takes a Serializable; the album gets
        // the whole list, and its result later replaces it.
        ArrayList<PhotoItem> data = (ArrayList<PhotoItem>) getValue().getData();

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", position);
        bundle.putSerializable("KEY_IMAGES", data);
        bundle.putBoolean("sharing_enabled", control.hasSharePermission());
        bundle.putBoolean("removing_enabled", control.hasDeletePermission());
        bundle.putBoolean("editing_enabled", control.hasEditPermission());

        viewContract.showAlbum(requestCode, bundle);
    }

    @Override
    public void actionChosen(String action) {
        switch (action) {
            case "takePhotoOption":
                chosenAction = "actionCamera";
                // The camera or library is opened only after processPermissionReport sees the
                // permission granted.
                viewContract.checkPermissions(Manifest.permission.CAMERA);
                break;
            case "chooseLibraryOption":
                chosenAction = "actionLibrary";
                viewContract.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
        }
    }

    private void openCamera() {
        File imageFile = getImageFile();
        SBundle sBundle = new SBundle(getControlId());
        sBundle.getBundle().putString("multiplePhotoResultAction", "actionCamera");
        // The target path travels with the request so that processCameraResult knows where the
        // picture was written.
        sBundle.getBundle().putString("pathCameraKey", imageFile.getAbsolutePath());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openCamera(requestCode, imageFile);
    }

    private File getImageFile() {
        // Names the file after the current time in milliseconds plus ".jpg"; the same helper gives
        // target files for compressed copies.
        return InternalStorageProvider.getInstance().getAppStorage().photos()
                .newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
    }

    private void openLibrary() {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString("multiplePhotoResultAction", "actionLibrary");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openLibrary(requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        int resultCode = sBundle.getResultCode();
        // Returns false for cancelled results and for results of other controls, so they are left
        // for other handlers.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }

        if (!getControlId().equals(sBundle.getControlId())) {
            return false;
        }

        String action = sBundle.getBundle().getString("multiplePhotoResultAction", "");
        switch (action) {
            case "actionCamera":
                processCameraResult(sBundle);
                break;
            case "actionLibrary":
                processLibraryResult(sBundle);
                break;
            case "actionAlbum":
                processAlbumResult(sBundle);
                break;
        }

        // Any result for this control with RESULT_OK counts as handled, even when its tag matches
        // no case.
        return true;
    }

    @Override
    public void processPermissionReport(PermissionsReport report) {
        // A permission that is not declared in the manifest can never be granted, so the user sees
        // an error instead.
        if (!report.isAllPermissionsContainsInManifest()) {
            viewContract.showError(R.string.permissionsErrorMessage);
            return;
        }

        if (report.isAllPermissionsGranted()) {
            switch (chosenAction) {
                case "actionCamera":
                    openCamera();
                    break;
                case "actionLibrary":
                    openLibrary();
                    break;
            }
            return;
        }

        // The rationale is shown at most once, for the first denied permission that needs one;
        // otherwise a denial is silently ignored.
        for (String permission : report.getDangerousPermissionName()) {
            if (viewContract.checkNeedShowingRationale(permission)) {
                viewContract.showRationaleForPermission();
                return;
            }
        }
    }

    /**
     * True only for a required control whose value is missing or fails the empty-value validation
     * (status other than 0). The view uses this to show its required-state indicator.
     */
    private boolean needRequiredState() {
        if (!control.isRequired()) {
            return false;
        }

        return getValue() == null || ValidationsFactory.empty().validate(getValue()).getStatus() != 0;
    }

    private void processCameraResult(SBundle sBundle) {
        String cameraPathKey = sBundle.getBundle().getString("pathCameraKey");
        if (cameraPathKey == null) {
            showLoadImageError();
            return;
        }

        // The camera yields one photo, wrapped as a one-element list so it shares the library
        // path.
        List<String> result = Lists.newArrayList(cameraPathKey);
        processingPhotosFromResult(result);
    }

    private void processLibraryResult(SBundle sBundle) {
        Intent data = sBundle.getData();
        List<String> result = Matisse.obtainPathResult(data);
        if (result == null) {
            showLoadImageError();
            return;
        }
        processingPhotosFromResult(result);
    }

    private void showLoadImageError() {
        viewContract.showError("Image failed to load");
    }

    private void processingPhotosFromResult(List<String> stringList) {
        // A resolution of 0 or any unknown value maps to 0, and the photos are then added
        // uncompressed. For example, resolution 3 gives 640, so each photo is compressed with a
        // maximum size of 640.
        int resolution = control.getResolution();
        int maxSize = getResolutionInPx(resolution);
        if (maxSize == 0) {
            addPhotos(stringList);
            return;
        }

        compressPhoto(stringList, maxSize);
    }

    private void addPhotos(List<String> result) {
        List<PhotoItem> newPhotoItemList = new ArrayList<>();
        for (String res : result) {
            // New items carry only the local path; the second PhotoItem argument is left null.
            newPhotoItemList.add(new PhotoItem(res, null));
        }

        SPhotoSetValue value = getValue();
        // Inserting at index 0 puts the newest photos first, before those already in the set.
        value.addAll(0, newPhotoItemList);
        // setResult, unlike a bare setValue, also reports the change as user input.
        setResult(value);
    }

    private void compressPhoto(List<String> stringList, final int maxSize) {
        viewContract.showLoading();
        Subscription subscription = Single.just(stringList)
                .map(strings -> {
                    List<String> compressedPhotoList = new ArrayList<>();
                    for (String path : strings) {
                        try {
                            // Each compressed copy is written to a fresh timestamped file in app
                            // storage; the source file is left in place.
                            File imageFile = getImageFile();
                            File actualImage = new File(path);
                            File compressed = new Compressor()
                                    .setMaxSize(maxSize)
                                    .compressToFile(actualImage, imageFile);
                            compressedPhotoList.add(compressed.getAbsolutePath());
                        } catch (IOException e) {
                            throw Exceptions.propagate(e);
                        }
                    }
                    return compressedPhotoList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleSubscriber<List<String>>() {
                    @Override
                    public void onSuccess(List<String> value) {
                        viewContract.hideLoading();
                        addPhotos(value);
                    }

                    @Override
                    public void onError(Throwable error) {
                        viewContract.hideLoading();
                        showLoadImageError();
                    }
                });
        compositeSubscription.add(subscription);
    }

    private void processAlbumResult(SBundle sBundle) {
        Intent data = sBundle.getData();
        ArrayList<PhotoItem> result = (ArrayList<PhotoItem>) data.getSerializableExtra("KEY_IMAGES");
        SPhotoSetValue value = getValue();
        // The album's returned list replaces the data wholesale, so removals and edits made there
        // take effect.
        value.setData(result);
        setResult(value);
    }

    private void setResult(SPhotoSetValue value) {
        setValue(value);
        notifyUserInputListener();
    }

    @Override
    public SPhotoSetValue getValue() {
        return value;
    }

    @Override
    public void setValue(SPhotoSetValue value) {
        if (value == null) {
            this.value = new SPhotoSetValue(getControlId());
        } else {
            this.value = value.clone(getControlId());
        }

        viewContract.setRequired(needRequiredState());
        if (this.value.isEmpty()) {
            viewContract.clearAll();
        } else {
            List<PhotoItem> data = this.value.getData();
            List<Photo> photos = new ArrayList<>(data.size());
            for (PhotoItem photoItem : data) {
                photos.add(new Photo(photoItem));
            }
            viewContract.showPhotoItem(photos);
        }
        notifyValueChanged();
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        viewContract.setEnabled(isEnabled);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    /*
    *  ViewLifecycleListener
    * */

    @Override
    public void onAttachedView() {

    }

    @Override
    public void onDetachedView() {

    }

    /**
     * Cancels pending compression so no callback reaches a destroyed view, and drops both
     * listeners.
     */
    @Override
    public void onDestroyView() {
        compositeSubscription.clear();
        sViewListener = null;
        userInputListener = null;
    }

    private void notifyValueChanged() {
        // The listener can refuse updates through wantReceive.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(getValue());
        }
    }

    private void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }



    /**
     * Maps the control's resolution setting to the maximum size passed to Compressor: 1 gives
     * 1920, 2 gives 1280, 3 gives 640, and anything else gives 0.
     */
    public static int getResolutionInPx(int resolution) {
        switch (resolution) {
            case 1:
                return 1920;
            case 2:
                return 1280;
            case 3:
                return 640;
            default:
                // original size, no compression
                return 0;
        }
    }

}
