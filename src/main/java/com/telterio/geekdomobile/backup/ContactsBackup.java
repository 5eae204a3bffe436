/*
 * Copies the device's contacts to an XML file and back. runBackup walks the contacts query, looks
 * up each contact's structured name row and, when flagged, its phone rows, and streams them
 * through an XmlSerializer as people elements under a peoples root whose num attribute holds the
 * total. runRestore parses that file with DOM, skips any entry whose display name already exists
 * on the device, and inserts a raw contact with name and phone data rows through
 * ContentProviderOperation batches. Both use the cancelled, progress, total and state members of
 * BackupTask, checking cancellation once per record and reporting progress as records finish.
 */
package com.telterio.geekdomobile.backup;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Xml;

import com.telterio.geekdomobile.GeekdoPaths;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class ContactsBackup extends BackupTask {
	/**
	 * Holds the latest contacts query; getCount and runBackup each reassign and close it, while
	 * runRestore uses its own local cursor.
	 */
	Cursor cursor;

	public ContactsBackup(Context context, String path) {
		super(context, path);
	}

	/**
	 * A nonzero total is kept as the progress denominator; when it is 0, runBackup fills it from
	 * the cursor row count and runRestore from the parsed people element count.
	 */
	public ContactsBackup(Context context, String path, int total) {
		this(context, path);
		this.total = total;
	}

	@Override
	public final int getType() {
		return 2;
	}

	@Override
	public final int getCount() {
		// Counts rows by running the full contacts query and closing it at once; a null cursor
		// yields 0.
		cursor = context.getContentResolver().query(GeekdoPaths.CONTACTS_URI, null, null, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	@Override
	public final boolean runBackup() {
		// Without this reset, a cancel flag left from an earlier run would end this run at its
		// first record.
		cancelled = false;
		progress = 0;
		setState(1);
		cursor = context.getContentResolver().query(GeekdoPaths.CONTACTS_URI, null, null, null, null);
		FileOutputStream os = null;
		Cursor nameCursor = null, phoneCursor = null;
		try {
			String filename = resolvePath("contacts.xml");
			XmlSerializer serializer;
			os = new FileOutputStream(filename);
			OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
			BufferedWriter bufferedWriter = new BufferedWriter(writer);
			serializer = Xml.newSerializer();
			serializer.setOutput(bufferedWriter);
			serializer.startDocument("UTF-8", Boolean.valueOf(true));
			// The num attribute must follow startTag directly, before any child element, because
			// XmlSerializer only accepts attributes in that position; total is therefore settled
			// just before it is written.
			serializer.startTag("", "peoples");
			if (total == 0) {
				total = cursor.getCount();
			}
			serializer.attribute("", "num", String.valueOf(total));
			while (cursor.moveToNext()) {
				if (cancelled) {
					setState(6);
					return false;
				}
				String contactID = cursor.getString(cursor.getColumnIndex("_id"));
				serializer.startTag("", "people");
				// The name data row is found by contact id and the structured-name MIME type; its
				// given, family and middle names become attributes, each left out when empty.
				nameCursor = context.getContentResolver().query(Data.CONTENT_URI, null, "contact_id=? AND mimetype='vnd.android.cursor.item/name'", new String[] { contactID }, null);
				if (nameCursor.moveToFirst()) {
					String name = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.GIVEN_NAME));
					if (!TextUtils.isEmpty(name)) {
						serializer.attribute("", "givenname", name);
					}
					name = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
					if (!TextUtils.isEmpty(name)) {
						serializer.attribute("", "familyname", name);
					}

					name = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.MIDDLE_NAME));
					if (!TextUtils.isEmpty(name)) {
						serializer.attribute("", "middlenames", name);
					}
				}
				// Every attribute, displayname included, is set before the phones child is opened,
				// since attributes cannot follow a child tag.
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				if (!TextUtils.isEmpty(name)) {
					serializer.attribute("", "displayname", name);
				}
				String hasPhone = "";
				// If the query has no has_phone_number column, hasPhone stays empty and the
				// contact is written without a phones element.
				int which = cursor.getColumnIndex("has_phone_number");
				if (which != -1) {
					hasPhone = cursor.getString(which);
				}
				// Closed before the next contact reuses the variable; the finally block closes it
				// only if an exception left it open.
				nameCursor.close();
				if ("1".equals(hasPhone)) {
					serializer.startTag("", "phones");
					ContentResolver resolver = context.getContentResolver();
					phoneCursor = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactID, null, null);
					while (phoneCursor.moveToNext()) {
						serializer.startTag("", "phone");
						// String.valueOf turns a null column into the text null in the file.
						String type = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.TYPE));
						serializer.attribute("", "type", String.valueOf(type));
						String primary = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.IS_PRIMARY));
						serializer.attribute("", "primary", String.valueOf(primary));
						String phoneNum = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
						serializer.text(String.valueOf(phoneNum));
						serializer.endTag("", "phone");
					}
					serializer.endTag("", "phones");
					phoneCursor.close();
				}
				serializer.endTag("", "people");
				// progress is compared before its increment, so the first record never reports;
				// with total 50 reporting starts at the second record (1*100/50 = 2), with total
				// 200 at the third (2*100/200 = 1).
				if (progress++ * 100 / total > 0) {
					sendProgress();
				}
			}
			serializer.endTag("", "peoples");
			serializer.endDocument();
			// Flushing and closing the buffered writer pushes the serialized text through to os;
			// closeQuietly in finally covers the paths where this is not reached.
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
			setState(2);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (nameCursor != null && !nameCursor.isClosed()) {
				nameCursor.close();
			}
			if (phoneCursor != null && !phoneCursor.isClosed()) {
				phoneCursor.close();
			}
			closeQuietly(os);
		}
		setState(0);
		return true;
	}

	@Override
	public final boolean runRestore() {
		cancelled = false;
		progress = 0;
		setState(1);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Cursor cursor = null;
		// contactList holds every existing display name and is the only duplicate test: a
		// backed-up entry is skipped when its displayname matches one exactly.
		List<String> contactList = new ArrayList<String>();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		InputStream is = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			String filename = resolvePath("contacts.xml");
			is = new FileInputStream(filename);
			Document doc = db.parse(is);
			Element docEle = doc.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("people");
			cursor = context.getContentResolver().query(GeekdoPaths.CONTACTS_URI, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
			while (cursor.moveToNext()) {
				String displayname = cursor.getString(0);
				contactList.add(displayname);
			}
			// Skipped duplicates continue before progress is incremented, so they do not advance
			// progress even though they are counted in this total.
			if (total == 0) {
				total = nl.getLength();
			}
			for (int i = 0; i < nl.getLength(); i++) {
				if (cancelled) {
					setState(6);
					return false;
				}
				Element people = (Element) nl.item(i);
				String displayName = people.getAttribute("displayname");
				if (contactList.contains(displayName)) {
					continue;
				}
				String givenName = people.getAttribute("givenname");
				String familyName = people.getAttribute("familyname");
				String middleName = people.getAttribute("middlenames");
				NodeList phoneNodes = people.getElementsByTagName("phone");
				// The raw contact insert sits at this index in ops, and the name and phone rows
				// take its new id through withValueBackReference, so they must be in the same
				// batch after it.
				int rawContactInsertIndex = ops.size();
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
						.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
								Integer.valueOf(2))
						.withYieldAllowed(true).build());
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
						.withYieldAllowed(true).build());
				// Each phone element becomes a phone data row; type and primary are copied as the
				// strings read from the file.
				for (int pos = 0; pos < phoneNodes.getLength(); pos++) {
					Element phone = (Element) phoneNodes.item(pos);
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getTextContent())
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getAttribute("type"))
							.withValue(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, phone.getAttribute("primary"))
							.withYieldAllowed(true).build());
				}
				// ops always holds at least this contact's two inserts here, so each contact is
				// applied as its own batch and then cleared, which puts rawContactInsertIndex back
				// at 0 for the next one.
				if (ops.size() > 0 || i == nl.getLength() - 1) {
					context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					ops.clear();
				}
				if (progress++ * 100 / total > 0) {
					sendProgress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setState(2);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			contactList.clear();
			ops.clear();
			closeQuietly(is);
		}
		setState(0);
		return true;
	}
}
