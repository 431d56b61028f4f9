// Stand-in for the beacon SDK: the error a beacon call fails with.
package com.kbeacon.kbeaconlib;

public class KBException extends Exception {
    public static final int ERR_NOT_CONNECTED = 1;
    public static final int ERR_PARA_INVALID = 2;
    public static final int ERR_CMD_FAILED = 3;
    // A write that carries no field at all.
    public static final int ERR_NO_PARAMETERS = 7;

    public int errorCode;

    public KBException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
