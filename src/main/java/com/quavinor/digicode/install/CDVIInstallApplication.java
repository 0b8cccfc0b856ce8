package com.quavinor.digicode.install;

import android.app.Application;

import com.quavinor.digicode.install.comm.BleConnector;

/**
 * Holds the Bluetooth connector shared by the box screens of a connected box.
 */
public class CDVIInstallApplication extends Application {
    /**
     * Lives as long as the process, outliving any single screen.
     */
    public BleConnector bleConnector;
}
