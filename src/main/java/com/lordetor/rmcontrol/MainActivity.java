/*
 * Start screen that scans for BLE devices and lists them, with pull-to-refresh, a menu popup and a
 * phone button. Scanning passes through Bluetooth, Android 12 scan-permission and
 * location-permission checks before reaching BaseActivity's scanLeDevice. When the scan ends, the
 * spinner is hidden. Tapping a row calls getServices, and once utils reports the GATT service,
 * RemoteActivity is started. Permission and activity results come back through request codes: 1
 * resumes scanning and 2 places a pending phone call.
 */
package com.lordetor.rmcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lx.permission.IPermissionCallback;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.adapter.ListViewAdapter;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.dialog.PhoneDialog;
import com.lordetor.rmcontrol.dialog.WifiDialog;
import com.lordetor.rmcontrol.fragment.MeshDialogFragment;
import com.lordetor.rmcontrol.popupwindow.MorePopupWindow;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * utils and mBaseReclerViewAdapter are inherited rather than declared here. This activity
 * registers itself with utils for scan-end and GATT-service callbacks.
 */
public class MainActivity extends BaseActivity implements
        Utils.OnEndOfScanListener,
        Utils.OnGetBleGattServiceListener {


    // 扫描出来的设备列表
    private ArrayList<ListViewAdapter.BleDevice> mBleDeviceList;
    private RelativeLayout rlParent;
    private ProgressBar pb_loading;
    private TextView tv_title;
    private RecyclerView rv_list;
    private SwipeRefreshLayout srl_refresh;
    private FloatingActionButton mFabPhone;
    /**
     * Only granted is overridden, so the Wi-Fi dialog opens once this callback's permission is
     * granted, and nothing happens on any other outcome.
     */
    private IPermissionCallback mIWifiSettingCallback = new IPermissionCallback() {
        @Override
        public void granted(int requestCode) {
            WifiDialog.show(MainActivity.this);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 扫描结束回调
        utils.setOnEndOfScanListener(this);
        utils.setOnGetBleGattServiceListener(this);

        // initView must run before initData, because setData and scanLeDevice use tv_title,
        // rlParent and pb_loading. Both listeners are set first so the first scan's end reaches
        // onEndOfScan.
        initView();
        initData();
        // 初始化下拉刷新
        handleDownPullUpdate();
    }

    public void initView() {

        mFabPhone = findViewById(R.id.fabPhone);
        mFabPhone.setOnClickListener(this);
        // The phone button starts hidden.
        mFabPhone.hide();

        rlParent = findViewById(R.id.rlParent);
        // 顶部刷新容器
        srl_refresh = findViewById(R.id.srl_refresh);
        findViewById(R.id.iv_more).setOnClickListener(this);
        pb_loading = findViewById(R.id.pb_loading);
        tv_title = findViewById(R.id.tv_title);

        // 列表
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Without reverse layout, the first device in the list appears at the top.
        linearLayoutManager.setReverseLayout(false);
        rv_list.setLayoutManager(linearLayoutManager);

        mBleDeviceList = new ArrayList<>();
        mBaseReclerViewAdapter = new ListViewAdapter(mBleDeviceList);
        // Each tap disables the row for 500 ms so a double tap cannot start two service lookups.
        // With Bluetooth off, the user is prompted instead of connecting.
        mBaseReclerViewAdapter.setOnItemClickListener((view, position) -> {
            view.setEnabled(false);
            view.postDelayed(() -> view.setEnabled(true), 500);

            if (!utils.getBluetoothStatus()) {
                checkBluetoothStatus();
                return;
            }

            getServices(position);
        });
        // 刷新列表
        mBaseReclerViewAdapter.refreshList(0);
        // utils gets a reference to the same adapter this RecyclerView displays.
        utils.mBaseReclerViewAdapter = mBaseReclerViewAdapter;
        rv_list.setAdapter(mBaseReclerViewAdapter);
        // 添加分隔线
        rv_list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * On API 23 and above, this returns false and shows a dialog offering location settings when
     * location is off. The confirm button starts those settings with request code 10, which this
     * class's onActivityResult does not handle. The cast requires the context to be an Activity.
     * Below API 23 it always returns true.
     */
    public boolean checkGpsStatus(Context context) {

        // Android 6.0 开始，需要开启定位才能搜到蓝牙
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean hasGps = cn.com.heaton.blelibrary.ble.utils.Utils.isGpsOpen(context);
            if (!hasGps) {
                new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.f_prompt))
                    .setMessage(context.getString(R.string.m_turn_on_gps_to_scan_ble))
                    .setPositiveButton(context.getString(R.string.f_confirm),
                            (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ((Activity)context).startActivityForResult(intent, 10);
                            }
                    )
                    .setNegativeButton(context.getString(R.string.f_cancel), null)
                    .create()
                    .show();
                return false;
            }
            return true;
        }
        return true;
    }
    private void handleDownPullUpdate() {
        // With location off, any running scan is stopped. Otherwise the list is refreshed with
        // refreshList(0) and a new scan starts. The refresh indicator is cleared at once in both
        // branches, so pb_loading alone shows scan progress.
        srl_refresh.setOnRefreshListener(() -> {
            // Android 6.0 开始，需要开启定位才能搜到蓝牙
            if (!checkGpsStatus(this)) {
                    if (isScanning()) {
                        stopScan();
                    }

                srl_refresh.setRefreshing(false);

                return;
            }

            mBaseReclerViewAdapter.refreshList(0);
            scanLeDevice(true);
            srl_refresh.setRefreshing(false);
        });
    }

    private void setData(){
        // Title, icon and background depend on the package name. Below API 21 none of this runs
        // and the layout defaults remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(utils.getPackageName().equals("com.lordetor.aeroflex")){
                tv_title.setText("Aeroflex");
                findViewById(R.id.iv_icon).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.iv_icon).setVisibility(View.GONE);
            }

            if(utils.getPackageName().equals("com.lordetor.longlife")){
                rlParent.setBackgroundResource(R.drawable.longlife_bg);
            }
        }
    }
    public void initData(){
        setData();
        // 开始扫描
        scanLeDevice(true);
    }

    @Override
    public void scanLeDevice(boolean enable){
        // The checks run in order: Bluetooth on, then scan permission 6 on API 31 and above, then
        // location permission 1. Any failure returns without scanning. A call made while a scan is
        // running is ignored, so enable=false never stops an active scan from here.
        if (!utils.getBluetoothStatus()) {
            checkBluetoothStatus();
            return;
        }

        // Android 12 起需要蓝牙扫描权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(!checkPermission(6)){
                return;
            }
        }

        // 定位权限
        if(checkPermission(1)){
            if(!isScanning()){
                if (enable) {
                    pb_loading.setVisibility(View.VISIBLE);
                } else {
                    pb_loading.setVisibility(View.GONE);
                }
                super.scanLeDevice(enable);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1, RESULT_OK starts a scan and RESULT_CANCELED shows a message; any other
        // result code does nothing. Other request codes, including 10 from the location prompt, go
        // only to super.
        super.onActivityResult(requestCode, resultCode, data);
        // 请求开启蓝牙的结果
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                scanLeDevice(true);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showMessage(getString(R.string.m_request_bluetooth_on));
            }
        }
    }
    /**
     * The number is kept in a field so that onPermissionsGranted can call it once the request with
     * code 2 is granted.
     */
    private String mPhoneNumber;
    private void callPhone(String phoneNumber) {
        // CALL_PHONE is required because ACTION_CALL dials directly, without the user confirming
        // the number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any permission is missing, all are requested with code 2 and the call is placed
            // by onPermissionsGranted once they are granted.
            String[] mPermissionList = new String[]{
                    Manifest.permission.CALL_PHONE
            };
            for (String perm : mPermissionList) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(mPermissionList, 2);
                    return;
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        super.onPermissionsGranted(requestCode, list);
        // Code 1 restarts scanning once location is granted. Code 2 calls the number saved before
        // the permission request.
        if (requestCode == 1) {
            scanLeDevice(true);
        } else if(requestCode == 2){
            callPhone(mPhoneNumber);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    private MorePopupWindow mMorePopupWindow;
    private MeshDialogFragment mMeshDialogFragment;
    @Override
    public void onClick(View v) {
        // super.onClick runs first, so BaseActivity can also act on these ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_more: {
                // 显示popupwindow
                View.OnClickListener onClickListener = view -> {
                    mMorePopupWindow.dismiss();

                    int id = view.getId();
                    switch (id) {
                        // mesh
                        case R.id.tv_mesh: {
                            showMeshDialog();
                            break;
                        }

                        // 电话
                        case R.id.tvPhone: {
                            PhoneDialog.show(this);
                            break;
                        }

                        // 版本
                        case R.id.tvVersion: {
                            String version = getString(R.string.f_version) + ": " + Utils.getVersionName();
                            showMessage(version);
                            break;
                        }
                        default:
                            break;

                    }
                };

                if (mMorePopupWindow == null) {
                    mMorePopupWindow = new MorePopupWindow(this, onClickListener);
                }

                if (mMorePopupWindow.isShowing()) {
                    mMorePopupWindow.dismiss();
                }

                // The popup drops down from the icon, shifted right by half the icon's width.
                mMorePopupWindow.showAsDropDown(v, v.getWidth() / 2, 0);
                break;
            }

            case R.id.fabPhone: {
                showPhoneDialog();
                break;
            }

            default:
                break;

        }
    }

    private void showPhoneDialog(){

        // For one package a fixed number is dialled directly. Otherwise a SIM is required; if the
        // stored number is empty, PhoneDialog is shown, and if not, the number is called.
        if(Utils.getPackageName().equals("com.lordetor.revive3")){
            mPhoneNumber = "15550100000";
            callPhone(mPhoneNumber);
        }else{
            boolean has_simcard = hasSimCard(this);
            if(has_simcard){
                mPhoneNumber = Utils.readPhoneNumber();
                if(mPhoneNumber.equals("")){
                    PhoneDialog.show(this);
                }else{
                    callPhone(mPhoneNumber);
                }
            }else{
                Utils.showDialog(this, getString(R.string.m_no_phone_card));
            }
        }
    }

    /**
     * Only SIM_STATE_ABSENT and SIM_STATE_UNKNOWN count as no SIM. Any other state, such as
     * PIN-locked or not ready, returns true.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean result = true;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;

        }
        return result;
    }

    // 显示Mesh列表
    private void showMeshDialog() {
        // The counter works as a flag and stops at the first device with a non-empty device_group.
        // If none has one, a message is shown and the dialog is not opened.
        int device_group_count = 0;
        for (int i = 0; i < mBaseReclerViewAdapter.getList().size(); i++) {
            if(!mBaseReclerViewAdapter.getList().get(i).device_group.equals("")){
                // 说明有Mesh设备
                device_group_count = 1;
                break;
            }

        }

        if(device_group_count == 0){
            showMessage(getString(R.string.m_can_not_group));
            return;
        }



        // 停止扫描
        utils.stopScan();
        if (mMeshDialogFragment == null) {
            mMeshDialogFragment = new MeshDialogFragment();
        }
        mMeshDialogFragment.setAdapter(mBaseReclerViewAdapter);
        mMeshDialogFragment.show(getSupportFragmentManager(), "mesh");

    }
    private long mExitTime;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){

                // mExitTime starts at 0, so the first back press always shows the toast and
                // records the time. A second press within 2000 ms finishes the activity and ends
                // the process with System.exit(0). The back key is consumed in both cases.
                if((System.currentTimeMillis() - mExitTime) > 2 * 1000){
                    Utils.showToast(this, getString(R.string.m_press_again_to_exit));
                    mExitTime = System.currentTimeMillis();
                }else{
                    this.finish();
                    System.exit(0);
                }
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // ********************** 扫描结束回调 ******************************
    @Override
    public void onEndOfScan() {
        // The spinner change is posted to the UI thread, so it works whichever thread reports the
        // end of the scan.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_loading.setVisibility(View.GONE);
            }
        });
    }
    @Override
    public void onGetBleGattService() {
        // RemoteActivity starts each time utils reports the GATT service, without finishing this
        // activity.
        startActivity(new Intent(this, RemoteActivity.class));
    }
}
