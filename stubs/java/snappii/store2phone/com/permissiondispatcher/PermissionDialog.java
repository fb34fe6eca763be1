// Replacement for the maker's PermissionDialog: explains why a permission is needed and offers the app's settings page.
package snappii.store2phone.com.permissiondispatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionDialog {
    private final Context context;
    private final String message;
    private final String openSettingsButton;
    private final String negativeButtonText;

    private PermissionDialog(Builder builder) {
        context = builder.context;
        message = builder.message;
        openSettingsButton = builder.openSettingsButton;
        negativeButtonText = builder.negativeButtonText;
    }

    public void showExplanation() {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(openSettingsButton, (dialog, which) -> context.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null))))
                .setNegativeButton(negativeButtonText, null)
                .show();
    }

    public static class Builder {
        private final Context context;
        private String message;
        private String openSettingsButton;
        private String negativeButtonText;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOpenSettingsButton(String openSettingsButton) {
            this.openSettingsButton = openSettingsButton;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public PermissionDialog build() {
            return new PermissionDialog(this);
        }
    }
}
