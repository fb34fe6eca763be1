/*
 * Opens the app on a PDF document that another app sent via an intent's data URI. isCustomStartup
 * tells whether such a URI is present, and doStartup hands the work to a one-shot StartupImpl.
 * StartupImpl unwraps nested intents and looks up the configured default control for
 * "application/pdf". It then turns the URI into a file and builds a form value holding that file's
 * path. Finally it resets form navigation to the root and pushes the new form. It reads the shared
 * SnappiiApplication config and form manager, and it can add a synthesized button to the config's
 * control map.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public final class StartupManager {

    /**
     * True only for a non-null intent whose innermost wrapped intent carries a data URI; doStartup
     * later reads that same URI.
     */
    public static boolean isCustomStartup(Intent intent) {
        return intent != null && getInitialIntent(intent).getData() != null;
    }

    // Unwraps intents nested under the "intent" extra
    private static Intent getInitialIntent(Intent intent) {
        if (intent != null) {
            // The app's class loader must be set before getParcelableExtra so a nested Intent
            // extra can be unmarshalled.
            intent.setExtrasClassLoader(SnappiiApplication.class.getClassLoader());
            if (intent.hasExtra("intent")) {
                Parcelable par = intent.getParcelableExtra("intent");
                if (par != null && par instanceof Intent) {
                    // Recursion follows the chain to its innermost intent: if A wraps B and B
                    // wraps C, C is returned; a non-Intent extra stops the walk, and a null input
                    // comes back as null.
                    intent = getInitialIntent((Intent) par);
                }
            }
        }
        return intent;
    }

    public static void doStartup(Context context, Intent intent, NewSnappiiRequestor requestor) {
        new StartupImpl(context, intent, requestor).doStartup();
    }

    private static class StartupImpl {

        private Context context;
        private Intent intent;
        private NewSnappiiRequestor requestor;


        public StartupImpl(Context context, Intent intent, NewSnappiiRequestor requestor) {
            this.context = context;
            // The intent is unwrapped once here, so every later getData call reads the innermost
            // intent.
            this.intent = getInitialIntent(intent);
            this.requestor = requestor;
        }

        public void doStartup() {
            if (SnappiiApplication.getConfig() == null) {
                return;
            }
            // The config decides which form opens for PDFs; a null or empty id ends startup
            // without navigation.
            String formId = SnappiiApplication.getConfig().getDefaultControlForMimeType("application/pdf");
            if (org.apache.commons.lang3.StringUtils.isEmpty(formId)) {
                return;
            }
            SFormValue formValue = getFormValue(SnappiiApplication.getConfig().getControlById(formId));
            if (formValue != null) {
                // Returning to the root first makes the pushed form sit directly above the root
                // rather than on the current stack.
                SnappiiApplication.getFormManager().backToRootForm();
                SnappiiApplication.getFormManager().pushForm(formValue, NavigationAction.FROM_EXTERNAL_APP);
            }
        }

        /**
         * Handles PDF form controls and universal forms; any other control, a universal form with
         * no PDF upload input, or an unresolvable file yields null.
         */
        private SFormValue getFormValue(Control formControl) {
            if (formControl instanceof PdfFormControl) {
                SnappiiButton newButton = new SnappiiButton();
                // The button id is derived from the form id, e.g. "42" becomes
                // "42editor-container", and is registered so lookups by that id find it.
                newButton.setControlId(formControl.getControlId() + "editor-container");
                newButton.setControl(formControl);
                newButton.setAdSettings(formControl.getAdSettings());
                SnappiiApplication.getConfig().addControlToControlMap(newButton);
                String controlId = newButton.getControlId();
                String formId = formControl.getControlId();
                //noinspection ConstantConditions
                SValue value = SValueFactory.createControlValue(SnappiiApplication.getConfig().getControlById(formId), null);
                SFormValue formValue = new SFormValue(controlId);
                // No postfix is passed here, unlike the "pdf" postfix in the universal form
                // branch.
                File file = openFile(intent.getData(), controlId, "");
                if (file == null) {
                    Timber.e("Unable to resolve pdf file to open");
                    return null;
                }
                setValue(value, getPathFromFile(file));
                formValue.addControlValue(value);
                return formValue;
            } else if (formControl instanceof UniversalForm) {
                DocumentUploadInput docInput = null;
                // Pages and controls are scanned in order and the first PDF DocumentUploadInput
                // wins; the inner break leaves the controls loop and the check below leaves the
                // pages loop.
                for (SnappiiPage page : formControl.getPages()) {
                    for (Control control : page.getControls()) {
                        if (control instanceof DocumentUploadInput) {
                            DocumentUploadInput duInput = (DocumentUploadInput) control;
                            if (duInput.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                                docInput = duInput;
                                break;
                            }
                        }
                    }
                    if (docInput != null) {
                        break;
                    }
                }
                if (docInput == null) {
                    return null;
                }
                String controlId = formControl.getControlId();
                SFormValue formValue = new SFormValue(controlId);
                //noinspection ConstantConditions
                SValue value = SValueFactory.createControlValue(SnappiiApplication.getConfig().getControlById(docInput.getControlId()), null);
                // Content is resolved under the upload input's id with a "pdf" postfix.
                File file = openFile(intent.getData(), docInput.getControlId(), "pdf");
                if (file == null) {
                    Timber.e("Unable to resolve pdf file to open");
                    return null;
                }
                setValue(value, getPathFromFile(file));
                formValue.addControlValue(value);
                return formValue;
            } else {
                return null;
            }
        }

        /**
         * A "file" URI maps straight to a File; any other scheme is resolved through
         * FileUtils.resolveContent, and a null URI gives null.
         */
        private File openFile(Uri fileUri, String controlId, String postfix) {
            if (fileUri == null) {
                return null;
            }
            if ("file".equals(fileUri.getScheme())) {
                String path = fileUri.getPath();
                if (path == null) {
                    return null;
                }
                File file = new File(path);
                try {
                    // A file whose path lies under the app's data directory is refused, and a path
                    // that cannot be resolved also yields null.
                    if (isInsideAppDataDir(file)) {
                        Timber.e("Refusing to open file from application data directory");
                        return null;
                    }
                } catch (IOException e) {
                    Timber.e(e, "Unable to resolve file path");
                    return null;
                }
                return file;
            } else {
                return FileUtils.resolveContent(context, controlId, postfix, fileUri);
            }
        }


        /**
         * Compares canonical paths, so symlinks and ".." are resolved first; walking up parents,
         * "<dataDir>/files/a.pdf" matches after two steps, while a path outside never reaches
         * dataDir and ends at null.
         */
        private boolean isInsideAppDataDir(File file) throws IOException {
            File dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalFile();
            for (File current = file.getCanonicalFile(); current != null; current = current.getParentFile()) {
                if (current.equals(dataDir)) {
                    return true;
                }
            }
            return false;
        }

        private String getPathFromFile(File file) {
            return Uri.fromFile(file).toString();
        }

        /**
         * Only PDF form and document values take the path, and setEmpty(false) marks them as
         * filled; other value types are left unchanged.
         */
        private void setValue(SValue value, String path) {
            if (value instanceof SPdfFormValue) {
                SPdfFormValue formValue = (SPdfFormValue) value;
                formValue.setPath(path);
                formValue.setEmpty(false);
            } else if (value instanceof SDocumentValue) {
                SDocumentValue documentValue = (SDocumentValue) value;
                documentValue.setPath(path);
                documentValue.setEmpty(false);
            }
        }
    }

}
