/*
 * Contract between the multiple-photo input screen and its presenter. The presenter decides what
 * to show and calls the View, and the View reports user choices, taps and permission outcomes back
 * through the Presenter methods. The Presenter also takes activity results, holds the photo-set
 * value and exposes enable and change hooks through the interfaces it extends.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.os.Bundle;

import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.ui.mvpPresenters.BasePresenterContract;
import com.solrafen.snappii.ui.mvpPresenters.SnappiiPresenterContract;
import com.solrafen.snappii.ui.mvpView.BaseViewContract;
import com.solrafen.snappii.ui.view.SCanBeChanged;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.values.SPhotoSetValue;

import java.io.File;
import java.util.List;

import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

public interface MultiplePhotoContract {

    interface View extends BaseViewContract<Presenter> {

        /**
         * Called by the presenter after an action is chosen; the presenter acts on the outcome in
         * processPermissionReport.
         */
        void checkPermissions(String... permissions);

        boolean checkNeedShowingRationale(String permission);

        void init();

        void showLoading();

        void hideLoading();

        /**
         * Values arrive already scaled to pixels by the presenter.
         */
        void setPadding(int left, int top, int right, int bottom);

        /**
         * @param action names of the action options
         */
        void showActionDialog(List<String> action);

        /**
         * The presenter keeps this file's absolute path with the request code and reads it back
         * when the camera result arrives.
         */
        void openCamera(int requestCode, File imageFile);

        void openLibrary(int requestCode);

        void showAlbum(int requestCode, Bundle bundle);

        void setEnabled(boolean enabled);

        void clearAll();

        void showPhotoItem(List<Photo> photos);

        void setDrawableFactory(DrawableFactory drawableFactory);

        void setRequired(boolean isRequired);

        void showError(String errorMessage);

        void showError(int stringResId);

        void showRationaleForPermission();

        /**
         * The presenter passes 0 for read-only and 1 for edit.
         */
        void setViewMode(int viewMode);
    }

    interface Presenter extends ViewLifecycleListener, BasePresenterContract, SnappiiPresenterContract<SPhotoSetValue>, SCanBeChanged, WaitActivityResult {


        /**
         * Accepts the option names sent to showActionDialog ("takePhotoOption" or
         * "chooseLibraryOption"); any other string is ignored.
         */
        void actionChosen(String action);

        void addNewPhotoItem();

        /**
         * Position is an index into the current value's photo list.
         */
        void showPhotoItemInFullScreen(int position);

        void processPermissionReport(PermissionsReport report);

    }

}
