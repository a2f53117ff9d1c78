/*
 * Caches image-file bitmaps in a process-wide LRU map keyed by file path and loads misses on a
 * background thread pool. get and fetch either return a cached bitmap or start one load per path,
 * then return null. The load scales the image to three quarters of the stream resolution, stores
 * it, removes its pending entry and then hands the bitmap to the single listener on the main
 * thread. All state is static and shared through the one instance, and clear drops the listener
 * and the pending map but leaves the cache and running loads alone.
 */
package ru.torritra.torritra.editor;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;

import ru.torritra.torritra.live.settings.Resolution;
import ru.torritra.torritra.live.settings.StreamQualitySettings;
import ru.torritra.torritra.utils.BitmapUtils;

public final class BitmapCache {

    public final static BitmapCache instance = new BitmapCache();

    /**
     * Capacity and sizeOf are both in kilobytes, so the cache holds at most a sixth of the maximum
     * heap; a 256 MB heap gives 262144 / 6 = 43690 KB.
     */
    private final static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024) / 6) {
        @Override
        protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };
    private final static HashMap<String, BitmapLoadTask> pendingTasks = new HashMap<>();

    public interface BitmapListener {
        void onBitmapLoaded(@NonNull Bitmap bitmap);
    }

    private static BitmapListener listener;

    private BitmapCache() {

    }

    private void startLoad(String imageFile) {
        // A path that already has a running task gets no second task, and the caller just receives
        // null again. The caller holds the instance lock through get or fetch.
        if (!pendingTasks.containsKey(imageFile)) {
            BitmapLoadTask task = new BitmapLoadTask();
            pendingTasks.put(imageFile, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageFile);
        }
    }

    public static final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Nullable
        @Override
        protected Bitmap doInBackground(String... paths) {
            String imageFile = paths[0];
            Resolution resolution = StreamQualitySettings.INSTANCE.getResolution();
            // For example, a 1920x1080 resolution gives a 1440x810 target.
            int width = (int) (resolution.getWidth() * 0.75F);
            int height = (int) (resolution.getHeight() * 0.75F);

            Bitmap bitmap = BitmapUtils.INSTANCE.loadScaledBitmapFromFile(imageFile, width, height);
            if (bitmap != null) {
                // The bitmap is cached before the pending entry is removed, so a fetch in between
                // finds it in the cache instead of starting a second load.
                memoryCache.put(imageFile, bitmap);
            }
            // Under the cache's lock, as get, fetch and clear change pendingTasks on the main thread.
            synchronized (BitmapCache.instance) {
                pendingTasks.remove(imageFile);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The listener is read when the result reaches the main thread, so after clear no
            // callback is made. It receives only the bitmap, not its path.
            if (bitmap != null && BitmapCache.instance.getListener() != null) {
                BitmapCache.instance.getListener().onBitmapLoaded(bitmap);
            }
        }
    }

    public synchronized Bitmap get(@NotNull String imageFile) {
        return fetch(imageFile, false);
    }

    public synchronized Bitmap fetch(@NotNull String imageFile, boolean clear) {
        // With clear set, a hit is removed and returned, and a miss returns null without starting
        // a load.
        Bitmap result = clear ? memoryCache.remove(imageFile) : memoryCache.get(imageFile);

        if (result != null) {
            return result;
        }

        if (!clear) {
            startLoad(imageFile);
        }

        return null;
    }

    public LruCache<String, Bitmap> getMemoryCache() {
        return memoryCache;
    }

    public void setListener(BitmapListener listener) {
        this.listener = listener;
    }

    public HashMap<String, BitmapLoadTask> getPendingTasks() {
        return pendingTasks;
    }

    public BitmapListener getListener() {
        return listener;
    }

    /**
     * Cached bitmaps stay, and tasks already running still fill the cache when they finish.
     */
    public synchronized void clear() {
        listener = null;
        pendingTasks.clear();
    }

}
