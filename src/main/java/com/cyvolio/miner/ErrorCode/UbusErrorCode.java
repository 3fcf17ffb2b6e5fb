/*
 * Holds one shared integer error code, NO_PREVILEGE, set to 0x905.
 */
package com.cyvolio.miner.ErrorCode;

public final class UbusErrorCode {
    public static int NO_PREVILEGE = 0x905;
}
