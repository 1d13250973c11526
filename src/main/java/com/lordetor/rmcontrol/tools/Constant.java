package com.lordetor.rmcontrol.tools;

public class Constant {

    // 设备名前缀(BleUtil 取名称前4位小写后比较)
    public static final String QRRM = "qrrm";
    public static final String F209A05 = "f209";

    // 结束帧: 6E 01 00 6E + 校验和(前4字节之和低8位)
    public static final byte[] TX_END = {(byte) 0x6E, 0x01, 0x00, (byte) 0x6E, (byte) 0xDD};
}
