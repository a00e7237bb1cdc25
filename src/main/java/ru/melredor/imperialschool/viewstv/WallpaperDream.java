/*
 * Screensaver that hosts a TvScene. The scene is created when the dream is attached to the window,
 * started and stopped with dreaming, and destroyed on detach. Keys go to the scene first, and an
 * unhandled D-pad press while the panel is hidden ends the dream. The Host methods let the scene
 * launch activities, finish the dream and reach the window and context.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.content.Intent;
import android.service.dreams.DreamService;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public final class WallpaperDream extends DreamService implements TvScene.Host {
TvScene scene;

@Override public void onAttachedToWindow() {
  super.onAttachedToWindow();
  setFullscreen(true);
  // Interactive mode lets key events reach dispatchKeyEvent instead of simply waking the device.
  setInteractive(true);
  setScreenBright(true);
  scene = new TvScene(this);
  setContentView(scene.root);
}

@Override public void onDreamingStarted() {
  super.onDreamingStarted();
  if (scene != null) scene.start();
}

@Override public void onDreamingStopped() {
  // The scene stops before the superclass handles the stop.
  if (scene != null) scene.stop();
  super.onDreamingStopped();
}

@Override public void onDetachedFromWindow() {
  if (scene != null) {
    scene.destroy();
    scene = null;
  }
  super.onDetachedFromWindow();
}

@Override public boolean dispatchKeyEvent(KeyEvent event) {
  if (scene != null && scene.handle(event)) return true;
  // Other keys and key releases fall through to the default handling.
  if (scene != null && scene.panel.getVisibility() != View.VISIBLE && event.getAction() == KeyEvent.ACTION_DOWN
      && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
       || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
    finish();
    return true;
  }
  return super.dispatchKeyEvent(event);
}

@Override public void launch(Intent intent) { startActivity(intent); }
@Override public void leave() { finish(); }
@Override public Window window() { return getWindow(); }
@Override public Context context() { return this; }
}
