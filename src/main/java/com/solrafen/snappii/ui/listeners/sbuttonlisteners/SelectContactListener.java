/*
 * Asks for permission to read contacts and, once it is granted, opens the system contact picker,
 * whose result comes back through a request code tied to this control. execute builds an
 * RxPermissionDispatcher on the context, so the context must be an RxPermissionDispatcherActivity.
 * It then reacts to each permission result in one of three ways: a permission missing from the
 * manifest shows a toast, a grant calls startIntent, and a refusal shows an explanation dialog
 * only when the platform says a rationale should be shown.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.Utils;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.PermissionResult;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SelectContactListener implements Executor {

  /**
   * Id of the control that receives the picked contact; it is carried in the SBundle so the
   * picker's result can be matched back to it.
   */
  private String controlId;
  private Context context;

  public SelectContactListener(Context context, String controlId) {
    this.controlId = controlId;
    this.context = context;

  }

  @Override
  public void execute() {
    // Throws ClassCastException unless the context is an RxPermissionDispatcherActivity; the later
    // casts to Activity depend on the same context.
    RxPermissionDispatcher rxPermission = new RxPermissionDispatcher((RxPermissionDispatcherActivity) context);
    rxPermission
        .requestPermissionResultEach(Manifest.permission.READ_CONTACTS)
        .subscribe(new Action1<PermissionResult>() {
          @Override
          public void call(PermissionResult permissionResult) {
            if (!permissionResult.isContainsInManifest()) {
              Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
            } else if (permissionResult.isGranted()) {
              startIntent();
            } else {
              // When this returns false the denial ends here, with no toast and no dialog.
              boolean showRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_CONTACTS);
              if (showRationale) {
                doShowRationale();
              }
            }

          }
        });
  }

  private void doShowRationale() {
    PermissionDialog.Builder builder = PermissionDialog.Builder.withContext(context)
        .setMessage("Contacts permission is needed to reed the contact")
        .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
        .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"));
    // The dialog offers a settings button, giving the user a way to grant the permission outside
    // the request flow.
    builder.build().showExplanation();
  }

  private void startIntent() {
    final Intent intent =
        new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

    SBundle bundle = new SBundle(controlId);

    // The result bus issues a request code for this bundle, so the picker's result can be routed
    // back to the control named by controlId.
    int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);

    ((Activity) context).startActivityForResult(intent, requestCode);
  }

}
