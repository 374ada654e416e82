/*
 * Fills contact-list ViewHolders with ContactItem data, taking items from a memory cache when
 * present and otherwise loading the thumbnail on a background AsyncTask. On a miss, the photo gets
 * an AsyncDrawable that holds a placeholder bitmap and a weak reference to the task, and the same
 * drawable is set as the photo's tag. That tag lets later binds find or cancel the running task,
 * and lets a finished task check that the holder is still its own. Tasks block on a shared lock
 * while work is paused, then cache their item, bind it and notify the listener.
 */
package com.zenvevo.AVTMobile.contacts.contactItem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.contacts.ContactsAdapterSticky;
import com.zenvevo.AVTMobile.eventTrackers.AvtGoogleAnalitics;
import com.zenvevo.AVTMobile.utils.Utils;
import com.zenvevo.AVTMobile.utils.imageLoader.ImageHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class ContactItemLoader {

    private static final String TAG = "ContactItemLoader";
    private ContactItemCache mContactItemCache;

    private ContactItemLoadListener itemLoadListener;

    /**
     * Null id or holder does nothing. A cache hit is bound at once. A miss resets the row to a
     * placeholder state and starts a task, unless a task for this same contact is already
     * attached.
     */
    public void loadContactItemData(String contactId, ContactsAdapterSticky.ViewHolder holder) {
        if (contactId == null || holder == null) {
            return;
        }
        ContactItem item = null;
        if (mContactItemCache != null) {
            item = mContactItemCache.getItemFromMemCache(contactId);
        }
        if (item != null) {
            // Cancels any task still loading a different contact into this holder, so it cannot
            // overwrite the cached item bound next.
            cancelPotentialWork(contactId, holder);
            holder.initHolder(item);
        } else {
            // False means this holder already has a task for this contact, so no second one
            // starts.
            if (cancelPotentialWork(contactId, holder)) {
                final Resources res = App.getInstance().getResources();

                final ContactItemLoaderTask task = new ContactItemLoaderTask(holder);

                final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(res, getLoadingBitmap(res), task);
                holder.photo.setImageDrawable(asyncDrawable);
                // getWorkerTask reads the tag, not the image, so the tag must carry this drawable
                // for cancellation and the attached-holder check to work.
                holder.photo.setTag(asyncDrawable);
                holder.countryName.setText("");
                holder.flag.setImageResource(R.drawable.flag_transparent);
                holder.priceLayout.setVisibility(View.VISIBLE);
                holder.priceSuffix.setVisibility(View.GONE);
                holder.price.setText(ContactItem.PRICE_DEFAULT);
                try {
                    if (Utils.hasHoneycomb()) {
                        // From Honeycomb on, plain execute runs tasks one at a time, so the thread
                        // pool lets several rows load in parallel.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactId);
                    } else {
                        task.execute(contactId);
                    }
                } catch (RejectedExecutionException e) {
                    // A refused task is only logged, and the row keeps its placeholder.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private Bitmap getLoadingBitmap(Resources res) {
        return BitmapFactory.decodeResource(res, R.mipmap.ic_contact_picture);
    }

    public interface ContactItemLoadListener {
        void afterContactItemLoaded();
    }

    // flag to pause item loading; waiting tasks are released by setPauseWork(false)
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ContactItemLoaderTask> contactItemTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap,
            ContactItemLoaderTask contactItemWorkerTask) {
            super(res, bitmap);
            contactItemTaskReference = new WeakReference<>(contactItemWorkerTask);
        }

        ContactItemLoaderTask getContactItemTask() {
            return contactItemTaskReference.get();
        }
    }

    private static ContactItemLoaderTask getWorkerTask(ContactsAdapterSticky.ViewHolder holder) {
        if (holder != null) {
            final Drawable drawable = (Drawable) holder.photo.getTag();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getContactItemTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the holder has no task or its task was cancelled for another contact.
     * Returns false when its task already loads this contact.
     */
    private boolean cancelPotentialWork(String contactId, ContactsAdapterSticky.ViewHolder holder) {
        final ContactItemLoaderTask contactItemWorkerTask = getWorkerTask(holder);

        if (contactItemWorkerTask != null) {
            final String taskContactId = contactItemWorkerTask.id;
            // A null id means the task has not reached doInBackground yet, so it is cancelled and
            // replaced even if it was started for the same contact.
            if (taskContactId == null || !taskContactId.equals(contactId)) {
                contactItemWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task running or a running task was cancelled
        return true;
    }

    private class ContactItemLoaderTask extends
        AsyncTask<String, Void, ContactItem> {

        private final WeakReference<ContactsAdapterSticky.ViewHolder> holderReference;
        private String id;

        ContactItemLoaderTask(ContactsAdapterSticky.ViewHolder holder) {
            holderReference = new WeakReference<>(holder);
        }

        @Override
        protected ContactItem doInBackground(String... params) {
            id = params[0];
            ContactItem contactItem = null;
            try {
                // Wait here if work is paused
                synchronized (mPauseWorkLock) {
                    // The condition is checked again after each wake-up. cancel(true) interrupts
                    // the worker thread, so the wait throws and the loop ends because isCancelled
                    // is now true.
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
                // Do not load data if the task was canceled or there is no
                // attached ViewHolder
                if (!isCancelled() && getAttachedHolder() != null) {
                    try {
                        contactItem = getContactItem(params[0]);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                if (contactItem != null && mContactItemCache != null) {
                    String price = contactItem.getPrice();
                    // Items built by getContactItem carry PRICE_DEFAULT, whose length is 3, so
                    // they are cached.
                    if (price.length() > 0) {
                        mContactItemCache.addItemToCache(id, contactItem);
                    }
                }
            } catch (Exception e) {
                // Other failures are reported here, such as a NumberFormatException from a
                // non-numeric id. The task then returns null, which onPostExecute ignores.
                AvtGoogleAnalitics.trackException(e, TAG);
            }
            return contactItem;
        }

        @Override
        protected void onPostExecute(ContactItem item) {
            // Binds only when an item was loaded and the holder still belongs to this task. The
            // listener hears about each successful bind.
            ContactsAdapterSticky.ViewHolder holder = getAttachedHolder();
            if (holder != null) {
                if (item != null) {
                    holder.initHolder(item);
                    if (itemLoadListener != null) {
                        itemLoadListener.afterContactItemLoaded();
                    }
                }
            }
        }

        @Override
        protected void onCancelled(ContactItem contactItemLoaderData) {
            super.onCancelled(contactItemLoaderData);
            // Wakes any tasks waiting on the pause lock so they check their state again.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the holder only while it is still reachable and its tag refers to this exact
         * task; otherwise the holder has been reused for another row.
         */
        private ContactsAdapterSticky.ViewHolder getAttachedHolder() {
            final ContactsAdapterSticky.ViewHolder holder = holderReference.get();
            final ContactItemLoaderTask contactItemWorkerTask = getWorkerTask(holder);

            if (this == contactItemWorkerTask) {
                return holder;
            }
            return null;
        }
    }

    /**
     * Builds a fresh item whose only loaded data is the thumbnail fetched by numeric contact id;
     * country and price keep their constructor defaults.
     */
    private ContactItem getContactItem(String contactId) {
        Context context = App.getInstance();
        long id = Long.parseLong(contactId);
        ContactItem contactItem;
        contactItem = new ContactItem(contactId);
        contactItem.setImageBitmap(ImageHelper.fetchThumbnail(id, context));
        return contactItem;
    }

    /**
     * Pausing makes tasks block before loading, and unpausing wakes every waiting task. Both
     * happen under the lock the tasks wait on.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Without this call nothing is cached, and every bind starts a task. The cache lives in a
     * retained fragment, so it outlives configuration changes of the activity.
     */
    public void addCache(FragmentManager fm, float memCacheSizePercent) {
        mContactItemCache = ContactItemCache.getInstance(fm, memCacheSizePercent);
    }

    public void setContactItemLoadLisener(ContactItemLoadListener contactItemLoadLisener) {
        this.itemLoadListener = contactItemLoadLisener;
    }
}
