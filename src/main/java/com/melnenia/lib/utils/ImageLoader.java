/*
 * Loads images into ImageViews in the background, using each id as the URL. The lookup order is a
 * shared memory cache, then a file cache, then a download whose result is stored in both.
 * loadBitmap puts a placeholder AsyncDrawable on the view that points at its BitmapWorkerTask, and
 * it records the id requested for that view. A request for another id cancels the pending task,
 * and only the task the view still points to may set its bitmap. Both caches hold unrounded
 * images, and rounding is applied on each return.
 */
package com.melnenia.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader
{
    private static ImageLoader mInstance = null;

    private static MemoryCache memoryCache = new MemoryCache();

    /**
     * Holds the last id requested for each view. Weak keys let discarded views be collected. Apart
     * from that, an entry is removed only after a failed load, so a view already showing an id's
     * image ignores later requests for that same id.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Handler() binds to the creating thread's Looper, so the first getImageLoader call must come
     * from a thread that has one.
     */
    Handler handler = new Handler();

    private final static int STUB_ID = 0;

    private FileCache fileCache;

    public ExecutorService executorService;

    private ImageLoader(Context context)
    {
        fileCache = new FileCache(context.getApplicationContext());
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Returns true when the view has no tracked id or has a different one, so a new load is
     * needed. False keeps getTask from starting a duplicate.
     */
    boolean imageViewReused(String tag, ImageView imageView)
    {
        String trackedTag = imageViews.get(imageView);
        return trackedTag == null || !trackedTag.equals(tag);
    }

    public void loadBitmap(String id, ImageView img, int imageSize, boolean rounded)
    {
        // getTask returns null when nothing should start. AsyncTask.execute must be called on the
        // main thread.
        BitmapWorkerTask task = getTask(null, id, img, null);
        if (task != null)
        {
            if (rounded)
                task.execute(imageSize, 1);
            else
                task.execute(imageSize);
        }
    }

    public void loadBitmap(String id, ImageView imageView, int imageSize)
    {
        loadBitmap(id, imageView, imageSize, true);
    }

    private BitmapWorkerTask getTask(Resources res, String id, ImageView imageView, Context context)
    {
        BitmapWorkerTask task = null;
        // The tracked-id check runs first, so a repeat request for the current id returns before
        // cancelPotentialWork could cancel the running task.
        if (imageView != null && imageViewReused(id, imageView) && cancelPotentialWork(id, imageView))
        {
            task = new BitmapWorkerTask(imageView, res, context, id);
            // The placeholder has no bitmap, so the view shows nothing until the task finishes. It
            // carries the task, so later calls can find and cancel it.
            AsyncDrawable asyncDrawable = new AsyncDrawable(res, null, task);
            imageView.setImageDrawable(asyncDrawable);
            imageViews.put(imageView, id);
        }
        return task;
    }

    public static boolean cancelPotentialWork(String id, ImageView imageView)
    {
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            // An id of "0", the default text of STUB_ID, counts as unset: the task is cancelled
            // even when the new id is also "0".
            String bitmapData = bitmapWorkerTask.mId;
            // If bitmapData is not yet set or it differs from the new data
            if ((bitmapData == null) || (bitmapData.equals("0")) || (!bitmapData.equals(id)))
            {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
            else
            {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                // The reference is weak, so this gives null once the task is collected, and the
                // view then counts as having no pending work.
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public static ImageLoader getImageLoader(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new ImageLoader(context);
            // Later calls ignore their context and return the existing instance.
            memoryCache = new MemoryCache();
        }
        return mInstance;
    }

    protected int topBottomBarSize(Resources res)
    {
        int resourceId;
        int result = 0;
        // getIdentifier returns 0 when the platform lacks the dimension, so a missing bar adds
        // nothing. For example, bars of 48 and 24 pixels give 72.
        resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result += res.getDimensionPixelSize(resourceId);
        }
        resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result += res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public Bitmap getBitmap(String url, int imageSize, boolean rounded)
    {
        File file = fileCache.getFile(url);
        // from file cache
        Bitmap b = rounded ? ImageHelper.getRoundedCornerBitmap(ImageHelper.decodeFileSimple(file))
                : ImageHelper.decodeFileSimple(file);
        if (b != null)
            return b;
        // from web
        try
        {
            Bitmap bitmap = null;
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            // The download is decoded at imageSize and written to the cache file as JPEG at
            // quality 70, so later reads from the file get this re-encoded copy. Both streams
            // close before disconnect runs.
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file))
            {
                bitmap = ImageHelper.decodeStream(is, imageSize);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
            }
            finally
            {
                conn.disconnect();
            }
            return rounded ? ImageHelper.getRoundedCornerBitmap(bitmap) : bitmap;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            // Any Throwable ends in null; this includes compress failing on a null result from
            // decodeStream. Running out of memory also empties the file cache.
            if (ex instanceof OutOfMemoryError)
                fileCache.clear();
            return null;
        }
    }

    private Bitmap getStoredBitmap(String id, boolean rounded)
    {
        // from memory cache
        Bitmap b = memoryCache.get(id);
        // The memory cache keeps the unrounded bitmap, and each hit makes a new rounded copy.
        return (b != null && rounded) ? ImageHelper.getRoundedCornerBitmap(b) : b;
    }

    private Bitmap getBitmapFromNet(String id, int imageSize, boolean rounded)
    {
        Bitmap bmp = getStoredBitmap(id, rounded);
        if (bmp != null)
            return bmp;
        if (id == null)
            return null;

        // Both caches are keyed by id alone, so the first size loaded wins. After a load at 100, a
        // request at 400 returns the bitmap decoded for 100 from memory.
        bmp = getBitmap(id, imageSize, false);
        if (bmp != null)
            memoryCache.put(id, bmp);
        return rounded ? ImageHelper.getRoundedCornerBitmap(bmp) : bmp;
    }

    public void clearCache()
    {
        // Only the memory cache is cleared; files in the file cache stay.
        memoryCache.clear();
    }

    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>
    {

        public String mId = "" + STUB_ID;
        private Resources mResources;
        private Context mContext;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView, Resources res, Context context, String id)
        {
            mId = id;
            mResources = res;
            mContext = context;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params)
        {
            // Any second argument selects rounding; its value is never read.
            return params.length > 1 ? getBitmapFromNet(mId, params[0], true) : getBitmapFromNet(mId, params[0], false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (isCancelled())
            {
                bitmap = null;
            }

            // A cancelled task, or a failed load, leaves the view showing no image.
            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The view may have received another request since this task started. Only the
                // task its current placeholder points to may set the bitmap, so a stale load never
                // overwrites a newer one.
                if (this == bitmapWorkerTask && imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
            }
            else if (imageViewReference != null)
            {
                // A view still waiting for this failed load is no longer tracked, so the same id
                // can be requested again.
                final ImageView imageView = imageViewReference.get();
                if (imageView != null && this == getBitmapWorkerTask(imageView))
                {
                    imageViews.remove(imageView);
                    imageView.setImageDrawable(null);
                }
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable
    {

        /**
         * Weak, so the placeholder does not keep a finished or dropped task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return bitmapWorkerTaskReference.get();
        }
    }
}
