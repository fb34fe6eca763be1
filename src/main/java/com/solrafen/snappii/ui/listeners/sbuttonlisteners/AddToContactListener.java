/*
 * Builds an insert-contact intent for a raw contact and adds each non-blank detail as the matching
 * contacts extra. It starts the intent if some app can handle it; otherwise it logs and shows a
 * toast.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Opens the device's "new contact" screen filled with the button's contact details.
 */
public class AddToContactListener implements Executor {
    private final Context context;
    private final String name;
    private final String address;
    private final String phone;
    private final String email;
    private final String company;

    public AddToContactListener(Context context, String name, String address, String phone, String email, String company) {
        this.context = context;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;
    }

    @Override
    public void execute() {
        // The insert action opens the contacts editor prefilled; nothing is saved until the user
        // confirms there.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        putIfPresent(intent, ContactsContract.Intents.Insert.NAME, name);
        putIfPresent(intent, ContactsContract.Intents.Insert.POSTAL, address);
        putIfPresent(intent, ContactsContract.Intents.Insert.PHONE, phone);
        putIfPresent(intent, ContactsContract.Intents.Insert.EMAIL, email);
        putIfPresent(intent, ContactsContract.Intents.Insert.COMPANY, company);
        // Checking for a handler first avoids the exception that startActivity throws when no
        // activity matches the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Timber.e("No contacts application found on device");
            Toast.makeText(context, "No contacts application found on device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null, empty and whitespace-only values are left out, so those fields open empty instead of
     * holding blank text; for example, a phone of "  " adds no extra.
     */
    private static void putIfPresent(Intent intent, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            intent.putExtra(key, value);
        }
    }
}
