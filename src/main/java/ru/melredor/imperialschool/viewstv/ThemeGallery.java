/*
 * Builds a two-pane theme picker: a preview dossier (image, title, description, status) on the
 * left and a scrolling column of theme buttons, grouped by kind, on the right. Focusing a button
 * fills in the text at once and, after a 300 ms pause, looks for a cached frame on the
 * controller's cache worker, falling back to a network refresh on the preview worker. Each focus
 * and close bumps `generation`, and every background request carries the value it started with, so
 * `publish` drops and recycles bitmaps from requests that are no longer current. `delayed`, `job`,
 * `cacheJob` and `bitmap` are only assigned on the main thread.
 */
package ru.melredor.imperialschool.viewstv;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Keeps preview work bounded while focus moves through the gallery. */
final class ThemeGallery implements AutoCloseable {
    final TvScene scene;
    final ExecutorService worker;
    final ScrollView list;
    final ImageView image;
    final TextView title, description, state;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * `generation` is the token of the latest focus; `bitmap` is the preview currently shown,
     * which `clearBitmap` recycles before it is replaced.
     */
    Runnable delayed; Future<?> job, cacheJob; long generation; boolean closed; Bitmap bitmap;

    ThemeGallery(TvScene scene, List<Protocol.Theme> themes) {
        this.scene = scene; worker = scene.previewWorker;
        LinearLayout host = new LinearLayout(scene.context); host.setOrientation(LinearLayout.HORIZONTAL);
        int available = scene.context.getResources().getDisplayMetrics().heightPixels;
        // Screen height minus dp(160), but never below dp(280), so the panes keep a usable height
        // on short screens.
        int contentHeight = Math.max(scene.dp(280), available - scene.dp(160));
        scene.content.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeight));
        LinearLayout dossier = new LinearLayout(scene.context); dossier.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 on both the dossier and the list splits the row into equal
        // halves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f); lp.rightMargin = scene.dp(24); host.addView(dossier, lp);
        image = new ImageView(scene.context); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xff0a0917);
        image.setContentDescription("Предпросмотр коллекции"); dossier.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scene.dp(180)));
        title = scene.text("", 23); title.setPadding(0, scene.dp(14), 0, scene.dp(8)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(scene.context.getResources().getFont(R.font.oswald_semibold)); dossier.addView(title);
        description = scene.text("", 18); description.setMaxLines(3); description.setEllipsize(TextUtils.TruncateAt.END); dossier.addView(description);
        state = scene.text("", 17); state.setTextColor(0xffb9b1ce); state.setPadding(0, scene.dp(10), 0, 0); dossier.addView(state);
        list = new ScrollView(scene.context); list.setFillViewport(true); list.setVerticalFadingEdgeEnabled(true); list.setFadingEdgeLength(scene.dp(16));
        host.addView(list, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        LinearLayout column = new LinearLayout(scene.context); column.setOrientation(LinearLayout.VERTICAL);
        list.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        String current = scene.repo.selected().id;
        // Three passes over the themes give a fixed group order; any kind other than dynamic or
        // weather lands in the plain group.
        for (String kind : new String[]{"dynamic", "weather", "plain"}) {
            boolean printedGroup = false;
            for (Protocol.Theme theme : themes) {
                String themeKind = theme.kind.equals("dynamic") ? "dynamic" : theme.kind.equals("weather") ? "weather" : "plain";
                if (!themeKind.equals(kind)) continue;
                // A heading is added only before a group's first theme, so a group with no themes
                // gets no heading.
                if (!printedGroup) {
                    TextView heading = scene.text(ThemeText.group(kind), 18); heading.setTextColor(0xffb9b1ce); heading.setPadding(0, scene.dp(8), 0, scene.dp(12)); column.addView(heading); printedGroup = true;
                }
                Button button = scene.makeButton("theme:" + theme.id, (theme.id.equals(current) ? "✓ " : "") + ThemeText.title(theme), () -> scene.chooseTheme(theme));
                // Only gaining focus starts a preview; losing focus does nothing, because the next
                // button's focus replaces the work.
                button.setOnFocusChangeListener((v, ok) -> { if (ok) focus(theme); });
                column.addView(button, scene.buttonLayout());
            }
        }
        // The collection-settings button appears only while the selected theme is not dynamic.
        if (!scene.repo.selected().kind.equals("dynamic")) column.addView(scene.makeButton("collection", "Параметры текущих обоев", scene::collectionMenu), scene.buttonLayout());
    }

    void focus(Protocol.Theme theme) {
        if (closed) return;
        final long token = ++generation;
        // Any queued delay and running load for the previous theme are cancelled, so scrolling
        // quickly past several buttons starts no loads for them.
        if (delayed != null) main.removeCallbacks(delayed);
        if (job != null) job.cancel(true);
        if (cacheJob != null) cacheJob.cancel(true);
        // The old image is cleared right away so it never sits beside the new theme's title.
        title.setText(ThemeText.title(theme)); description.setText(ThemeText.description(theme)); clearBitmap();
        state.setText("Загружаю превью…");
        // The token check inside the runnable drops the load if focus moved or the gallery closed
        // during the 300 ms wait.
        delayed = () -> { if (closed || token != generation) return; cacheJob = scene.controller.cacheWorker.submit(() -> loadCached(theme, token)); };
        main.postDelayed(delayed, 300);
    }

    /**
     * Runs on the cache worker. A cached frame is decoded to 720×405 and published; a null frame
     * or a failure that is not an interruption falls through to the network load.
     */
    void loadCached(Protocol.Theme theme, long token) {
        try {
            Protocol.Frame frame = scene.repo.cached(theme);
            if (frame != null) { publish(theme, token, scene.repo.decode(frame, 720, 405)); return; }
        } catch (Exception ignored) { if (Thread.currentThread().isInterrupted()) return; }
        // Returning to the main thread lets `generation` and `closed` be checked and `job`
        // assigned on the same thread that reads them.
        main.post(() -> { if (!closed && token == generation) job = worker.submit(() -> loadNetwork(theme, token)); });
    }

    void loadNetwork(Protocol.Theme theme, long token) {
        Bitmap decoded = null;
        try {
            Protocol.Frame frame = scene.repo.refresh(theme, scene.imagePin());
            // A cancelled job stops here and publishes nothing, leaving the status text to the
            // newer focus.
            if (Thread.currentThread().isInterrupted()) return;
            decoded = scene.repo.decode(frame, 720, 405);
        } catch (Exception ignored) {
            if (Thread.currentThread().isInterrupted()) return;
        }
        // A failed refresh or decode publishes null, which shows the error text instead of a
        // preview.
        publish(theme, token, decoded);
    }

    void publish(Protocol.Theme theme, long token, Bitmap decoded) {
        main.post(() -> {
            // Stale results are recycled here because no view will ever hold them.
            if (closed || token != generation) { if (decoded != null) decoded.recycle(); return; }
            if (decoded != null) {
                bitmap = decoded; image.setImageBitmap(decoded);
                // The prompt differs when the previewed theme is already the selected one.
                state.setText(theme.id.equals(scene.repo.selected().id) ? "Уже выбрано · OK — вернуться" : "OK — применить");
            } else state.setText("Не удалось загрузить превью. OK — выбрать коллекцию.");
        });
    }

    /**
     * The drawable is detached before recycling so the view never draws a recycled bitmap.
     */
    void clearBitmap() { image.setImageDrawable(null); if (bitmap != null) { bitmap.recycle(); bitmap = null; } }

    @Override public void close() {
        // Bumping `generation` also makes any result already posted to the main thread discard
        // itself.
        closed = true; generation++; if (delayed != null) main.removeCallbacks(delayed);
        if (job != null) job.cancel(true); if (cacheJob != null) cacheJob.cancel(true); clearBitmap();
    }

    /**
     * Cancels the pending delay and network job, then returns the future of an empty task queued
     * on the preview worker, which callers can wait on.
     */
    Future<?> drain() { if (delayed != null) main.removeCallbacks(delayed); if (job != null) job.cancel(true); return worker.submit(() -> {}); }
}
