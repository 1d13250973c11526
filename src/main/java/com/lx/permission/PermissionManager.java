/*
 * Runs runtime permission requests for an Activity through one shared instance and turns the
 * outcome into callbacks and dialogs. A caller registers an IPermissionCallback with
 * setIPermissionCallback, then calls requestPermission; checkArguments validates the arguments,
 * records the Activity in mContext and picks the callback, and
 * PermissionActivity.requestPermission performs the request. On a grant the registered callback
 * receives its id; when the request should be explained, a dialog offers to ask again, and when
 * permissions are refused for good, a dialog offers the app's system settings page. mContext,
 * mPermissions and the callbacks are shared state, so each new request replaces what the previous
 * one stored.
 */
package com.lx.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

public class PermissionManager {

    /**
     * Select the dialog text in getPermissionMsg; only MSG_REJECT appends the hint to enable the
     * permission in settings.
     */
    private final int MSG_RATIONAL = 1;
    private final int MSG_REJECT = 2;


    /**
     * Set by checkArguments to the requesting Activity, which the dialogs and the settings launch
     * rely on; checkArguments only stores an Activity, so the casts in the callbacks hold.
     */
    private Context mContext;

    private static final PermissionManager mPermissionManager = new PermissionManager();
    private IPermissionCallback mIPermissionCallback;
    /**
     * Handed back unchanged to granted so the caller can tell which request succeeded.
     */
    private int mCallbackId = 0;
    /**
     * Kept by requestPermission so the requestAgain methods without a permissions argument can
     * repeat the last request.
     */
    private String[] mPermissions;
    private SuccessCallback mSuccessCallback;
    private  FailedCallBack mFailedCallBack;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return mPermissionManager;
    }

    /**
     * Must be called before any request, since checkArguments throws when no IPermissionCallback
     * is set.
     */
    public void setIPermissionCallback(IPermissionCallback callback , int callbackId)
    {
        mIPermissionCallback = callback;
        mCallbackId = callbackId;
    }

    /**
     * Default callback used by requestPermission, linking PermissionActivity's results to the
     * registered callback and to the two dialogs.
     */
    private PermissionCallback mPermissionCallback =new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            if(mIPermissionCallback != null)
            {
                mIPermissionCallback.granted(mCallbackId);
            }
        }

        @Override
        public void shouldShowRational(String[] permission, boolean api23) {
            showDialog((Activity)mContext, getPermissionMsg(permission, MSG_RATIONAL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retries with this same callback and the stored permissions, passing
                            // the retry flag as true like every requestAgain does.
                            requestAgain(mContext, mPermissionCallback);
                        }
                    });
        }

        @Override
        public void onPermissonReject(String[] permission) {
            // Unlike the rational dialog, this one sets explicit cancel and go-to-settings button
            // texts.
            showDialog((Activity)mContext, getPermissionMsg(permission, MSG_REJECT), mContext.getString(R.string.dialog_cancel),
                    mContext.getString(R.string.dialog_go_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startSettingsActivity(mContext);
                        }
                    });
        }
    };

    /**
     * Builds the dialog message: a heading, a blank line, then one numbered line per permission.
     * For example [CAMERA, RECORD_AUDIO] with MSG_REJECT gives the heading, 1. with the camera
     * text, 2. with the audio text, then the settings hint.
     */
    private String getPermissionMsg(String[] permissions, int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(mContext.getString(R.string.dialog_need_permission) + "\n\n");
        int count = permissions.length;
        for (int i = 0; i < count; i++) {
            sb.append((i + 1) + ".");
            String permission = permissions[i];
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_read_external_permission));
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_read_write_external_permission));
            } else if (Manifest.permission.CAMERA.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_camera_permission));
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_read_phone_status_permission));
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_access_fine_location_permission));
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_access_coarse_location_permission));
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                sb.append(mContext.getString(R.string.dialog_record_audio_permission));
            }
            // A permission outside the seven checked above still gets its line, holding only its
            // number.
            sb.append("\n");
        }
        if (type == MSG_REJECT) {
            sb.append(mContext.getString(R.string.dialog_permission_is_prohibit_go_setting));
        }

        return sb.toString();
    }



    /**
     * 是否含有权限
     */
    public boolean hasRequestPermission(Context context, String[] permissions) {
        // Delegates to PermissionActivity and, unlike the request methods, needs no registered
        // callback.
        return PermissionActivity.hasRequestPermission(context, permissions);
    }


    /**
     * 申请权限，弹出的系统对话框
     */
    public void requestPermission(Context context, String[] permissions) {
        // Stored before validation, so it is replaced even if checkArguments then throws.
        mPermissions = permissions;
        PermissionCallback permissionCallback = checkArguments(context, permissions, mPermissionCallback);
        // The request goes through the application context with the retry flag false; results come
        // back through the chosen callback.
        PermissionActivity.requestPermission(context.getApplicationContext(), permissions,
                permissionCallback, false);
    }

    /**
     * Validates in order context, Activity type, IPermissionCallback and permissions, throwing
     * IllegalArgumentException at the first failure; mContext is set only after the first two
     * checks pass.
     */
    private PermissionCallback checkArguments(final Context context, final String[] permissions,
                                                 final PermissionCallback callback) {

        if (null == context) {
            throw new IllegalArgumentException("context can not be null");
        }

        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("context must be activity");
        }

        this.mContext = context;

        if(null == mIPermissionCallback)
        {
            throw new IllegalArgumentException("IPermissionCallback can not be null");
        }

        if (null == permissions) {
            throw new IllegalArgumentException("permissions can not be null");
        }

        PermissionCallback permissionCallback = callback;

        // A null callback, as from the public requestAgain, falls back to the SuccessCallback
        // saved by an earlier call; if none was saved the method throws.
        if (null == permissionCallback) {
            if (null != mSuccessCallback) {
                permissionCallback = mSuccessCallback;
            }
        }


        if (null == permissionCallback) {
            throw new IllegalArgumentException("PermissionCallback can not be null");
        }

        // A SuccessCallback is remembered and wrapped so grants go to it, while the two failure
        // cases go to the FailedCallBack set through setFailedCallBack, or are only logged when
        // none is set.
        if(permissionCallback instanceof SuccessCallback)
        {
            mSuccessCallback =(SuccessCallback) permissionCallback;
            permissionCallback = new PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    if(mSuccessCallback != null)
                    {
                        mSuccessCallback.onPermissionGranted();
                    }
                }

                @Override
                public void shouldShowRational(String[] permission, boolean api23) {
                    if(mFailedCallBack != null)
                    {
                        mFailedCallBack.shouldShowRational(permission,api23);
                    }
                    else
                    {
                        LogUtil.e("没有设置权限申请失败的回调");
                    }

                }

                @Override
                public void onPermissonReject(String[] permission) {
                    if(mFailedCallBack != null)
                    {
                        mFailedCallBack.onPermissonReject(permission);
                    }
                    else
                    {
                        LogUtil.e("没有设置权限申请失败的回调");
                    }
                }
            };
        }

        return permissionCallback;
    }


    /**
     * 重试申请
     */
    public void requestAgain(Context context) {
        // Repeats the last requestPermission call's permissions; with a null callback this works
        // only after a SuccessCallback was passed earlier, otherwise checkArguments throws.
        PermissionCallback permissionCallback = checkArguments(context, mPermissions, null);
        PermissionActivity.requestPermission(context.getApplicationContext(), mPermissions,
                permissionCallback, true);
    }
    /**
     * 重试申请
     */
    private void requestAgain(final Context context, final PermissionCallback callback) {
        PermissionCallback permissionCallback = checkArguments(context, mPermissions, callback);
        PermissionActivity.requestPermission(context.getApplicationContext(), mPermissions,
                permissionCallback, true);
    }


    /**
     * 重试申请
     */
    @Deprecated
    public void requestAgain(Context context, String[] permissions, PermissionCallback callback) {
        // Uses the given permissions without storing them in mPermissions.
        PermissionCallback permissionCallback = checkArguments(context, permissions, callback);
        PermissionActivity.requestPermission(context.getApplicationContext(), permissions,
                permissionCallback, true);
    }


    public void setFailedCallBack(FailedCallBack failedCallBack) {
        mFailedCallBack = failedCallBack;
    }

    private void showDialog(Activity context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, message, null, null, listener);
    }

    private void showDialog(Activity context, String message, String negativeButtonText, String posetiveButtonText,
                               DialogInterface.OnClickListener listener) {

        // A null message is only logged; the dialog is still built and shown.
        if(message == null)
        {
            LogUtil.e("message==null");
        }

        // Null button texts fall back to the cancel and confirm strings, and a null listener
        // becomes one that only dismisses.
        if (negativeButtonText == null) {
            negativeButtonText = context.getResources().getString(R.string.dialog_cancel);
        }

        if (posetiveButtonText == null) {
            posetiveButtonText = context.getResources().getString(R.string.dialog_comfirm);
        }

        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        // The negative button only dismisses, whatever text it carries; the positive button runs
        // the listener.
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(posetiveButtonText, listener).show();

        // Set after show so the window exists; the width becomes 350 dp converted to pixels with
        // mContext's density.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dip2px(mContext, 350f);
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 350 dp gives 350 * 2.0 + 0.5 = 700.5, cast to
     * 700; at 1.5 it gives 525.
     */
    private int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private void startSettingsActivity(Context context) {
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        // NEW_TASK lets the settings screen start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
