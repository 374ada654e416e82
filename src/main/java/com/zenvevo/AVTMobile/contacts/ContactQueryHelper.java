/*
 * Keeps a process-wide list of contact ids that have at least one international number, plus an
 * alphabet string of those contacts' first letters for a section index. updateCodes runs a scan on
 * a worker thread that replaces the id list and writes it to a file through Serialiser. It then
 * clears inProgress on the UI thread and calls the registered listener's onTaskFinished.
 * onAlphabetUpdated is posted during the scan, and only if the letter set changed. Until a scan
 * finishes, getInternationIdsQueryString reads the saved file rather than the in-memory list, so
 * results from an earlier run are usable right away.
 */
package com.zenvevo.AVTMobile.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.Preferences;
import com.zenvevo.AVTMobile.classes.AvtPhoneNumber;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.AVTConstants;
import com.zenvevo.AVTMobile.utils.Serialiser;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactQueryHelper implements AVTConstants {

    /**
     * Both callbacks are posted to the UI thread through runTaskOnUiThread.
     */
    public interface OnTaskFinishedListener {
        void onTaskFinished();

        void onAlphabetUpdated();
    }

    private static final String CLASS_NAME = "ContactQueryHelper";

    private static final String FILE_NAME = "internContIds.ser";

    private static final String TAG = "InternationalContactIds";

    private static ContactQueryHelper instance;
    /**
     * Written on the worker thread while other threads copy it, so a copy-on-write list lets
     * readers iterate without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Long> internationalIds;
    private final Serialiser<CopyOnWriteArrayList<Long>> serialiser;
    private final Context mContext;
    private OnTaskFinishedListener mCallBack;
    /**
     * Always '#' followed by sorted uppercase letters. It is seeded from preferences so an index
     * exists before the first scan.
     */
    private String mAlphabet;
    private final String CONTACT_NAME = !Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME
            : Contacts.DISPLAY_NAME;
    private String queryString = "";
    /**
     * Starts true, so reads before the first scan completes prefer the file saved by an earlier
     * run.
     */
    private boolean inProgress = true;
    private final Preferences mPreferences;

    private ContactQueryHelper(Context context) {
        mContext = context;
        internationalIds = new CopyOnWriteArrayList<>();
        serialiser = new Serialiser<>(CLASS_NAME, FILE_NAME);
        mPreferences = App.getInstance().getPreferences();
        mAlphabet = mPreferences.getAlphabet();
    }

    /**
     * Lazy double-checked creation. Only the context from the first call is kept; later calls
     * ignore their argument.
     */
    public static ContactQueryHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ContactQueryHelper.class) {
                if (instance == null) {
                    instance = new ContactQueryHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * There is one listener slot, so a new registration replaces the previous one.
     */
    public void addTaskFinishedListener(OnTaskFinishedListener callBack) {
        mCallBack = callBack;
    }

    public void removeTaskFinishedListener(OnTaskFinishedListener callBack) {
        // Clears the slot only for the same listener, so a late removal by an old caller can't
        // unregister a newer one.
        if (mCallBack == callBack) {
            mCallBack = null;
        }
    }

    public String getAlphabet() {
        return mAlphabet;
    }

    private HashSet<Long> getInternationalIds(boolean fromFile) {
        HashSet<Long> ids = null;
        // The file is used only during a scan, when fromFile is set, and when it holds at least
        // one id. A missing, empty or unreadable file falls back to the in-memory list.
        if (inProgress && fromFile) {
            CopyOnWriteArrayList<Long> internationalIdsFromFile = getFromFile();
            if (internationalIdsFromFile != null && internationalIdsFromFile.size() > 0) {
                ids = new HashSet<>(internationalIdsFromFile);
            }
        }
        // Returns a fresh HashSet, so duplicates collapse and the caller can't change the shared
        // list.
        return ids == null ? new HashSet<>(internationalIds) : ids;
    }

    /**
     * Returns null when deserialisation throws, after reporting the error.
     */
    private CopyOnWriteArrayList<Long> getFromFile() {
        CopyOnWriteArrayList<Long> fromFile = null;
        try {
            fromFile = serialiser.deserialize();
        } catch (Exception e) {
            trackException(e);
        }
        return fromFile;
    }

    /**
     * Example: ids {12, 40} give "12,40", in HashSet iteration order; no ids give "". The result
     * is also kept in queryString.
     */
    public String getInternationIdsQueryString() {
        ArrayList<Long> list = new ArrayList<>(getInternationalIds(true));
        StringBuilder strBuilder = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            strBuilder.append(list.get(i));
            if (i != size - 1) {
                strBuilder.append(",");
            }
        }
        queryString = strBuilder.toString();
        return queryString;
    }

    public void updateCodes() {
        getInternationalIdsTask();
    }

    private void getInternationalIdsTask() {
        Runnable runnable = () -> {
            inProgress = true;

            sendAddressBookInfo();
            // Saved after the scan so the file matches the list. If the scan stopped before
            // clearing, the previous list is written again.
            serialiser.serialize(internationalIds);

            // Posted after the file write, so a listener that queries the ids sees a saved,
            // finished list.
            App.getInstance().runTaskOnUiThread(() -> {
                inProgress = false;
                if (mCallBack != null)
                    mCallBack.onTaskFinished();
            });
        };
        App.getInstance().submitRunnableTask(runnable);
    }

    private boolean sendAddressBookInfo() {
        try {
            JSONArray addressBookArray = new JSONArray();
            ContentResolver contentResolver = mContext.getContentResolver();

            String[] projection = {
                    Contacts._ID,
                    Contacts.HAS_PHONE_NUMBER,
                    CONTACT_NAME
            };

            String selection = Contacts.HAS_PHONE_NUMBER + "=1";
            String sort = CONTACT_NAME + " COLLATE NOCASE ASC";

            try (Cursor cursor = contentResolver.query(Contacts.CONTENT_URI, projection, selection, null, sort)) {

                // A null or empty result leaves the previous ids and alphabet untouched; the list
                // is cleared only once rows exist.
                if (cursor != null && cursor.getCount() > 0) {
                    internationalIds.clear();

                    TreeSet<Character> alphabet = new TreeSet<>();

                    while (cursor.moveToNext()) {
                        if (Integer.parseInt(cursor.getString(cursor
                                .getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {

                            // Column 0 is _ID and column 2 the display name, following the
                            // projection order.
                            long id = cursor.getLong(0);
                            String name = cursor.getString(2);

                            List<String> phoneNumbers = new ArrayList<>();
                            try (Cursor phones = contentResolver.query(
                                    Phone.CONTENT_URI,
                                    null,
                                    Phone.CONTACT_ID + " = " + id,
                                    null,
                                    null)) {

                                while (phones.moveToNext()) {
                                    phoneNumbers.add(phones.getString(phones
                                            .getColumnIndex(Phone.NUMBER)));
                                }
                            } catch (Exception e) {
                                trackException(e);
                            }

                            // Runs one more query per contact; the first international number
                            // found is enough.
                            if (hasInternationalNumber(id, contentResolver)) {
                                internationalIds.add(id);
                                // Only names starting with a letter add a section letter; the rest
                                // fall under '#'.
                                if (name != null && name.length() > 0 && Character.isLetter(name.charAt(0))) {
                                    alphabet.add(Character.toUpperCase(name.charAt(0)));
                                }
                            }
                        }
                    }
                    // Read once so the same listener is both checked and posted, even if it is
                    // removed meanwhile.
                    OnTaskFinishedListener callBack = mCallBack;
                    if (updateAlphabet(alphabet) && callBack != null) {
                        App.getInstance().runTaskOnUiThread(callBack::onAlphabetUpdated);
                    }
                }
            } catch (Exception e) {
                trackException(e);
            }
        } catch (Exception e) {
            trackException(e);
        }

        return false;
    }

    /**
     * AvtPhoneNumber decides what counts as international. A failed query is reported and counts
     * as no match.
     */
    private boolean hasInternationalNumber(long contactId, ContentResolver cr) {
        try {
            try (Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{String.valueOf(contactId)},
                    null)) {
                if (phones != null) {
                    while (phones.moveToNext()) {
                        String phoneString = phones.getString(0);
                        AvtPhoneNumber phoneNumber = new AvtPhoneNumber(phoneString);
                        if (phoneNumber.isInternational()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            trackException(e);
        }
        return false;
    }

    /**
     * Example: letters {'A','M'} build "#AM". The new string is saved to preferences and true is
     * returned only when it differs from the current alphabet.
     */
    private boolean updateAlphabet(TreeSet<Character> alphabet) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append('#');
        for (char ch : alphabet) {
            strBuilder.append(ch);
        }

        String newAlphabet = strBuilder.toString();
        if (!mAlphabet.equals(newAlphabet)) {
            mAlphabet = strBuilder.toString();
            mPreferences.setAlphabet(mAlphabet);
            return true;
        }
        return false;
    }

    /**
     * True only for two non-null lists of equal size whose elements match position by position.
     */
    private boolean equalIds(CopyOnWriteArrayList<Long> ids1, CopyOnWriteArrayList<Long> ids2) {
        boolean isEqual = false;

        if (ids1 != null && ids2 != null && ids1.size() == ids2.size()) {

            isEqual = true;
            for (int i = 0; i < ids1.size(); i++) {
                if (!ids1.get(i).equals(ids2.get(i))) {
                    isEqual = false;
                    break;
                }
            }
        }

        return isEqual;
    }

    /**
     * Adds one JSON entry with the full name as firstname, an empty lastname, the contact id as
     * recordId and the numbers list. A JSONException skips the contact after reporting it.
     */
    private void putContactIntoAddressBookArray(long id, String name, List<String> numbers, JSONArray addressBookArray) {
        JSONObject contactObj = new JSONObject();

        try {
            contactObj.put("firstname", name);
            contactObj.put("lastname", "");
            contactObj.put("recordId", id);
            contactObj.put("number", numbers);
            addressBookArray.put(contactObj);
        } catch (JSONException e) {
            trackException(e);
        }
    }

    private static void trackException(Throwable throwable) {
        AvtGoogleAnalitics.trackException(throwable, CLASS_NAME);
    }
}
