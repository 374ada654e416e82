package com.zenvevo.AVTMobile.asyncTasks;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.providers.RecentsContentProvider;
import com.zenvevo.AVTMobile.recents.RecentsNameCache;
import com.zenvevo.AVTMobile.recents.RecentsUtils;

import java.util.ArrayList;

/**
 * Refreshes the contact_id column for each recent entry by phone, then rebuilds the name cache.
 */
public class UpdateContactIdsInRecentTask implements Runnable {
    private static final String TAG = "UpdateContIdsInRecent";
    private final Cursor recentsCur;
    private SparseArray<Long> contactIdsByRecentId;
    private ArrayList<Long> processedContactIds;

    /**
     * This class initializes the cursor and check if it valid.
     *
     * @param context The context.
     */
    public UpdateContactIdsInRecentTask(Context context) {
        // The query runs in the constructor on the calling thread; only the loops run in run().
        recentsCur = context.getContentResolver().query(
                RecentsContentProvider.CONTENT_URI,
                new String[]{
                        "_id",
                        "phone",
                        "contact_id"
                },
                null,
                null,
                null
        );

        // With a null cursor the collections stay null, and run() skips every loop because the
        // cursor checks come first.
        if (recentsCur == null) {
            return;
        }

        contactIdsByRecentId = new SparseArray<>();
        processedContactIds = new ArrayList<>();
    }

    /**
     * This runnable first looks for the contact id for a recent.
     * Then it stores it in database.
     * Then it updates the name cache.
     */
    @Override
    public void run() {
        try {
            initContactIds();
            updateIdsInRecentsDb();
            // The cache is reset only after the database has been updated, so the rebuild reads
            // the new ids.
            RecentsNameCache.getInstance().resetCache();
            startUpdateCache();
        } finally {
            // The cursor is closed here, so an instance can run only once.
            if (recentsCur != null) {
                recentsCur.close();
            }
        }
    }

    /**
     * Look for contacts ids for phones.
     */
    private void initContactIds() {
        if ((recentsCur != null) && (recentsCur.moveToFirst())) {
            do {
                // Indexes follow the projection order: _id, phone, contact_id.
                int columnID = 0;
                int columnPhone = 1;
                int recentId = recentsCur.getInt(columnID);
                String phoneNumber = recentsCur.getString(columnPhone);
                long contactId = RecentsUtils.tryToGetContactId(App.getInstance(),phoneNumber);
                // append assumes keys rise in order; out-of-order ids are still inserted
                // correctly.
                contactIdsByRecentId.append(recentId, contactId);
            } while (recentsCur.moveToNext());
        }
    }

    /**
     * Update the contact ids in the database.
     */
    private void updateIdsInRecentsDb() {
        for (int i = 0; i < contactIdsByRecentId.size(); i++) {
            int currentId = contactIdsByRecentId.keyAt(i);
            long cId = contactIdsByRecentId.valueAt(i);
            RecentsUtils.updateContactId(App.getInstance(),currentId, cId);
        }
    }

    /**
     * Update cache with id name pairs
     */
    private void startUpdateCache() {
        // This reuses the cursor from initContactIds; its contact_id values predate
        // updateIdsInRecentsDb, so the ids found by initContactIds are taken instead, and addToCache
        // looks them up again when they are zero or negative.
        if ((recentsCur != null) && (recentsCur.moveToFirst())) {
            do {
                long contactId;
                int columnDbKey = 0;
                int dbKey = recentsCur.getInt(columnDbKey);
                int columnPhoneNumber = 1;
                String phoneNumber = recentsCur.getString(columnPhoneNumber);
                int columnContId = 2;
                contactId = contactIdsByRecentId.get(dbKey, recentsCur.getLong(columnContId));
                // Skip contacts already cached, so each contact name is queried once even with
                // many recents. The list scan is linear in its size.
                if (!processedContactIds.contains(contactId)) {
                    addToCache(contactId, dbKey, phoneNumber);
                }
            } while (recentsCur.moveToNext());
        }
    }

    private void addToCache(long contactId, int dbKey, String phoneNumber) {
        App app = App.getInstance();
        // Zero or negative means no known contact, so look it up again and store the result if one
        // is found.
        if (contactId <= 0) {
            contactId = RecentsUtils.tryToGetContactId(app, phoneNumber);
            if (contactId > 0) {
                RecentsUtils.updateContactId(app, dbKey, contactId);
            }
        }
        String name = null;
        if (contactId > 0) {
            name = RecentsUtils.getContactNameById(app, String.valueOf(contactId));
        }
        if (name != null) {
            RecentsNameCache.getInstance().addNameToCache(
                    String.valueOf(contactId), name);
            // Only contacts whose name resolved are marked done; failures are retried for later
            // rows.
            processedContactIds.add(contactId);
        }
    }

}
