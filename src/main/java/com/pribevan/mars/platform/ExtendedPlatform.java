package com.pribevan.mars.platform;

/**
 * Routes the game's messages to the platform part that installed a PassMessage.
 */
public class ExtendedPlatform {

    public interface PassMessage {
        void DoPass(String msg, String[] params);
    }

    /**
     * Installed by PlayGameServicePlatform when it is created.
     */
    public static PassMessage PGSPassMessage;
}
