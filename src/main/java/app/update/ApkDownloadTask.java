/*
 * Downloads an APK on a background thread and then hands it to the system package installer.
 * startDownload stores the URL, version and target path, then either installs the file already on
 * disk or calls execute. During the download, onPreExecute takes a partial wake lock and shows a
 * dialog, and doInBackground streams the body into the file while publishing a percentage.
 * onPostExecute then releases the lock, records the version, length and completion flag in
 * UpdateSettings, and installs the file. It offers a retry instead when the result string is
 * non-null. The next startDownload relies on those stored values to skip the download.
 */
package app.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

import settings.UpdateSettings;
import ui.RetryPrompt;

// Downloads a new APK version and starts its installation

public class ApkDownloadTask extends AsyncTask<String, Integer, String> {
  /**
   * Shared task handed out by getInstance, so callers must obtain tasks through it rather than
   * reuse one that has already run.
   */
  private static ApkDownloadTask instance = null;

  private ProgressDialog progressDialog;
  private PowerManager.WakeLock wakeLock;

  private String apkPath;
  private String downloadUrl;
  private String versionName;
  /**
   * Written on the background thread and read on the UI thread in onProgressUpdate and
   * handleDownloadResult; -1 when the server sends no length.
   */
  private long contentLength = 0;
  private long downloadedBytes = 0;

  private void openUnknownSourcesSettings() {
    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
    // Request code 301 is the one this task uses when it opens the unknown-sources settings
    // screen.
    AppActivity.getInstance().startActivityForResult(intent, 301);
  }

  /**
   * Uses the installed app's own versionName, so version 2.1 gives <files>/2.1.apk; any failure
   * yields an empty string.
   */
  public static String getDefaultApkPath() {
    try {
      PackageInfo packageInfo = AppActivity.getInstance().getPackageManager()
              .getPackageInfo(AppActivity.getInstance().getPackageName(), 0);
      String versionName = packageInfo.versionName;
      return PathUtils.getInternalAppFilesPath() + "/" + versionName + ".apk";
    } catch (Exception e) {
      return "";
    }
  }

  private boolean isDownloadComplete() {
    if (!FileUtils.isFileExists(apkPath)) {
      return false;
    }
    // All three values come from the last successful handleDownloadResult.
    long savedLength = UpdateSettings.getInstance().getApkLength();
    long downloadedBytes = FileUtils.getFileLength(apkPath);
    String downloadedVersion = UpdateSettings.getInstance().getApkVersion();
    boolean isDownloadCompleted = UpdateSettings.getInstance().isApkDownloaded();
    // A file longer than the recorded length is deleted. For example, a recorded 1000 bytes
    // against a 1200-byte file deletes the file and forces a new download.
    if (savedLength < downloadedBytes) {
      FileUtils.delete(apkPath);
      return false;
    }
    // Reuse requires the file to be at least the recorded length, the stored version to equal the
    // requested one, and the completion flag to be set.
    return downloadedBytes >= savedLength && downloadedVersion.equals(versionName)
           && isDownloadCompleted;
  }

  public static ApkDownloadTask getInstance() {
    // an AsyncTask runs only once: a finished task is replaced by a fresh one
    if (instance == null || instance.getStatus() == Status.FINISHED) {
      instance = new ApkDownloadTask();
    }
    return instance;
  }

  @Override
  protected String doInBackground(String... urls) {
    int count;
    HttpURLConnection httpURLConnection = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {

      // Only the first URL passed to execute is used.
      URL url = new URL(urls[0]);
      httpURLConnection = (HttpURLConnection)url.openConnection();
      httpURLConnection.connect();
      // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
      if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return "Server returned HTTP: "+httpURLConnection.getResponseCode()+", "+httpURLConnection.getResponseMessage();
      }
      // this will be useful to display download percentage
      // might be -1: server did not report the length
      contentLength = httpURLConnection.getContentLength();
      inputStream = httpURLConnection.getInputStream();

      // Any earlier partial or stale file is removed, so the download always starts from byte
      // zero.
      if (FileUtils.isFileExists(apkPath)) {
        FileUtils.delete(apkPath);
      }
      outputStream = new FileOutputStream(apkPath);

      byte data[] = new byte[4096];
      downloadedBytes = 0;
      while ((count = inputStream.read(data)) != -1) {
        // 判断用户取消带退出
        if (isCancelled()) {
          inputStream.close();
          return null;
        }
        // For example, 2,097,152 of 4,194,304 bytes publishes 50; the long multiplication by 100
        // happens before the division so small fractions do not truncate to 0.
        downloadedBytes += count;
        // publishing the progress....
        if (contentLength > 0) {
          // only if total length is known
          publishProgress((int)(downloadedBytes * 100 / contentLength));
        }
        outputStream.write(data, 0, count);
      }
    } catch (Exception e) {
      // Any non-null return, this message included, is treated as failure by handleDownloadResult.
      return e.toString();
    } finally {
      try {
        if (outputStream != null) {
          outputStream.close();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException ignored) {
      }

      if (httpURLConnection != null) {
        httpURLConnection.disconnect();
      }
    }
    return null;
  }

  /**
   * On Android 8.0 and later, a missing install permission only opens the settings screen and
   * returns, so installApk must be called again after the user grants it.
   */
  public void installApk() {
    // Android8.0以上需要动态授权
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      boolean isGranted = Cocos2dxActivity.getContext().getPackageManager().canRequestPackageInstalls();
      if (!isGranted) {
        openUnknownSourcesSettings();
        return;
      }
    }
    // 安装APK
    if (versionName == null || versionName.isEmpty()) {
      // Falls back to the version recorded after the last completed download when no version has
      // been set on this instance.
      versionName = UpdateSettings.getInstance().getApkVersion();
    }
    apkPath = PathUtils.getInternalAppFilesPath() + "/" + versionName + ".apk";
    File apkFile = new File(apkPath);
    Intent install_intent = new Intent(Intent.ACTION_VIEW);
    // The authority must match a FileProvider declared for this package, otherwise getUriForFile
    // throws.
    String authority = AppActivity.getInstance().getPackageName() + ".fileProvider";
    Uri mUri = FileProvider.getUriForFile(Cocos2dxActivity.getContext(), authority, apkFile);
    install_intent.setDataAndType(mUri, "application/vnd.android.package-archive");
    // Lets the installer read the content URI, since the file lives in app-private storage.
    install_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    install_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Cocos2dxActivity.getContext().startActivity(install_intent);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // take CPU lock to prevent CPU from going off if the user
    // presses the power button during download
    PowerManager pm = (PowerManager) Cocos2dxActivity.getContext().getSystemService(Context.POWER_SERVICE);
    // The wake lock is tagged with this class name and is released in handleDownloadResult.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            getClass().getName());
    wakeLock.acquire();
    progressDialog = new ProgressDialog(Cocos2dxActivity.getContext());
    // Runs after startDownload has set versionName, so the message shows the requested version.
    progressDialog.setMessage("Downloading new version:"+this.versionName);
    progressDialog.setIndeterminate(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setCancelable(false);
    // Hides the counter until the first progress update, when the real size text replaces it.
    progressDialog.setProgressNumberFormat("");
    progressDialog.show();
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    super.onProgressUpdate(progress);
    // if we get here, length is known, now set indeterminate to false
    progressDialog.setIndeterminate(false);
    progressDialog.setMax(100);
    progressDialog.setProgress(progress[0]);

    // For example, 5,242,880 bytes shows as 5.00, and Locale.ROOT keeps the decimal point a dot
    // whatever the device locale.
    double downloadedSize = downloadedBytes * 1.0 / (1024 * 1024);
    double totalSize = contentLength * 1.0 / (1024 * 1024);
    String formattedDownloadedSize = String.format(java.util.Locale.ROOT, "%.2f", downloadedSize);
    String formattedTotalSize = String.format(java.util.Locale.ROOT, "%.2f", totalSize);
    progressDialog.setProgressNumberFormat(formattedDownloadedSize + "MB/" + formattedTotalSize + "MB");
  }

  @Override
  protected void onPostExecute(String result) {
    handleDownloadResult(result);
  }

  protected void handleDownloadResult(String result) {

    // Releases the lock and the dialog taken in onPreExecute, on both the success and the failure
    // path.
    wakeLock.release();
    progressDialog.dismiss();
    if (result != null) {
      RetryPrompt prompt = RetryPrompt.create("Download error, please try again.");
      prompt.setRetryAction(() -> {
        // getInstance replaces a finished task, so the retry runs on a new task with the same URL
        // and version.
        getInstance().startDownload(downloadUrl, versionName);
      });
      prompt.show();
      return;
    }

    // Remember the finished download so it can be installed without downloading again
    UpdateSettings.getInstance().setApkVersion(versionName);
    UpdateSettings.getInstance().setApkLength(contentLength);
    UpdateSettings.getInstance().setApkDownloaded(true);

    // Nothing is installed when the file is missing, even though the download has already been
    // recorded as complete.
    if (!FileUtils.isFileExists(apkPath)) {
      return;
    }

    installApk();
  }

  public void startDownload(String url, String version) {
    this.downloadUrl = url;
    this.versionName = version;
    // The same path rule as installApk, so a download for version 3.0 lands in <files>/3.0.apk.
    this.apkPath = PathUtils.getInternalAppFilesPath() + "/" + versionName + ".apk";
    if (isDownloadComplete()) {
      installApk();
    }else {
      // execute may be called only once per task, so the instance must come from getInstance.
      execute(this.downloadUrl);
    }
  }
}
