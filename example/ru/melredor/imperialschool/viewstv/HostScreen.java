package ru.melredor.imperialschool.viewstv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.dreams.DreamService;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindow;

/**
 * Starts a host as the system would (MainActivity, or WallpaperDream attached to a window), presses
 * keys as a remote does, lets time pass, and reads back what the screen shows.
 */
final class HostScreen {
    final TvScene scene;
    final MainActivity activity;
    final ActivityController<MainActivity> activityController;
    final WallpaperDream dream;
    final ServiceController<WallpaperDream> dreamController;

    private HostScreen(ActivityController<MainActivity> controller, ServiceController<WallpaperDream> dream) {
        activityController = controller;
        activity = controller == null ? null : controller.get();
        dreamController = dream;
        this.dream = dream == null ? null : dream.get();
        scene = activity != null ? activity.scene : this.dream.scene;
    }

    static HostScreen app(Intent intent) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        HostScreen screen = new HostScreen(controller, null);
        screen.pump(300);
        return screen;
    }

    static HostScreen app() { return app(null); }

    /** Attaches the dream to a window of its own and starts dreaming, as the dream manager does. */
    static HostScreen dream() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ServiceController<WallpaperDream> controller = Robolectric.buildService(WallpaperDream.class).create();
        WallpaperDream dream = controller.get();
        Window window = ShadowWindow.create(dream);
        window.setCallback(dream);
        Field field = DreamService.class.getDeclaredField("mWindow");
        field.setAccessible(true);
        field.set(dream, window);
        window.setWindowManager(dream.getSystemService(WindowManager.class), null, "dream", true);
        // The decor view calls back onAttachedToWindow once it is attached, at the first traversal.
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        shadowOf(Looper.getMainLooper()).idle();
        window.getDecorView().dispatchWindowFocusChanged(true);
        dream.onDreamingStarted();
        HostScreen screen = new HostScreen(null, controller);
        screen.pump(300);
        return screen;
    }

    void close() {
        if (activityController != null) activityController.pause().stop().destroy();
        if (dream != null && dream.scene != null) {
            dream.onDreamingStopped();
            dream.onDetachedFromWindow();
        }
    }

    /** Lets the main looper and its clock run for about this long, while worker threads do their part. */
    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds or the time is up; returns the condition. */
    static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) pump(50);
        return condition.getAsBoolean();
    }

    /** The dialog shown over the host, which takes the keys while it is shown; null when there is none. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    private boolean dispatch(KeyEvent event) { return dispatch(dialog(), event); }

    private boolean dispatch(Dialog dialog, KeyEvent event) {
        return dialog != null ? dialog.dispatchKeyEvent(event) : activity != null ? activity.dispatchKeyEvent(event) : dream.dispatchKeyEvent(event);
    }

    private View decor() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity != null ? activity.getWindow().getDecorView() : dream.getWindow().getDecorView();
    }

    /** One press: down and up. An unconsumed arrow moves focus as the system's input stage does. */
    void press(int code) {
        long now = SystemClock.uptimeMillis();
        Dialog target = dialog();
        boolean used = dispatch(target, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        if (!used && activity != null && target == null && code == KeyEvent.KEYCODE_BACK) used = true;
        if (!used) move(code);
        pump(30);
        // The key's up goes where its down went, even when the down opened a dialog.
        dispatch(target, new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pump(250);
    }

    /** Puts the value into the focused field, as the remote's on-screen keyboard does. */
    void type(String value) {
        View focused = decor().findFocus();
        if (!(focused instanceof EditText)) throw new IllegalStateException("В фокусе нет поля ввода: " + focusedTag());
        ((EditText) focused).setText(value);
        ((EditText) focused).setSelection(value.length());
        pump(250);
    }

    /** OK held past HoldGate.HOLD_MS, with the repeats a remote sends. */
    void hold() {
        long down = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        for (int repeat = 1; SystemClock.uptimeMillis() - down <= HoldGate.HOLD_MS; repeat++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
        }
        dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        pump(250);
    }

    private void move(int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = decor().findFocus();
        if (direction == 0 || focused == null) return;
        View next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
    }

    /** Presses OK on the button with this tag after moving focus to it, as arrows would. */
    void choose(String tag) {
        View view = scene.content.findViewWithTag(tag);
        if (view == null) throw new IllegalStateException("Нет кнопки " + tag + " на странице " + scene.page + ": " + texts());
        view.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    String focusedTag() {
        View focused = decor().findFocus();
        return focused == null || focused.getTag() == null ? "" : focused.getTag().toString();
    }

    /** The panel's visible texts, one a line, the focused one marked with ">". */
    String texts() {
        StringBuilder out = new StringBuilder();
        if (scene.panel.getVisibility() == View.VISIBLE) collect(scene.content, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ').trim();
            // A field shows as [value], a password field's value hidden; a check box as [x] or [ ] before its text.
            if (view instanceof EditText) text = "[" + (((EditText) view).getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "•".repeat(text.length()) : text) + "]";
            else if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            if (!text.isEmpty()) out.append(view.isFocused() ? "  > " : "    ").append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    String picture() {
        Protocol.Frame frame = scene.controller.frame;
        VideoInfo clip = scene.video.displayed;
        return scene.videoEnabled()
                ? "видео: " + (clip == null ? "нет" : clip.frame.title + " · " + clip.frame.device) + " · " + scene.video.state
                        + " · кадров " + scene.video.renderedFrames + " · " + scene.videoController.status
                : "кадр: " + (frame == null ? "нет" : frame.title + " · " + frame.device + " · " + frame.width + "×" + frame.height);
    }

    String sound() {
        SceneMusic music = scene.music;
        return "музыка: " + music.state + (music.title().isEmpty() ? "" : " · " + music.title())
                + (music.radio() ? " · станция " + music.stationName : "");
    }

 /** Whether the host has ended: the activity finished or the dream stopped itself. */
    boolean ended() {
        return activity != null ? activity.isFinishing() : shadowOf(dream).isStoppedBySelf();
    }

    String describe() {
        return (ended() ? "хост завершён\n" : "") + "страница: " + (scene.panel.getVisibility() == View.VISIBLE ? scene.page : "(меню скрыто)") + "\n"
                + "подсказка: " + (scene.hint.getVisibility() == View.VISIBLE ? scene.hint.getText() : "(скрыта)") + "\n"
                + picture() + "\n" + sound() + "\n" + texts() + dialogTexts();
    }

    /** The shown dialog's title, items and buttons; the focused one marked ">", checked items "(•)" or "[x]". */
    static String dialogTexts() {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) return "";
        AlertDialog alert = (AlertDialog) dialog;
        View focused = alert.getWindow().getDecorView().findFocus();
        StringBuilder out = new StringBuilder("диалог: ").append(((ShadowAlertDialog) Shadow.extract(alert)).getTitle()).append('\n');
        ListView list = alert.getListView();
        if (list != null) for (int i = 0; i < list.getCount(); i++) {
            String mark = list.getChoiceMode() == ListView.CHOICE_MODE_SINGLE ? (list.isItemChecked(i) ? "(•) " : "( ) ")
                    : list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? (list.isItemChecked(i) ? "[x] " : "[ ] ") : "";
            boolean at = focused == list && list.getSelectedItemPosition() == i;
            out.append(at ? "  > " : "    ").append(mark).append(list.getItemAtPosition(i)).append('\n');
        }
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE)
                out.append(button.isFocused() ? "  > [" : "    [").append(button.getText()).append("]\n");
        }
        return out.toString();
    }

    /** The screen as a PNG: the wallpaper's surface, then the views over it. */
    void png(File file) throws Exception {
        View root = scene.root;
        int width = root.getWidth(), height = root.getHeight();
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(0xFF000000);
        HostSurfaceView surface = Shadow.extract(scene.surface);
        Bitmap wallpaper = surface.bitmap();
        if (wallpaper != null && scene.surface.getVisibility() == View.VISIBLE)
            canvas.drawBitmap(wallpaper, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        Bitmap views = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(views));
        canvas.drawBitmap(views, 0, 0, null);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
