package com.lx.permission;

/**
 * 需要权限的回调
 */

public interface IPermissionCallback {

    /**
     * 用户授权了权限,用户进行正常操作
     */
    void granted(int request_code);

}
