/*
 * Hosts the game and resumes the pending APK install when the unknown-sources settings screen
 * returns request code 301.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

import app.update.ApkDownloadTask;

import org.cocos2dx.lib.Cocos2dxActivity;

// The game's activity and the program's start
public class AppActivity extends Cocos2dxActivity {

  /**
   * Casts the engine's shared context, so it throws if that context is not an AppActivity.
   */
  public static AppActivity getInstance() {
    return (AppActivity) getContext();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Back from the unknown-sources screen: go on with the install
    if (requestCode == 301) {
      ApkDownloadTask.getInstance().installApk();
    }
  }
}
