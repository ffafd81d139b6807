/*
 * Keeps the downloaded APK's version, byte length and a finished flag in the private
 * SharedPreferences file named update, so they survive restarts. The lazily made singleton holds
 * no state of its own and looks the preferences up through the engine's current context on every
 * call, so an activity must have been created first.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.lib.Cocos2dxActivity;

// The downloaded APK's version, length and state, kept across restarts
public class UpdateSettings {
  private static UpdateSettings instance = null;

  public static UpdateSettings getInstance() {
    if (instance == null) {
      instance = new UpdateSettings();
    }
    return instance;
  }

  private SharedPreferences preferences() {
    return Cocos2dxActivity.getContext().getSharedPreferences("update", Context.MODE_PRIVATE);
  }

  public String getApkVersion() {
    return preferences().getString("apkVersion", "");
  }

  public void setApkVersion(String version) {
    // apply() changes the in-memory value at once and writes to disk in the background.
    preferences().edit().putString("apkVersion", version).apply();
  }

  public long getApkLength() {
    return preferences().getLong("apkLength", 0);
  }

  public void setApkLength(long length) {
    preferences().edit().putLong("apkLength", length).apply();
  }

  public boolean isApkDownloaded() {
    return preferences().getBoolean("apkDownloaded", false);
  }

  public void setApkDownloaded(boolean downloaded) {
    preferences().edit().putBoolean("apkDownloaded", downloaded).apply();
  }
}
