/*
 * Asks an activity for whichever of the camera and storage-write permissions it does not yet hold,
 * logging that list and tagging the request with REQUEST_CODE.
 */
package com.zalbevo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    /**
     * Public so that the activity's onRequestPermissionsResult can tell this request apart from
     * others.
     */
    public static final int REQUEST_CODE = 100;

    /**
     * 清单中需运行时授予的危险权限
     */
    private static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 申请尚未授予的危险权限
     */
    public static void doRequestPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : DANGEROUS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        Loger.d("request permissions " + missing);
        // When every permission is already granted the list is empty and is logged as [], and no
        // request or result callback follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
