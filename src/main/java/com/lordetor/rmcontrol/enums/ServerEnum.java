package com.lordetor.rmcontrol.enums;

/**
 * Server regions with their access/secret key pairs. The real keys are not known, so they stay
 * empty here.
 */
public enum ServerEnum {
    CHINA("", ""),
    AMERICA("", ""),
    GERMANY("", "");

    private final String accessKey;
    private final String sercetKey;

    ServerEnum(String accessKey, String sercetKey) {
        this.accessKey = accessKey;
        this.sercetKey = sercetKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSercetKey() {
        return sercetKey;
    }
}
