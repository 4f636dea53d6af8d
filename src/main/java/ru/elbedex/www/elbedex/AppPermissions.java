package ru.elbedex.www.elbedex;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Each method returns true when the permission is held; otherwise it asks the
 * user for it and returns false, so the caller stops and the action is repeated once granted.
 */
public class AppPermissions {
    private static final int REQUEST_CODE = 100;

    public static boolean getReadPermissions(Activity activity) {
        return check(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean getMicPermissions(Activity activity) {
        return check(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * DownloadManager writes to the public Downloads folder without any permission from API 29 on.
     */
    public static boolean getWritePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
        return check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean check(Activity activity, String permission) {
        if (activity == null) return false;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        return false;
    }
}
