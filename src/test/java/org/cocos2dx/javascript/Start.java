/*
 * Starts the download with the apk.url and apk.version system properties and waits for it. It then
 * prints each shown dialog's message, adding the progress text for a ProgressDialog. If the
 * unknown-sources screen opened, it plays the user granting permission, then prints the installer
 * intent. ApkDownloadTaskTest reuses awaitDownload and progressText.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import app.update.ApkDownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// The start: AppActivity under Robolectric; does the game script's part and prints what the user sees.
// mvn -q test -Dtest=Start -Dapk.url=URL -Dapk.version=VERSION
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws InterruptedException {
    AppActivity activity = Robolectric.setupActivity(AppActivity.class);
    ApkDownloadTask.getInstance().startDownload(System.getProperty("apk.url"), System.getProperty("apk.version"));
    awaitDownload();
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // ProgressDialog extends AlertDialog, so one cast gives both kinds their message.
      String message = "Dialog: " + shadowOf((AlertDialog) dialog).getMessage();
      if (dialog instanceof ProgressDialog) {
        message += " " + progressText((ProgressDialog) dialog);
      }
      System.out.println(message);
    }
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
      System.out.println("Started: " + intent.getAction());
      // The user allows installs from this app and comes back
      shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
      shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
      intent = shadowOf(activity).getNextStartedActivity();
    }
    if (intent != null) {
      System.out.println("Started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
    }
  }

  // Runs the main looper until the download task has finished
  public static void awaitDownload() throws InterruptedException {
    // Idling first runs whatever the start already posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    // Polls at most 3000 times 10 ms, about 30 seconds. AsyncTask marks itself finished only when
    // its result message runs on the idled main looper, so the loop ends once the result is
    // handled, or returns silently on timeout.
    for (int i = 0; i < 3000 && ApkDownloadTask.getInstance().getStatus() == AsyncTask.Status.RUNNING; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  public static String progressText(ProgressDialog dialog) {
    // Reads the private mProgressNumber TextView, since ProgressDialog offers no getter for its
    // current/max text.
    return ReflectionHelpers.<TextView>getField(dialog, "mProgressNumber").getText().toString();
  }
}
