/*
 * Fills other form views from a contact the user picked. When a result bundle carries this
 * control's id and RESULT_OK, pickContact reads the chosen contact from the Android contacts
 * provider into a map keyed by placeholder tokens such as "<personFirstName>". onActivityResult
 * then copies each configured field's value into the view whose control id matches. The candidate
 * views must be handed in through setViews before the result arrives. They are dropped after a
 * result for another control or after a completed fill, but kept when a matching result exits
 * early.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SSelectContactView extends SCustomButtonView<SImageValue, SelectContactButton> implements WaitActivityResult
{
	/**
	 * Views searched for field targets; null until setViews is called, and reset to null at the
	 * end of onActivityResult.
	 */
	private List<SView> views;

	public SSelectContactView(Context context, SelectContactButton control)
	{
		super(context, control);
	}

	public void setViews(List<SView> views)
	{

		this.views = views;
	}


	/**
	 * Returns true only when the bundle belongs to this control but no fill happens (result not
	 * OK, no context, or no views); a bundle for another control or a finished fill returns false
	 * after clearing views.
	 */
	@Override
	public boolean onActivityResult(SBundle bundle)
	{

		if (getControlId().equals(bundle.getControlId()))
		{
			if (bundle.getResultCode() != Activity.RESULT_OK)
			{
				return true;
			}
			Map<String, String> map = pickContact(bundle.getData());
			if (map == null)
			{
				return true;
			}
			if (views == null)
			{
				return true;
			}
			// Each field pair names a target view id and a formula token, and the token is looked
			// up in the contact map, so a token the contact lacks gives a null text value; only
			// the first view with a matching id receives it because of the break.
			for (SelectContactButton.FieldValue pair : getControl().getFields())
			{
				for (SView view : views)
				{
					if (pair.getFieldId().equals(view.getControlId()))
					{
						SValue sValue = new SValue();
						sValue.setTextValue(map.get(pair.getFormula()));
						view.setValue(sValue);
						break;
					}
				}
			}
		}

		views = null;
		return false;
	}

	/**
	 * Queries run one after another for the same contact id. Any exception, such as a null cursor
	 * or a missing HAS_PHONE_NUMBER value, is logged, and the map collected so far is still
	 * returned, so a partly read contact fills partly. Null is returned only when the view has no
	 * context.
	 */
	private Map<String, String> pickContact(Intent intent)
	{
		Context context = getContext();
		if (context == null)
		{
			return null;

		}

		Map<String, String> fields = new HashMap<>();

		Cursor cursor = null;
		Cursor phones = null;
		Cursor emails = null;
		Cursor address = null;
		Cursor names = null;
		Cursor organization = null;
		Cursor webpage = null;
		try
		{
			Uri urlStart = intent.getData();
			// The last path segment of the returned contact URI is the contact id used as
			// CONTACT_ID in every later query.
			String id = urlStart.getLastPathSegment();

			String numberOffield;
			// getting contacts Info
			cursor = context.getContentResolver().query(urlStart, null, null, null, null);

			// Nothing is read if the contact URI yields no row, leaving the map empty.
			if (cursor.moveToFirst())
			{
				organization = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ?",
						new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);


				// Only the first organization row is used.
				if (organization.moveToNext())
				{
					fields.put("<personOrganization>",
							organization.getString((organization.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA))));
				}

				names = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ?",
						new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);


				// With several name rows the last one wins; DATA2 and DATA3 are the given-name and
				// family-name columns of StructuredName.
				while (names.moveToNext())
				{
					fields.put("<personFirstName>",
							names.getString(names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DATA2)));
					fields.put("<personMiddleName>",
							names.getString(names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
					fields.put("<personLastName>",
							names.getString(names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DATA3)));
				}

				webpage = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, null,
						ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + "= ?",
						new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);

				if (webpage.moveToNext())
				{
					fields.put("<personHomePage>",
							webpage.getString(webpage.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)));
				}

				// HAS_PHONE_NUMBER comes from the contact row, so the phone table is queried only
				// for contacts marked "1".
				String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasPhone.equals("1"))
				{
					phones = context.getContentResolver()
							.query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
									new String[]{id},
									null);
					while (phones.moveToNext())
					{
						numberOffield = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// A later number of the same type overwrites an earlier one; work, home
						// and other fax all land on "<personFaxNumber>", and types other than
						// these five are ignored.
						switch (phones
								.getInt(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)))
						{
							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
								fields.put("<personPhoneNumber>", numberOffield);
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
								fields.put("<personMobilePhoneNumber>", numberOffield);
								break;

							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
								fields.put("<personFaxNumber>", numberOffield);
								break;
						}
					}
				}

				emails = context.getContentResolver()
						.query(
								ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
								new String[]{id},
								null);

				// Only the first email row is read, as is only the first postal address row below.
				if (emails.moveToNext())
				{
					String emailof = emails
							.getString(emails
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					fields.put("<personEmail>", emailof);
				}

				address = context.getContentResolver()
						.query(
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID
										+ " = ?",
								new String[]{id},
								null);


				if (address.moveToNext())
				{
					String street = address
							.getString(address
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
					String city = address
							.getString(address
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
					String country = address
							.getString(address
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

					fields.put("<personStreetAddress>", street);
					fields.put("<personCity>", city);
					fields.put("<personCountry>", country);
				}

			}
		}
		catch (Exception e)
		{
			Timber.e(e.toString());
		}
		finally
		{
			// Every cursor opened so far is closed here, whether the reads finished or threw.
			if (cursor != null)
			{
				{
					cursor.close();
				}
			}

			if (phones != null)
			{
				phones.close();
			}

			if (emails != null)
			{
				emails.close();
			}

			if (address != null)
			{
				address.close();
			}

			if (names != null)
			{
				names.close();
			}

			if (organization != null)
			{
				organization.close();
			}

			if (webpage != null)
			{
				webpage.close();
			}
		}

		return fields;
	}
}
