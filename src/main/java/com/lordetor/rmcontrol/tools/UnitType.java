/*
 * Two unit constants, MM and INCH, each carrying a fixed integer code (0 and 1) that getType
 * returns.
 */
package com.lordetor.rmcontrol.tools;

public enum UnitType {
    MM(0),
    INCH(1);

    private int mType;

    UnitType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
