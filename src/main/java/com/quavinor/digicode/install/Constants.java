/*
 * Gathers the fixed values the app shares: the three install modes, the door-status poll period,
 * Bluetooth GATT service and characteristic ids, the folder and file names a box is stored under,
 * and the format values of share files. Every member is static and final, so code compares against
 * these exact strings and numbers. Changing a folder or file name changes every path built from
 * it.
 */
package com.quavinor.digicode.install;

/**
 * Application-wide constants: work modes, box GATT UUIDs, file layout and share-file format.
 */
public class Constants {

    /**
     * Chooses where a box's data comes from, and is passed to screens as the workMode intent
     * extra. Connected screens work with a logged-in box in range and also get its address.
     * Offline screens work with a saved copy of a box, and virtual screens with a box created in
     * the app from the virtual list's add menu.
     */
    public enum CDVIInstallMode {
        CDVIInstallModeConnected,
        CDVIInstallModeOffline,
        CDVIInstallModeVirtual
    }

    // Door-status poll period (ms)
    public static final int DS_REFRESH_TIME = 2000;

    // Major firmware version this app talks to
    public static final String SUPPORTED_FIRMWARE_VERSION = "1";

    public static final String CDVI_WEBSITE1 = "https://www.example.com/";
    public static final String CDVI_WEBSITE2 = "https://www.example.org/";

    // GATT services and characteristics
    public static final String UUID_180A = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String UUID_190A = "0000190a-0000-1000-8000-00805f9b34fb";
    public static final String UUID_190B = "0000190b-0000-1000-8000-00805f9b34fb";
    public static final String UUID_292A = "0000292a-0000-1000-8000-00805f9b34fb";
    public static final String UUID_292B = "0000292b-0000-1000-8000-00805f9b34fb";
    public static final String UUID_292C = "0000292c-0000-1000-8000-00805f9b34fb";
    public static final String UUID_292D = "0000292d-0000-1000-8000-00805f9b34fb";
    public static final String UUID_292E = "0000292e-0000-1000-8000-00805f9b34fb";
    public static final String UUID_292F = "0000292f-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2931 = "00002931-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2932 = "00002932-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2933 = "00002933-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2934 = "00002934-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2936 = "00002936-0000-1000-8000-00805f9b34fb";
    /**
     * These are standard Device Information characteristics under service 180A, one for each
     * BoxInformation field: 2A23 system id, 2A24 model number, 2A26 firmware, 2A27 hardware, 2A28
     * software revision, 2A29 manufacturer name and 2A50 PnP id.
     */
    public static final String UUID_2A23 = "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2A24 = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2A26 = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2A27 = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2A28 = "00002a28-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2A29 = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String UUID_2A50 = "00002a50-0000-1000-8000-00805f9b34fb";
    public static final String UUID_55AA = "000055aa-0000-1000-8000-00805f9b34fb";

    // Folders
    public static final String CDVI_DIR = "cdvi";
    /**
     * These are subfolders of CDVI_DIR, which the tests find under the app's files directory: one
     * for each install mode, plus one for residents and one for shared residents.
     */
    public static final String CONNECTEDBOX_DIR = "connected";
    public static final String DISCONNECTEDBOX_DIR = "offline";
    public static final String VIRTUALBOX_DIR = "virtual";
    public static final String RESIDENTS_DIR = "residents";
    public static final String SHARE_RESIDENTS_DIR = "share_residents";

    // Files
    public static final String BOXFILE_FILE = "box.cdvi";
    /**
     * These are file names with the .cdvi extension; relay data is split into one file per relay,
     * 1 to 3, matching the three relay codes a User carries.
     */
    public static final String NEWBOX_FILE = "newbox.cdvi";
    public static final String NAMEBOX_FILE = "name.cdvi";
    public static final String INFOFILE_FILE = "infos.cdvi";
    public static final String TIMERCONF_FILE = "timers.cdvi";
    public static final String RELAY1FILE_FILE = "relay1.cdvi";
    public static final String RELAY2FILE_FILE = "relay2.cdvi";
    public static final String RELAY3FILE_FILE = "relay3.cdvi";
    public static final String SETTINGFILE_FILE = "settings.cdvi";
    public static final String MASTERCODE_FILE = "mastercode.cdvi";
    public static final String NAMERELAYS_FILE = "relaynames.cdvi";
    public static final String RELAYLABELS_FILE = "relaylabels.cdvi";
    public static final String SHARECONF_FILE = "config.dgcd";
    public static final String SHARECONF_FILE_2SEND = "configuration.dgcd";
    /**
     * The user share name has no extension, unlike every other file name here, and the second name
     * is a zip archive.
     */
    public static final String USER_SHARE_FILE_NAME = "users";
    public static final String ACTIVEBLE_FILE = "users.zip";
    /**
     * These prefixes are put in front of another value to build per-contact file names.
     */
    public static final String CONTACTINFO_PREFIX = "contact_";
    public static final String IMAGECONTACT_PREFIX = "image_";

    // Share files
    public static final String AES_KEY = "k3Yp4dSh4reF1le!";
    /**
     * The box and user share files are versioned separately, so the two numbers move
     * independently.
     */
    public static final int BOX_SHARE_FILE_VERSION = 2;
    public static final int USER_SHARE_FILE_VERSION = 1;
    /**
     * These are positions 17 to 23 of fields in a share file: digit count, format version, four
     * address parts, then relay labels as JSON. Writer and reader must both use these constants,
     * and the values must stay distinct.
     */
    public static final int SHARE_NBTERMS_INDEX = 17;
    public static final int SHARE_FILE_VERSION_INDEX = 18;
    public static final int SHARE_ADR_STREET_INDEX = 19;
    public static final int SHARE_ADR_ZIP_INDEX = 20;
    public static final int SHARE_ADR_CITY_INDEX = 21;
    public static final int SHARE_ADR_COUNTRY_INDEX = 22;
    public static final int SHARE_RELAYJSONLABELS_INDEX = 23;
}
