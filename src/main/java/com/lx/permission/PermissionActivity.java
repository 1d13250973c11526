/*
 * Runtime permission helper: the static requestPermission answers at once when everything is
 * granted, and otherwise stores the callback in a static slot and starts this activity in a new
 * task. onCreate either finishes straight away with a rationale result or asks the system for the
 * still-denied permissions. Both paths end in finishWith, which clears the slot, closes the
 * activity without animation and reports one of three outcomes. Only one callback is held at a
 * time, so a second request made before the first finishes replaces it.
 */
package com.lx.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Window-less activity that asks for runtime permissions and reports the outcome to the
 * PermissionCallback. Needs a translucent theme in the manifest.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_AGAIN = "again";
    private static final int REQUEST_CODE = 100;

    /**
     * The one pending callback; finishWith takes it and sets the field back to null, so it is
     * called at most once.
     */
    private static PermissionCallback sCallback;

    /**
     * 是否已拥有全部权限
     */
    public static boolean hasRequestPermission(Context context, String[] permissions) {
        // An empty array counts as fully granted.
        return getDenied(context, permissions).length == 0;
    }

    /**
     * 申请权限; 已全部拥有时直接回调成功. again=false 为首次申请: 之前被拒过的先给出说明(shouldShowRational)
     */
    public static void requestPermission(Context context, String[] permissions,
                                         PermissionCallback callback, boolean again) {
        if (hasRequestPermission(context, permissions)) {
            // When everything is granted, the callback runs on the caller's thread and no activity
            // is started.
            callback.onPermissionGranted();
            return;
        }
        sCallback = callback;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_AGAIN, again);
        // Needed because context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String[] getDenied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }

    /**
     * True when the system says at least one permission was denied before but may still be asked
     * for.
     */
    private boolean shouldShowRational(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the permissions still missing are requested.
        String[] denied = getDenied(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS));
        // On the first round, a permission that was refused before goes straight back as a
        // rationale result, so the caller can explain and then call again with again set to true.
        if (!getIntent().getBooleanExtra(EXTRA_AGAIN, false) && shouldShowRational(denied)) {
            finishWith(denied);
            return;
        }
        ActivityCompat.requestPermissions(this, denied, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The outcome is recomputed from the real grant state, not from grantResults, so
        // permissions granted by other means are counted too.
        finishWith(getDenied(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)));
    }

    /**
     * 结束并回调: 全部允许 / 被拒但可再次申请 / 被永久拒绝
     */
    private void finishWith(String[] denied) {
        PermissionCallback callback = sCallback;
        sCallback = null;
        // Read before finish, while the activity is still live; after a denial, true means the
        // permission can be asked for again and false means the refusal is permanent.
        boolean rational = shouldShowRational(denied);
        finish();
        // Passing 0, 0 suppresses the exit animation so the window-less activity does not flash.
        overridePendingTransition(0, 0);
        if (callback == null) {
            return;
        }
        if (denied.length == 0) {
            callback.onPermissionGranted();
        } else if (rational) {
            // The flag is true only on API 23 and later.
            callback.shouldShowRational(denied, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        } else {
            callback.onPermissonReject(denied);
        }
    }
}
