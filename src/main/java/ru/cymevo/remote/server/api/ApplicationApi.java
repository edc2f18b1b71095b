/*
 * Checks the server for the latest application version and downloads the update APK through the
 * system DownloadManager. getApk reads lastApkVersion from the global root data to build the file
 * name. That value must therefore be set before getApk is called, or the call throws.
 */
package ru.cymevo.remote.server.api;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ru.cymevo.R;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.ApplicationVersionParser;
import ru.cymevo.utils.GlobalContext;

public class ApplicationApi {

    /**
     * Never returns null: on a null result, a nonzero rc or missing parsed data, it returns a copy
     * of the installed version, so a failed check looks like "already current".
     */
    public static ApplicationVersion getLastVersion() {
        StringBuilder builder = new StringBuilder(100);
        builder.append("https://api.city-app.example/api/v1_01/").append("applications").append('/').append("version");

        HttpClient.Result result = HttpClient.execute(builder.toString(), 5000, true, new ApplicationVersionParser());
        if (result != null && result.rc == 0 && result.parseData != null) {
            return (ApplicationVersion)result.parseData;
        } else {
            return new ApplicationVersion(GlobalContext.getApplicationVersion().version_number, GlobalContext.getApplicationVersion().version_name);
        }
    }

    public static void getApk(Context context) {
        String application_name = getApplicationName(context);
        // For example, the label "City" with version_name "2.3" gives "City_v2.3.apk" in the
        // public Downloads directory.
        String file_name = application_name + "_v" + GlobalContext.getRootData().lastApkVersion.version_name + ".apk";
        String full_file_name = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + file_name;
        Uri file_url = Uri.fromFile(new File(full_file_name));
        File appFileFull = new File(full_file_name);
        // The destination path is fixed for each version, so a file left from an earlier download
        // of the same version is removed before the new one is enqueued.
        if (appFileFull.exists()) {
            appFileFull.delete();
        }

        StringBuilder builder = new StringBuilder(100);
        builder.append("https://api.city-app.example");
        builder.append('/').append("applications").append('/').append("version").append('/').append("download");
        builder.append("?application_id=").append("https://api.city-app.example");
        builder.append("&platform_name=android");

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(builder.toString()));
        request.setDescription(context.getResources().getString(R.string.application_update_download_title));
        request.setTitle(application_name);
        request.setDestinationUri(file_url);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

        // The receiver only unregisters itself on the first download-complete broadcast it gets;
        // it does not check which download finished and does not install anything.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel is used instead of a lookup.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
