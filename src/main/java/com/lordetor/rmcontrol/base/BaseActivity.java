/*
 * Base for the app's screens. Each screen gets the shared Utils session on create and registers
 * itself as the current activity on resume. The class also wraps Bluetooth checks, permission
 * requests, scanning, connecting and messages. Permission results from PermissionManager and from
 * the system both end in onPermissionsGranted, which subclasses override together with onUpdate
 * and onClick.
 */
package com.lordetor.rmcontrol.base;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.tools.ActivityManager;
import com.lordetor.rmcontrol.tools.Utils;
import com.lx.permission.IPermissionCallback;
import com.lx.permission.PermissionManager;

import java.util.Arrays;
import java.util.List;

/**
 * 界面基类: 蓝牙会话, 权限, 扫描与连接, 提示, 控制盒通知 (onUpdate).
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, IPermissionCallback {
    protected Utils utils;
    protected ListViewAdapter mBaseReclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = Utils.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 控制盒的通知交给前台界面
        ActivityManager.getInstance().setCurrentActivity(this);
    }

    /**
     * 不支持 BLE 时提示, 蓝牙关闭时请求打开 (结果 requestCode 1)
     */
    public void checkBluetoothStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            showMessage(getString(R.string.m_ble_not_supported));
        } else if (!adapter.isEnabled()) {
            // The user's answer arrives in onActivityResult with requestCode 1.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    // 1: 定位, 6: Android 12 起的蓝牙扫描与连接
    private static String[] permissionsOf(int requestCode) {
        // Any code other than 6 falls back to the location pair, so checkPermission and granted
        // must see the same code to map back to the same permissions.
        if (requestCode == 6) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * 已有权限时返回 true; 否则申请, 授权后回调 onPermissionsGranted(requestCode, ...)
     */
    public boolean checkPermission(int requestCode) {
        String[] permissions = permissionsOf(requestCode);
        PermissionManager manager = PermissionManager.getInstance();
        if (manager.hasRequestPermission(this, permissions)) {
            return true;
        }
        // The callback is registered before the request so that granted receives this requestCode
        // back.
        manager.setIPermissionCallback(this, requestCode);
        manager.requestPermission(this, permissions);
        return false;
    }

    @Override
    public void granted(int requestCode) {
        // Rebuilds the permission list from the code, so subclasses see the same names that were
        // requested.
        onPermissionsGranted(requestCode, Arrays.asList(permissionsOf(requestCode)));
    }

    public void onPermissionsGranted(int requestCode, List<String> list) {
    }

    /**
     * 界面直接申请的权限 (如拨号, requestCode 2): 全部授权后同样回调 onPermissionsGranted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starting from length > 0 makes an empty result, as for an interrupted request, count as
        // not granted; any single denied entry also turns it false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onPermissionsGranted(requestCode, Arrays.asList(permissions));
        }
    }

    public void scanLeDevice(boolean enable) {
        utils.scanLeDevice(enable);
    }

    public boolean isScanning() {
        return utils.isScanning();
    }

    public void stopScan() {
        utils.stopScan();
    }

    /**
     * 连接列表中第 position 个控制盒
     */
    public void getServices(int position) {
        // Scanning stops before the connection attempt; subclasses must have set
        // mBaseReclerViewAdapter first, and position must be a row of its list.
        utils.stopScan();
        utils.connect(this, mBaseReclerViewAdapter.getList().get(position));
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Utils.showToast(this, message);
    }

    /**
     * 控制盒的通知, 大写十六进制
     */
    public void onUpdate(String dataValue) {
    }

    /**
     * Left empty so that subclasses such as RemoteActivity can call super.onClick first.
     */
    @Override
    public void onClick(View v) {
    }
}
