/*
 * Copies the SMS store to an XML file and back. runBackup reads each message row into an sms
 * element of an in-memory DOM tree under a smses root carrying num, and writes the tree to the
 * file with a Transformer only after the loop, so a cancelled run writes no file. runRestore
 * parses the file, builds an address,date key for every message already on the device, and inserts
 * only messages whose key is absent, one ContentProviderOperation batch per message. Cancellation,
 * progress and state follow the same pattern as ContactsBackup.
 */
package com.telterio.geekdomobile.backup;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony.Sms.Inbox;

import com.telterio.geekdomobile.GeekdoPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SmsBackup extends BackupTask {
    /**
     * Reassigned and closed by getCount and runBackup; runRestore uses its own local cursor.
     */
    Cursor cursor;

    public SmsBackup(Context context, String path) {
        super(context, path);
    }

    /**
     * A nonzero total is kept for progress; 0 lets each run fill it from the cursor or the parsed
     * element count.
     */
    public SmsBackup(Context context, String path, int total) {
        this(context, path);
        this.total = total;
    }

    @Override
    public final int getType() {
        return 3;
    }

    @Override
    public final int getCount() {
        // Runs the full SMS query only for its row count; a null cursor gives 0.
        cursor = context.getContentResolver().query(GeekdoPaths.SMS_URI, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    @Override
    public final boolean runBackup() {
        // Reset so a cancel flag from an earlier run does not stop this one at its first message.
        cancelled = false;
        progress = 0;
        setState(1);
        cursor = context.getContentResolver().query(GeekdoPaths.SMS_URI, null, null, null, null);
        try {
            String filename = resolvePath("smses.xml");
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The whole document is built in memory, so memory use grows with the number of
            // messages before anything reaches the file.
            Document doc = documentBuilder.newDocument();
            Element root = doc.createElement("smses");
            if (total == 0) {
                total = cursor.getCount();
            }
            // num records total as given or the cursor's row count, not a count of sms elements
            // actually written.
            root.setAttribute("num", String.valueOf(total));
            doc.appendChild(root);
            while (cursor.moveToNext()) {
                if (cancelled) {
                    setState(6);
                    return false;
                }
                Element element = doc.createElement("sms");
                String body = cursor.getString(cursor.getColumnIndex(Inbox.BODY));
                element.setAttribute("body", body);
                String status = cursor.getString(cursor.getColumnIndex(Inbox.STATUS));
                element.setAttribute("status", status);
                String address = cursor.getString(cursor.getColumnIndex(Inbox.ADDRESS));
                // A null address becomes empty so startsWith cannot fail and the attribute is
                // always present.
                if (address == null) {
                    address = "";
                }
                // a leading '+' is stored in encoded form
                if (address.startsWith("+")) {
                    // For example +4412 becomes &#43;4412; the DOM writer escapes the ampersand in
                    // the file and parsing returns the same text, so runRestore drops the
                    // five-character prefix and restores the plus.
                    address = "&#43;" + address.substring(1);
                }
                element.setAttribute(Inbox.ADDRESS, address);
                String read = cursor.getString(cursor.getColumnIndex(Inbox.READ));
                element.setAttribute(Inbox.READ, read);
                String type = cursor.getString(cursor.getColumnIndex(Inbox.TYPE));
                element.setAttribute(Inbox.TYPE, type);
                String date = cursor.getString(cursor.getColumnIndex(Inbox.DATE));
                element.setAttribute(Inbox.DATE, date);
                // Protocol is read as an int and saved under the attribute name protocal, which
                // runRestore reads back with the same spelling.
                int protocal = cursor.getInt(cursor.getColumnIndex(Inbox.PROTOCOL));
                element.setAttribute("protocal", String.valueOf(protocal));
                root.appendChild(element);
                // The old progress value is used, so with total 50 the first report comes at the
                // second message (1*100/50 = 2).
                if (progress++ * 100 / total > 0) {
                    sendProgress();
                }
            }

            // Indented output with no XML declaration line; runRestore parses the file without
            // needing one.
            Properties props = new Properties();
            props.setProperty("indent", "yes");
            props.setProperty("media-type", "xml");
            props.setProperty("version", "1.0");
            props.setProperty("encoding", "utf-8");
            props.setProperty("method", "xml");
            props.setProperty("omit-xml-declaration", "yes");

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();
            transFormer.setOutputProperties(props);
            // Only the root element is transformed, so the file holds just the smses tree.
            DOMSource domSource = new DOMSource(doc.getDocumentElement());
            File file = new File(filename);
            StreamResult xmlResult = new StreamResult(file);
            transFormer.transform(domSource, xmlResult);

        } catch (Exception e) {
            e.printStackTrace();
            setState(2);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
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
        // smsList collects address,date keys of messages already stored, e.g. address +4412 with
        // date 123 gives +4412,123; a backup entry with the same decoded key is skipped.
        List<String> smsList = new ArrayList<String>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        InputStream is = null;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            String filename = resolvePath("smses.xml");
            is = new FileInputStream(filename);
            Document doc = db.parse(is);
            Element docEle = doc.getDocumentElement();
            NodeList nl = docEle.getElementsByTagName("sms");

            cursor = context.getContentResolver().query(GeekdoPaths.SMS_URI, new String[] {Inbox.ADDRESS, Inbox.DATE}, null, null, null);
            while (cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex(Inbox.ADDRESS));
                String date = cursor.getString(cursor.getColumnIndex(Inbox.DATE));
                String keyString = address+","+date;
                smsList.add(keyString);
            }
            if (total == 0) {
                total = nl.getLength();
            }
            for (int i = 0; i < nl.getLength(); i++) {
                if (cancelled) {
                    setState(6);
                    return false;
                }
                Element sms = (Element) nl.item(i);
                String address = sms.getAttribute(Inbox.ADDRESS);
                // The prefix is undone before the key is built so it compares against the address
                // as the device stores it; substring(5) drops exactly the five prefix characters.
                if (address.startsWith("&#43;")) {
                    address = "+" + address.substring(5);
                }
                String date = sms.getAttribute(Inbox.DATE);
                String keyString = address+","+date;
                if (smsList.contains(keyString)) {
                    continue;
                }
                // Values are the attribute strings from the file; getAttribute returns an empty
                // string for any attribute the element lacks.
                ContentValues values = new ContentValues();
                values.put(Inbox.BODY, sms.getAttribute(Inbox.BODY));
                values.put(Inbox.STATUS, sms.getAttribute(Inbox.STATUS));
                values.put(Inbox.ADDRESS, address);
                values.put(Inbox.READ, sms.getAttribute(Inbox.READ));
                values.put(Inbox.TYPE, sms.getAttribute(Inbox.TYPE));
                values.put(Inbox.DATE, sms.getAttribute(Inbox.DATE));
                values.put(Inbox.PROTOCOL, sms.getAttribute("protocal"));
                ops.add(ContentProviderOperation.newInsert(GeekdoPaths.SMS_URI).withValues(values).build());
                // ops holds this message's insert here, so each message is applied at once as its
                // own batch under the sms authority.
                if (ops.size() > 0 || i == nl.getLength() - 1) {
                    context.getContentResolver().applyBatch("sms", ops);
                    ops.clear();
                }
                // Duplicates continue before this line, so only inserted messages advance
                // progress.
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
            smsList.clear();
            ops.clear();
            closeQuietly(is);
        }
        setState(0);
        return true;
    }
}
