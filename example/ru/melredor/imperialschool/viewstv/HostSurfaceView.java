/*
 * Gives SurfaceView a holder whose surface turns valid when the view attaches and whose canvas
 * draws into a bitmap held in memory. Attaching calls create, which notifies the registered
 * callbacks that the surface exists and gives its size. setFixedSize changes that size, drops the
 * bitmap and notifies again. The next lockCanvas then allocates a bitmap of the new size, and
 * bitmap() reads back what was drawn.
 */
package ru.melredor.imperialschool.viewstv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Robolectric lacks: a SurfaceView whose holder has a valid surface once the
 * view is attached, and whose canvas draws into a bitmap of the holder's fixed size.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per shadowed view, returned on every getHolder call.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    /**
     * Runs create only, so the surface callbacks fire when the view attaches.
     */
    @Implementation
    @Override
    protected void onAttachedToWindow() { holder.create(); }

    /** The bitmap that the surface shows, or null before anything was drawn. */
    public Bitmap bitmap() { return holder.bitmap; }

    static final class Holder implements SurfaceHolder {
        /**
         * A copy-on-write set lets a callback add or remove callbacks during notification, and
         * adding the same callback twice has no effect.
         */
        private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        private Surface surface;
        /**
         * The size used until setFixedSize is called.
         */
        private int width = 1920, height = 1080;
        /**
         * Volatile, because bitmap() may read it from a thread other than the one drawing.
         */
        volatile Bitmap bitmap;

        void create() {
            // Returns early when the surface already exists, so attaching again does not repeat
            // the callbacks.
            if (surface != null) return;
            surface = new Surface() {
                @Override public boolean isValid() { return true; }
            };
            for (Callback callback : callbacks) callback.surfaceCreated(this);
            // Each callback is told the surface exists before any is told its size. Format 1 is
            // passed as it stands.
            for (Callback callback : callbacks) callback.surfaceChanged(this, 1, width, height);
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public void setSizeFromLayout() {}

        @Override public void setFixedSize(int w, int h) {
            if (w == width && h == height) return;
            width = w;
            height = h;
            // Dropping the bitmap makes the next lockCanvas allocate one at the new size. Until
            // the surface exists, only the size changes and no callback fires.
            bitmap = null;
            if (surface != null) for (Callback callback : callbacks) callback.surfaceChanged(this, 1, w, h);
        }

        /**
         * Synchronized so two drawing threads cannot each allocate a bitmap. Successive locks draw
         * into the same bitmap, so earlier drawing stays.
         */
        @Override public synchronized Canvas lockCanvas() {
            if (bitmap == null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Nothing to post, since drawing already went into the bitmap.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) {}
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        /**
         * Before create, each call returns a new Surface rather than the one create made.
         */
        @Override public Surface getSurface() { return surface == null ? new Surface() : surface; }
    }
}
