package com.pribevan.mars.platform;

import com.pribevan.mars.core.MarsMain;

/**
 * The Play Games results sent to the game. The sync result's first parameter is "0" with the
 * server auth token, "1" for a declined sign-in, "2" when no token could be had.
 */
public class MarsPlatform {
    public static final String MARS_PLATFORM_MSG_SYNC_PGS_DATA_RESULT = "OnSyncPGSDataResult";
    static final String SYNC_PGS_DATA_OK = "0";

    public static void RequestSyncPGSData(String serverAuthToken) {
        MarsMain.Instance().SendMessage("1", MARS_PLATFORM_MSG_SYNC_PGS_DATA_RESULT,
                new String[]{SYNC_PGS_DATA_OK, serverAuthToken});
    }
}
