/*
 * Adapter over PermissionCallback that leaves rationale and rejection empty, so subclasses
 * implement only the remaining methods.
 */
package com.lx.permission;

public abstract class SuccessCallback implements PermissionCallback{

    /**
     * 默认不处理，子类按需重写
     */
    @Override
    public void shouldShowRational(String[] unGrantPermissionNames, boolean isRational) {

    }

    /**
     * 默认不处理，子类按需重写
     */
    @Override
    public void onPermissonReject(String[] unGrantPermissionNames) {

    }
}
