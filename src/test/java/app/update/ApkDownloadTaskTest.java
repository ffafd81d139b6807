/*
 * Drives ApkDownloadTask end to end inside a Robolectric AppActivity. A local HTTP server serves
 * either a fixed 300,000-byte body or a 404. Each test resets the task singleton and
 * FileProvider's cache, then downloads version 1.0.1. It then checks the saved file, the progress
 * dialog, UpdateSettings, and the installer or permission intent that the activity started. A wait
 * with Start.awaitDownload follows each start because the task's callbacks run only when the main
 * looper is idled.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Start;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import settings.UpdateSettings;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTaskTest {
  /**
   * Shown as 0.29MB: 300,000 / 1,048,576 ≈ 0.286, rounded to two places.
   */
  private final byte[] apk = new byte[300_000];
  private HttpServer server;
  private String url;
  /**
   * These are volatile because the server's handler thread reads available and bumps requests
   * while the test thread sets and reads them.
   */
  private volatile boolean available = true;
  private volatile int requests = 0;
  private AppActivity activity;

  @Before
  public void setUp() throws IOException {
    // Seed 1 gives the same body on every run.
    new Random(1).nextBytes(apk);
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/game.apk", exchange -> {
      requests++;
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(available ? 200 : 404, available ? apk.length : -1);
      if (available) {
        exchange.getResponseBody().write(apk);
      }
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
    // A fresh process: no task yet, FileProvider's roots and the utility library's app read anew for this test's files folder
    ReflectionHelpers.setStaticField(ApkDownloadTask.class, "instance", null);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = Robolectric.setupActivity(AppActivity.class);
    Utils.init(activity.getApplication());
    // Installs are allowed by default; the permission test turns this off.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void download() throws InterruptedException {
    ApkDownloadTask.getInstance().startDownload(url, "1.0.1");
    Start.awaitDownload();
  }

  private void assertInstallerStarted() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    assertEquals("content://org.cocos2dx.javascript.fileProvider/apk/1.0.1.apk", intent.getData().toString());
    // The read grant lets the installer open the content URI of a file in this app's private
    // folder.
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  private void assertDownloaded() throws IOException {
    assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "1.0.1.apk").toPath()));
  }

  @Test
  public void downloadsThenInstalls() throws Exception {
    download();
    assertDownloaded();
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals(100, progress.getProgress());
    assertEquals("0.29MB/0.29MB", Start.progressText(progress));
    assertEquals("1.0.1", UpdateSettings.getInstance().getApkVersion());
    assertEquals(apk.length, UpdateSettings.getInstance().getApkLength());
    assertTrue(UpdateSettings.getInstance().isApkDownloaded());
    assertInstallerStarted();
  }

  @Test
  public void installsCompleteDownloadAgainButReplacesLongerFile() throws Exception {
    download();
    shadowOf(activity).clearNextStartedActivities();
    // There is no wait here: a complete file already on disk is installed at once, without a
    // request, as the count of 1 shows.
    ApkDownloadTask.getInstance().startDownload(url, "1.0.1");
    assertEquals(1, requests);
    assertInstallerStarted();

    // Appending one byte makes the file 300,001 bytes, longer than the stored length. The next
    // download therefore fetches again and rewrites the file to the exact body.
    try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "1.0.1.apk"), true)) {
      out.write(1);
    }
    download();
    assertEquals(2, requests);
    assertDownloaded();
    assertInstallerStarted();
  }

  @Test
  public void retriesFailedDownload() throws Exception {
    available = false;
    download();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Download error, please try again.", shadowOf(prompt).getMessage());
    available = true;
    // Retry starts a new download, which needs its own wait.
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.awaitDownload();
    assertDownloaded();
    assertInstallerStarted();
  }

  @Test
  public void unreachableServerAsksForRetry() throws Exception {
    // Stopping the server makes the connection fail outright, which gives the same prompt as a
    // 404.
    server.stop(0);
    download();
    assertEquals("Download error, please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void asksForInstallPermissionThenInstalls() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    download();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
    assertEquals(301, request.requestCode);
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Delivering the result runs AppActivity.onActivityResult, which calls installApk for request
    // code 301.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    assertInstallerStarted();
  }

  @Test
  public void defaultApkPathIsInstalledVersion() {
    // No download happens here, yet the path is still named after version 1.0.0.
    assertEquals(new File(activity.getFilesDir(), "1.0.0.apk").getPath(), ApkDownloadTask.getDefaultApkPath());
  }
}
