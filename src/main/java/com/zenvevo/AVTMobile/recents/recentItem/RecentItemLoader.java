package com.zenvevo.AVTMobile.recents.recentItem;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.CallsFragment;
import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.recents.RecentsAdapter.ViewHolder;
import com.zenvevo.AVTMobile.recents.RecentsCursorColumnIndexes;
import com.zenvevo.AVTMobile.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class RecentItemLoader implements RecentsCursorColumnIndexes {

    private static final String TAG = "ContactItemLoader";

    // Settings
    private static boolean mPauseWork = false;
    private static final Object mPauseWorkLock = new Object();
    private static RecentItemCache mRecentItemCache;
    private static RecentItemLoadListener itemLoadListener;
    
    public interface RecentItemLoadListener {
        void afterRecentItemLoaded();
    }
    
    public void loadRecentItemData(String id, final ViewHolder holder) {
        boolean recentItemWasCached = false;
        if (id != null && holder != null) {
            RecentItem item = null;
            // The cache is keyed by the call-log _id, not by a phone number.
            if (mRecentItemCache != null) {
                item = mRecentItemCache.getItemFromMemCache(id);
            }
            if (item != null) {
                cancelPotentialWork(id, holder);
                holder.initHolder(item);
                recentItemWasCached = true;
            }
            if (!recentItemWasCached) {
                // A false result means a task for this same id is already bound to the holder, so
                // nothing new starts.
                final boolean canLoadItem = cancelPotentialWork(id, holder);
                if (canLoadItem) {
                    final RecentItemLoaderTask task = new RecentItemLoaderTask(holder);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(getLoadingBitmap(), task);

                    // The AsyncDrawable is also stored as the view tag, and getWorkerTask reads it
                    // from there. That tag ties a recycled holder to its current task.
                    holder.photo.setImageDrawable(asyncDrawable);
                    holder.photo.setTag(asyncDrawable);
                    holder.countryName.setText("");
                    holder.flag.setImageResource(R.drawable.flag_transparent);
                    holder.priceLayout.setVisibility(View.VISIBLE);
                    holder.priceSuffix.setVisibility(View.GONE);
                    holder.price.setText(RecentItem.PRICE_DEFAULT);

                    // GET RECENT ITEM FROM BACKGROUND THREAD
                    try {
                        if (Utils.hasHoneycomb()) {
                            // From Honeycomb on, execute() is serial, so a thread pool is named to
                            // let rows load in parallel.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                        } else {
                            task.execute(id);
                        }
                    } catch (RejectedExecutionException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }        

    private Bitmap getLoadingBitmap() {
        return BitmapFactory.decodeResource(App.getInstance().getResources(),
                R.mipmap.ic_contact_picture);
    }

    private static RecentItemLoaderTask getWorkerTask(ViewHolder holder) {
        if (holder != null) {
            final Drawable drawable = (Drawable) holder.photo.getTag();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getRecentItemTask();
            }
        }
        return null;
    }

    private boolean cancelPotentialWork(String id, ViewHolder holder) {
        // Use holder.photo here but could be any view
        final RecentItemLoaderTask recentItemWorkerTask = getWorkerTask(holder);
        if (recentItemWorkerTask != null) {
            final String taskId = recentItemWorkerTask.id;
            // The holder has been recycled for a different id, so the old task is stopped.
            if (taskId == null || !(taskId.equals(id))) {
                recentItemWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with holder or existing contactItem - ok to
        // load item
        return true;
    }

    private static RecentItem getRecentItem(final Cursor cursor) {
        // An empty result, such as a deleted call-log row, yields null.
        if (!cursor.moveToFirst()) {
            return null;
        } else {
            RecentItem item =  new RecentItem(cursor);
            item.initValues();
            return item;
        }
    }

    /**
     * A custom Drawable that will be attached to the photo ImageView while the
     * load is in progress.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep a finished or cancelled task reachable.
         */
        private final WeakReference<RecentItemLoaderTask> recentItemTaskReference;

        AsyncDrawable(Bitmap bitmap, RecentItemLoaderTask recentItemWorkerTask) {
            super(App.getInstance().getResources(), bitmap);
            recentItemTaskReference = new WeakReference<>(recentItemWorkerTask);
        }

        /**
         * Get RecentItemLoaderTask from WeakReference
         */
        RecentItemLoaderTask getRecentItemTask() {
            return recentItemTaskReference.get();
        }
    }
    
    /**
     * Recent Item Loader Task
     * <p>
     * <ol>
     * <li>Get cursor from phone's content resolver</li>
     * <li>Get Recent Item from the cursor</li>
     * <ol>
     * <li>Get the contact photo for the Recent Item</li>
     * </ol>
     * </li>
     * <li>Add the Recent Item to cache</li>
     * <li>Attach the Recent Item's data to the ViewHolder's views</li>
     * </ol>
     *
     */
    private static class RecentItemLoaderTask extends AsyncTask<String, Void, RecentItem> {

        private final WeakReference<ViewHolder> holderReference;
        private String id;

        /**
         * Constructor
         *
         * @param holder the view holder
         */
        RecentItemLoaderTask(ViewHolder holder) {
            holderReference = new WeakReference<ViewHolder>(holder);
        }

        @Override
        protected RecentItem doInBackground(String... params) {
            // GET THE ID
            this.id = params[0];

            // RUN QUERY TO GET DATA
            final Cursor cursor = App.getInstance().getContentResolver()
                    .query(CallsFragment.RECENTS_URI, CallsFragment.RECENTS_PROJECTION, "_id=?", new String[]{id}, null);

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            // If the AsyncTask has been cancelled OR
            // If the ViewHolder holding the views needed to display this contain
            // has gone null, return null
            RecentItem item = null;
            // Skips the work when the task was cancelled or the holder has since been bound to
            // another task.
            if (!isCancelled() && getAttachedHolder() != null) {
                // GET RECENT ITEM
                try {
                    item = getRecentItem(cursor);

                    // Items with an empty price are not cached. A null price throws, and the catch
                    // below swallows it, so such an item is returned as null.
                    if (item != null && mRecentItemCache != null && item.getPrice().length() > 0) {
                        mRecentItemCache.addItemToCache(id, item);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // CLOSE CURSOR
            if (cursor != null) {
                cursor.close();
            }
            return item;
        }

        @Override
        protected void onPostExecute(RecentItem item) {
            // A task that is still running can finish after its holder was rebound;
            // getAttachedHolder stops it from overwriting the new row.
            final ViewHolder holder = getAttachedHolder();
            if (holder != null && item != null) {
                holder.initHolder(item);

                if (itemLoadListener != null) {
                    itemLoadListener.afterRecentItemLoaded();
                }
            }
        }

        // CANCEL TASK AND NOTIFY
        @Override
        protected void onCancelled(RecentItem value) {
            super.onCancelled(value);
            synchronized (mPauseWorkLock) {
                // Wakes tasks blocked in the pause wait so that cancelled ones can exit.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * HOLDER TO AVOID UNNECESSARY LOAD
         *
         * @return The attached holder if the work has not been cancelled and the ViewHolder
         * has not gone, otherwise null.
         */
        private ViewHolder getAttachedHolder() {
            final ViewHolder holder = holderReference.get();
            final RecentItemLoaderTask itemWorkerTask = getWorkerTask(holder);

            // Identity check: the holder's tag must still point at this exact task.
            if (this == itemWorkerTask) {
                return holder;
            }

            return null;
        }
    }

    /**
     * Resuming wakes every waiting task. Pausing only takes effect for tasks that reach the wait
     * later.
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
     * Assigns the static cache, so the last call wins for all loaders.
     */
    public void addCache(RecentItemCache cache) {
        this.mRecentItemCache = cache;
    }

    public void setRecentItemLoadListener(RecentItemLoadListener listener) {
        RecentItemLoader.itemLoadListener = listener;
    }
}
