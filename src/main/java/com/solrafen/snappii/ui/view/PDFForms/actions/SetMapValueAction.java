/*
 * Fills a PDF field from a location picked in a separate screen. run checks location access and
 * then, whether that check completes or fails, starts LocationInActivity with a request code from
 * ActivityResultBus. The SBundle behind that code carries the parent control id, the result type
 * "map" and the field id. The chosen location later arrives in setExternalValue, which turns it
 * into text according to the constructor's type and reports it through notifyValueChanged.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SLocationValue;

import rx.Subscriber;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetMapValueAction extends SetValueFromActivityAction {

    /**
     * These choose both the icon and how setExternalValue renders the location; any other value
     * gets the map image icon and empty text.
     */
    public static final int MAP_COORDINATES = 1;
    public static final int MAP_ADDRESS = 3;
    public static final int MAP_IMAGE_LINK = 2;
    public static final int MAP_IMAGE = 4;

    private int type;

    public SetMapValueAction(Context context, String filedName,
                             String parentControlId, PdfField itemOptions, int type) {
        super(context, filedName, itemOptions, parentControlId);
        this.type = type;
    }

    @Override
    public int getIcon() {
        switch (type) {
            case MAP_ADDRESS:
                return R.drawable.map_text_address;
            case MAP_COORDINATES:
                return R.drawable.map_coordinates;
            case MAP_IMAGE_LINK:
                return R.drawable.map_link;
            default:
                return R.drawable.map_image;
        }
    }

    @Override
    public void setExternalValue(Object value) {
        // The value must be an SLocationValue, or this cast throws.
        SLocationValue location = ((SLocationValue) value);
        // Stays empty when an image branch throws or when the type matches no case.
        String valStr = "";

        switch (type) {
            case MAP_COORDINATES:
                valStr = location.toString();
                break;
            case MAP_IMAGE_LINK:
                try {
                    Uri imgUri = Uri.parse(location.getPath());
                    // Only the path part of the location's image URI is passed on.
                    valStr = PdfViewer.coverNotUploadedLink(imgUri.getPath());
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            case MAP_ADDRESS:
                valStr = location.getDescription();
                break;
            case MAP_IMAGE:
                try {
                    // get() waits for Glide to load the image and scale it to the field's width
                    // and height, so the calling thread blocks until it is ready.
                    Bitmap bmp = GlideApp.with(getContext())
                            .asBitmap()
                            .load(location.getPath())
                            .submit(getItemOptions().width, getItemOptions().height)
                            .get();
                    Uri imgUri = Uri.parse(location.getPath());
                    valStr = PdfViewer.saveBitmapToFile(bmp, imgUri.getPath());
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
        }

        // Text-location fields ignore the type: the result is replaced by JSON whose "value" is
        // the address, and whose "additionalValues" holds the coordinates string under "location"
        // and the image path under "map_image".
        if (getItemOptions().itemType == FieldType.TEXT_LOCATION) {
            JsonObject jsonValueObject = new JsonObject();

            JsonObject jsonObjectAddValue = new JsonObject();
            jsonObjectAddValue.addProperty("location", location.toString());
            jsonObjectAddValue.addProperty("map_image", location.getPath());

            jsonValueObject.addProperty("value", location.getDescription());
            jsonValueObject.add("additionalValues", jsonObjectAddValue);
            valStr = jsonValueObject.toString();
        }

        notifyValueChanged(valStr);
    }

    @Override
    public void run() {
        super.run();
        startLocationActivity();
    }

    private void startLocationActivity() {
        // The context must be an RxPermissionDispatcherActivity for this cast.
        LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) getContext())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        startIntent();
                    }

                    @Override
                    public void onError(Throwable e) {
                        startIntent();
                    }

                    // Emitted values are ignored, and the activity starts on completion or on
                    // error, so a failed check still opens the picker.
                    @Override
                    public void onNext(Boolean needShowError) {
                        // do nothing, just wait
                    }
                });
    }

    private void startIntent() {
        SBundle sBundle = new SBundle(getParentControlId());
        // The request code is generated from this bundle, which names the parent control and,
        // after the lines below, also the result type and the field id.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);

        Intent i = new Intent(getContext(), LocationInActivity.class);
        i.putExtra("fieldId", getItemOptions().fieldId);
        sBundle.getBundle().putString("activityResultType", "map");
        sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(i, requestCode);
    }
}
