package com.lx.permission;

/**
 * 内部回调
 */
public interface PermissionCallback {
    /**
     * 已经拥有了权限
     */
    void onPermissionGranted();

    /**
     * 拒绝了还需要再次申请权限 - 只有一点一个dailog，点击我们可以再次申请权限
     */
    void shouldShowRational(String[] permission, boolean api23);

    /**
     * 权限被永远拒绝，需要到系统设置，自己打开权限 - 有一个dailog，点击我们可以进入系统设置
     */
    void onPermissonReject(String[] permission);

}
