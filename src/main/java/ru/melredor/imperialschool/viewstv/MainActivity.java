/*
 * A full-screen, keep-screen-on activity that hosts a TvScene: it forwards lifecycle, key and back
 * events to the scene and lends it a context, activity launching and window access through
 * TvScene.Host. It also finishes an update flow started from WallpaperDream. A static flag set
 * before launching makes the next window-focus gain open the updates menu and start the install.
 */
package ru.melredor.imperialschool.viewstv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class MainActivity extends Activity implements TvScene.Host {
  /**
   * Static so the flag set from the dream carries over to whichever instance gains focus; it is
   * cleared once consumed or if the launch throws.
   */
  private static boolean updateFromDream;
  TvScene scene;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    scene=new TvScene(this);
    setContentView(scene.root);
  }
  @Override protected void onStart() { super.onStart(); scene.start(); }
  @Override protected void onResume() { super.onResume(); if (scene!=null&&scene.active) scene.resumePlayback(); }
  @Override protected void onPause() { if (scene!=null) scene.pausePlayback(); super.onPause(); }
  @Override protected void onStop() { scene.stop(); super.onStop(); }
  @Override protected void onDestroy() { scene.destroy(); super.onDestroy(); }
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // The scene gets first chance at every key, and only unhandled keys reach the default
    // dispatch.
    return scene!=null && scene.handle(event) || super.dispatchKeyEvent(event);
  }
  @Override public void onBackPressed() { if (scene!=null) scene.back(); else super.onBackPressed(); }
  @Override public Context context() { return this; }
  @Override public void launch(Intent intent) { startActivity(intent); }
  @Override public void leave() { finish(); }
  @Override public Window window() { return getWindow(); }

  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data) {
    super.onActivityResult(requestCode,resultCode,data);
    // The request code matches openInstallPermission, and the scene decides the outcome regardless
    // of resultCode.
    if (requestCode==2177&&scene!=null) scene.finishInstallPermission();
  }
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The flag is cleared before acting so later focus changes do not repeat the menu and install.
    if (hasFocus && updateFromDream && scene!=null) { updateFromDream=false; scene.updatesMenu(); scene.install(); }
  }
  void openInstallPermission(Intent intent) { startActivityForResult(intent,2177); }
  static void openUpdateFromDream(WallpaperDream dream) {
    Intent intent=new Intent(dream, MainActivity.class);
    // NEW_TASK lets the dream start an activity outside one; SINGLE_TOP with CLEAR_TOP reuses an
    // existing instance instead of stacking another.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|
        Intent.FLAG_ACTIVITY_CLEAR_TOP);
    updateFromDream=true;
    // If launching fails the flag is reset and the error rethrown, so dream.leave() is not
    // reached.
    try { dream.launch(intent); } catch (RuntimeException error) { updateFromDream=false; throw error; }
    dream.leave();
  }
}
