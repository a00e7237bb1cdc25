/*
 * Draws one bitmap centred on a black SurfaceView, scaled either to cover the surface or to fit
 * inside it, and picks a display mode for a window. show and clear swap the held bitmap and
 * recycle the one they replace. drawFrame repaints on show and whenever the surface is created or
 * resized, and does nothing while no valid surface exists. The static helpers turn platform
 * display modes into TvDisplay.Mode values, let TvDisplay choose one, set it as the window's
 * preferred mode, and return a buffer size from TvDisplay.targetSize.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

final class WallpaperSurface extends SurfaceView implements SurfaceHolder.Callback {
    Bitmap image;
    boolean fill;
    /**
     * Buffer size defaults to 3840x2160 until size is called, which also fixes the holder's
     * surface to the same size.
     */
    int bufferWidth = 3840;
    int bufferHeight = 2160;
    /**
     * Set from surfaceChanged and reset to zero when the surface is destroyed.
     */
    int actualWidth;
    int actualHeight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    WallpaperSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(false);
        setContentDescription("Динамические обои");
    }

    void size(int width, int height) {
        bufferWidth = width;
        bufferHeight = height;
        getHolder().setFixedSize(width, height);
    }

    void show(Bitmap bitmap) {
        Bitmap old = image;
        image = bitmap;
        drawFrame();
        // The old bitmap is recycled only after the new one is drawn, and never when the same
        // bitmap is shown again, so drawFrame never reads a recycled image.
        if (old != null && old != bitmap && !old.isRecycled()) old.recycle();
    }

    void drawFrame() {
        if (!getHolder().getSurface().isValid()) return;
        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas();
            if (canvas == null) return;
            canvas.drawColor(Color.BLACK);
            Bitmap bitmap = image;
            if (bitmap != null && !bitmap.isRecycled()) {
                // fill takes the larger ratio so the image covers the canvas and is cropped;
                // otherwise the smaller ratio letterboxes it. For a 1920x1080 canvas and a
                // 1000x1000 bitmap, fill gives scale 1.92 (1920x1920, top at -420), fit gives 1.08
                // (1080x1080, left at 420).
                float scale = fill
                    ? Math.max(canvas.getWidth() / (float) bitmap.getWidth(),
                               canvas.getHeight() / (float) bitmap.getHeight())
                    : Math.min(canvas.getWidth() / (float) bitmap.getWidth(),
                               canvas.getHeight() / (float) bitmap.getHeight());
                float width = bitmap.getWidth() * scale;
                float height = bitmap.getHeight() * scale;
                canvas.drawBitmap(bitmap, null, new RectF(
                    (canvas.getWidth() - width) / 2f,
                    (canvas.getHeight() - height) / 2f,
                    (canvas.getWidth() + width) / 2f,
                    (canvas.getHeight() + height) / 2f), paint);
            }
        } catch (RuntimeException ignored) {
        } finally {
            // The canvas is posted only if lockCanvas returned one, and runtime errors from
            // drawing or posting are swallowed.
            if (canvas != null) {
                try {
                    getHolder().unlockCanvasAndPost(canvas);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        drawFrame();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        actualWidth = width;
        actualHeight = height;
        drawFrame();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        actualWidth = 0;
        actualHeight = 0;
    }

    void clear() {
        Bitmap old = image;
        image = null;
        // clear does not call drawFrame, so the next frame drawn shows only black.
        if (old != null && !old.isRecycled()) old.recycle();
    }

    static TvDisplay.Mode mode(Display.Mode mode) {
        return new TvDisplay.Mode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
    }

    static TvDisplay.Mode bestMode(Display display) {
        Display.Mode[] source = display.getSupportedModes();
        TvDisplay.Mode[] modes = new TvDisplay.Mode[source.length];
        for (int i = 0; i < source.length; i++) modes[i] = mode(source[i]);
        return TvDisplay.choose(mode(display.getMode()), modes);
    }

    static int[] physicalSize(Display display) {
        try {
            TvDisplay.Mode mode = bestMode(display);
            // Caps the chosen mode at 3840x2160; any runtime failure while reading modes yields
            // 1920x1080.
            return new int[] {Math.min(3840, mode.width), Math.min(2160, mode.height)};
        } catch (RuntimeException ignored) {
            return new int[] {1920, 1080};
        }
    }

    static int[] configure(Window window, Display display) {
        return configure(window, display, TvDisplay.AUTO);
    }

    static int[] configure(Window window, Display display, String requestedMode) {
        int[] physical = {1920, 1080};
        try {
            // A null display falls back to the window manager's default display.
            Display current = display == null ? window.getWindowManager().getDefaultDisplay() : display;
            physical = physicalSize(current);
            Display.Mode[] source = current.getSupportedModes();
            TvDisplay.Mode[] modes = new TvDisplay.Mode[source.length];
            for (int i = 0; i < source.length; i++) modes[i] = mode(source[i]);
            TvDisplay.Mode selected = TvDisplay.choose(mode(current.getMode()), modes, requestedMode);
            WindowManager.LayoutParams params = window.getAttributes();
            // If any earlier step throws, the window attributes stay unchanged and physical keeps
            // 1920x1080 unless physicalSize already returned.
            params.preferredDisplayModeId = selected.id;
            window.setAttributes(params);
        } catch (RuntimeException ignored) {
        }
        // The result always comes from TvDisplay.targetSize, given the requested mode and the
        // capped physical size.
        return TvDisplay.targetSize(requestedMode, physical[0], physical[1]);
    }
}
