/*
 * Drives the GATT link to one keypad box. Each public launch or save method starts a single
 * characteristic read or write, and the one callback from getGlobalCallBack parses the result,
 * chains any follow-up reads or writes, and passes the values to whichever activity getRealContent
 * returns. Instance fields carry state between a launch call and its callback: the four
 * strValBackup hex strings keep the last relay-code blocks that later saves patch, device and
 * boxInfos collect parsed values, and flags such as isGeneratingShareFile, isCheckingCodeUnicity
 * and isPerformingImport pick which branch of a chain runs. Some launchers claim the link through
 * waitForAction so that only one of their reads is outstanding, and the read and write callbacks
 * release it. After a connect the order is service discovery, then an MTU request, then a firmware
 * read started from BoxMenuActivity, with authentication through the 55AA read and write.
 */
package com.quavinor.digicode.install.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.quavinor.digicode.install.BoxCommon;
import com.quavinor.digicode.install.BoxInfosActivity;
import com.quavinor.digicode.install.BoxMCodeActivity;
import com.quavinor.digicode.install.BoxMenuActivity;
import com.quavinor.digicode.install.BoxParamsActivity;
import com.quavinor.digicode.install.BoxRelayActivity;
import com.quavinor.digicode.install.BoxRelayEditActivity;
import com.quavinor.digicode.install.BoxTemposActivity;
import com.quavinor.digicode.install.BoxUserDisplayActivity;
import com.quavinor.digicode.install.BoxUserEditActivity;
import com.quavinor.digicode.install.BoxUsersActivity;
import com.quavinor.digicode.install.Constants;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.BoxInformation;
import com.quavinor.digicode.install.data.RelayCode;
import com.quavinor.digicode.install.data.Tempo;
import com.galeoble.sb.cdvilibrary.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fields are written both by the public methods, on the caller's thread, and by the callback
 * returned from getGlobalCallBack, on the GATT callback thread; only waitForAction is volatile and
 * only the claim blocks are synchronized.
 */
public class BleConnector {

    private final String LOG_TAG = "BleConnector";
    /**
     * Taken from the BluetoothManager in the constructor; getConnectedDevice checks it for null
     * because getAdapter returns null when the device has no Bluetooth support.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * Set by saveSettings and by the 292A and 292B read branches; the 292B, 292C and 292E write
     * chain reads its sound signal and nbTerms, so it must hold the device being saved before that
     * chain starts.
     */
    private BoxDevice device;
    /**
     * Launch and save methods use this field, while the callbacks use the gatt passed to them;
     * most launchers return false while it is null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Rebuilt by the 2932, 2933 and 2934 read branches; the 2936 branch appends to the list the
     * 2932 branch created, so relay 1 spans ranks 0 to 59.
     */
    private ArrayList<RelayCode> relayCodes;
    /**
     * Ranks, as decimal strings, of rows whose stored code reads "00000"; rebuilt together with
     * relayCodes and handed to BoxRelayEditActivity.
     */
    private ArrayList<String> availableRows;
    /**
     * Delay in milliseconds before delayedWriteChar sends a write issued from inside a callback.
     */
    private final int WRITE_TIME = 200;
    /**
     * Upper-case hex text of the last blocks read from 2932, 2936, 2933 and 2934, six hex digits
     * per row. saveRelayCode and deleteRelayCode patch one row and write the whole block back, so
     * the matching read must have run first; before it these are null.
     */
    private String strValBackup1, strValBackup2, strValBackup3, strValBackup4;
    /**
     * Replaced with a new BoxInformation when a 2A29 value arrives and filled step by step along
     * the device-information chain; launchGetFirmwareVersion sets it directly because that path
     * starts at 2A26.
     */
    private BoxInformation boxInfos;
    /**
     * Stamped on each RelayCode built from a read, so it must be set before the read is launched.
     */
    private String relayName;
    /**
     * When equal to "04", codes read from the relay blocks lose their leading digit, e.g. stored
     * row "012345" gives "2345" instead of "12345".
     */
    private String nbTerms;
    /**
     * Points at the caller's list; each read during share generation appends to it, and its size
     * alone decides which characteristic generateShareConfigFile reads next.
     */
    private ArrayList<String> shareValues = null;
    /**
     * Becomes true on the first successful 55AA write after connecting and false on every
     * disconnect not flagged by isDisconnecting.
     */
    private boolean authenticated = false;
    /**
     * While true, each read branch appends its value to shareValues and calls
     * generateShareConfigFile instead of updating the screen; cleared when the 292E value arrives.
     */
    private boolean isGeneratingShareFile = false;
    /**
     * While true, relay-block reads compare each row with codeBeingChecked instead of building
     * lists, and the 2936 and 2933 branches keep the chain going.
     */
    private boolean isCheckingCodeUnicity = false;
    /**
     * Five-character code compared with the upper-case row codes, so a four-digit code is padded
     * with one leading zero first.
     */
    private String codeBeingChecked;
    /**
     * Set true when the 55AA value has 85 in byte 17 and the menu is past its first
     * authentication; the link is then dropped.
     */
    private boolean needMC = false;
    /**
     * Keeps the 2A26 branch from handing off to continueBle so the device-information chain runs
     * to its end; cleared when the 292D value reaches BoxMenuActivity.
     */
    private boolean isPerformingImport = false;
    private boolean isPerformingExport = false;
    /**
     * True between a connected and a disconnected state change, unless the disconnect arrives
     * while isDisconnecting is set.
     */
    private boolean connected = false;
    // Set by a launcher that claims the link and cleared by the GATT callback thread.
    private volatile boolean waitForAction = false;
    /**
     * Lets callers tell a dropped link from one that never came up, because it is set only when a
     * disconnect follows a connected state.
     */
    private boolean wasDisconnected = false;
    /**
     * When true, the disconnect callback returns at once, so connected, authenticated and the
     * screens are left untouched.
     */
    private boolean isDisconnecting = false;
    /**
     * Key for Utils.decodeCrypt during authentication; also checked for non-null when a 292D write
     * completes, before the value is handed to saveAndClose.
     */
    private String mastercode;

    /**
     * Keeps the context, which must implement BoxCommon for getRealContent, and takes the default
     * adapter from the system Bluetooth service.
     */
    public BleConnector(Context mContext) {
        this.mContext = mContext;
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Only wraps the remote device for the given address and opens no connection; getRemoteDevice
     * throws IllegalArgumentException when the address is not a valid Bluetooth address.
     */
    public BoxDevice getConnectedDevice(String address) {
        if (mBluetoothAdapter == null) return null;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        return new BoxDevice(device);
    }

    /**
     * The callbacks do not dispatch to this context directly: getRealContent follows it to its
     * common connector and uses that connector's context.
     */
    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public Context getmContext() {
        return mContext;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isNeedMC() {
        return needMC;
    }

    public boolean isDisconnecting() {
        return isDisconnecting;
    }

    /**
     * Set before a deliberate disconnect so that the state-change callback ignores it and shows no
     * lost-connection message.
     */
    public void setIsDisconnecting(boolean isDisconnecting) {
        this.isDisconnecting = isDisconnecting;
    }

    public void setIsPerformingExport(boolean isPerformingExport) {
        this.isPerformingExport = isPerformingExport;
    }

    /**
     * Read by the relay-block branches when codes are built; it is compared with the literal "04".
     */
    public void setNbTerms(String nbTerms) {
        this.nbTerms = nbTerms;
    }

    /**
     * Checks that the major firmware version of the box is the one supported by the application.
     * The version may be preceded by a label separated by a space.
     */
    public static boolean boxFirmwareVersionIsCompatible(String firmwareVersion) {

        // Only an exact two-part split drops the label: "V 2.4" keeps "2.4", while "2.4" or "a b
        // c" stay whole.
        String[] v_data_ary = firmwareVersion.split(" ");
        String fw_version = v_data_ary.length == 2 ? v_data_ary[1] : firmwareVersion;

        // The text before the first dot is compared as a string, so "V 2.4" passes only if the
        // constant is "2"; a version without a dot is compared whole.
        if (fw_version.split("\\.")[0].equals(Constants.SUPPORTED_FIRMWARE_VERSION)) return true;
        else return false;
    }

    /**
     * First step of authentication: the callback decodes the value read from 55AA with the master
     * code and writes it back after WRITE_TIME ms, and only the write callback sets authenticated.
     * The returned value only says whether the read was queued.
     */
    public boolean launchAuthentication(String mastercode) {

        if (bluetoothGatt == null) return false;

        Log.d(LOG_TAG, "--------------launchAuthentication authenticated = " + authenticated);

        // launch a BLE characteristic read in order to perform authentication
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_55AA));

        if (gattService == null) return false;
        // Stored before the read is queued because the read callback decodes with this field.
        this.mastercode = mastercode;
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_55AA));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "55AA NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * Starts the device-information chain 2A29, 2A24, 2A27, 2A26, 2A28, 2A23, 2A50, each callback
     * reading the next. The callback builds its own BoxInformation at 2A29. When BoxMenuActivity
     * is current and no import runs, the chain stops at 2A26 and calls continueBle.
     */
    public boolean launchGetInfos(BoxInformation boxInfos) {

        if (bluetoothGatt == null) return false;

        // launch a BLE characteristic read
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_180A));

        if (gattService == null) return false;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A29));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292A NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * Reads 2A26 alone, into the boxInfos given here. With BoxMenuActivity current and no import
     * running, the callback stores the revision and calls continueBle; otherwise it goes on
     * through 2A28, 2A23 and 2A50.
     */
    public boolean launchGetFirmwareVersion(BoxInformation boxInfos) {

        if (bluetoothGatt == null) return false;

        Log.d(LOG_TAG, "launchGetFirmwareVersion....");

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_180A));

        if (gattService == null) return false;

        this.boxInfos = boxInfos;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A26));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292A NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * The callback turns each of the four bytes into a Tempo, in seconds from 0 to 255, and passes
     * the device to BoxTemposActivity or to the menu import.
     */
    public boolean launchGetTimers() {

        if (bluetoothGatt == null) return false;

        // launch a BLE characteristic read
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) return false;


        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292A));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292A NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }


    /**
     * Sends four bytes: relays 1 to 3, then the backlight. The byte cast keeps only the low 8
     * bits, so 300 seconds is sent as 44. The write callback only clears the menu's export wait.
     */
    public boolean saveTimers(BoxDevice device) {

        if (bluetoothGatt == null) return false;

        Log.d(LOG_TAG, "saveTimers - connnect GATT");

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        if (gattService == null) return false;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292A));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292A NOT FOUND IN SERVICE");
            return false;
        }

        gattCharacteristic.setValue(new byte[]{ (byte)device.getTempoRelay1().getmTimingInSec(), (byte)device.getTempoRelay2().getmTimingInSec(),
                (byte)device.getTempoRelay3().getmTimingInSec(), (byte)device.getTempoBacklit().getmTimingInSec() });

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Reads 2932 then 2936 for relay 1, or 2933 or 2934 alone for relays 2 and 3 when a
     * single-relay screen is current. The callback fills relayCodes and availableRows and
     * dispatches on the current activity.
     */
    public boolean launchRelayCodesList(int relayToLaunch, String name) {

        Log.d(LOG_TAG, "launchRelayCodesList(" + relayToLaunch + "," + name + ") - waitforaction=" + waitForAction);

        if (bluetoothGatt == null) {
            return false;
        }

        // Busy-waits until the previous read callback clears waitForAction, then claims the link.
        // Only one GATT read may be outstanding at a time. Every exit after this point is either
        // followed by a callback or releases the link itself.
        synchronized (this) {
            while (waitForAction) {
            }
            waitForAction = true;
        }

        // Cleared so that the callbacks build code lists instead of comparing with
        // codeBeingChecked, even if an earlier check ended on a match and left the flag set.
        isCheckingCodeUnicity = false;

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) {
            waitForAction = false;
            return false;
        }

        // Set only after the link is claimed and the service found, before the read that stamps it
        // on every RelayCode.
        this.relayName = name;

        BluetoothGattCharacteristic gattCharacteristic = null;

        // Any value other than 1, 2 or 3 leaves the characteristic null, so the link is released
        // and false returned.
        if (relayToLaunch == 1) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));
        } else if (relayToLaunch == 2) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2933));
        } else if (relayToLaunch == 3) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2934));
        }

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292A NOT FOUND IN SERVICE");
            waitForAction = false;
            return false;
        }

        Log.v(LOG_TAG, "launchRelayCodesList now read char");

        return launchRead(gattCharacteristic);
    }

    /**
     * Same read as launchRelayCodesList; the callback gives BoxRelayEditActivity availableRows and
     * gives the other screens relayCodes.
     */
    public boolean launchAvailableRelayCodesRanks(int relayToLaunch, String name) {
        Log.d(LOG_TAG, "launchAvailableRelayCodesRanks(" + relayToLaunch + "," + name + ")");

        return launchRelayCodesList(relayToLaunch, name);
    }

    /**
     * Rewrites the six-hex-digit row for the code's rank in the cached block and writes the whole
     * block. Codes are padded to six digits: "1234" becomes "001234" and "12345" becomes "012345".
     * The rank range chooses the characteristic and the strValBackup field; a rank outside every
     * range returns false.
     */
    public boolean saveRelayCode(RelayCode relayCode) {

        if (bluetoothGatt == null) {
            return false;
        }

        if (relayCode == null) {
            return false;
        }

        Log.v(LOG_TAG, "saveRelayCode - connnect GATT");

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        BluetoothGattCharacteristic gattCharacteristic = null;

        // The four rank ranges do not overlap, so at most one branch sets a value.
        if (relayCode.getRank() >= 0 && relayCode.getRank() < 40) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));

            String strCode = relayCode.getCode();

            if (strCode.length() == 4) {
                strCode = "00" + strCode;
            } else {
                strCode = "0" + strCode;
            }

            // Each row is six hex digits, so rank 3 covers characters 18 to 23.
            int index = relayCode.getRank() * 6;

            // Needs strValBackup1 from an earlier 2932 read; the two slices keep every other row
            // as it is.
            String before = strValBackup1.substring(0, index);
            String after = strValBackup1.substring(index + 6, strValBackup1.length());
            // Integer.parseInt with radix 16 reads both cases, so lowering the case does not
            // change the bytes sent.
            String newStr = (before + strCode + after).toLowerCase();

            strValBackup1 = newStr;

            // Two hex digits per byte: 240 characters become 120 bytes, matching the 120-byte
            // length the 2932 read expects.
            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            // The cached string is updated before the conversion, so the next save to this block
            // starts from this change even if the write then fails.
            for (int i = 0; i < 120 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup1.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        // Ranks 40 to 59 go to 2936 with index counted from 40: rank 45 starts at character
        // (45-40)*6 = 30.
        if (relayCode.getRank() >= 40 && relayCode.getRank() < 60) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2936));

            String strCode = relayCode.getCode();

            if (strCode.length() == 4) {
                strCode = "00" + strCode;
            } else {
                strCode = "0" + strCode;
            }

            int index = (relayCode.getRank() - 40) * 6;

            String before = strValBackup2.substring(0, index);
            String after = strValBackup2.substring(index + 6, strValBackup2.length());
            String newStr = before + strCode + after;

            strValBackup2 = newStr;

            // This block is 60 bytes, twenty six-digit rows, as read by the 2936 branch.
            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 60 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup2.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        // Ranks 60 to 79 go to 2933 and ranks 80 to 119 to 2934, each with its index counted from
        // the range start.
        if (relayCode.getRank() >= 60 && relayCode.getRank() < 80) {
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2933));

            String strCode = relayCode.getCode();

            if (strCode.length() == 4) {
                strCode = "00" + strCode;
            } else {
                strCode = "0" + strCode;
            }

            int index = (relayCode.getRank() - 60) * 6;

            String before = strValBackup3.substring(0, index);
            String after = strValBackup3.substring(index + 6, strValBackup3.length());
            String newStr = before + strCode + after;

            strValBackup3 = newStr;

            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 60 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup3.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        if (relayCode.getRank() >= 80 && relayCode.getRank() < 120) {
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2934));

            String strCode = relayCode.getCode();

            if (strCode.length() == 4) {
                strCode = "00" + strCode;
            } else {
                strCode = "0" + strCode;
            }

            int index = (relayCode.getRank() - 80) * 6;

            String before = strValBackup4.substring(0, index);
            String after = strValBackup4.substring(index + 6, strValBackup4.length());
            String newStr = before + strCode + after;

            strValBackup4 = newStr;

            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 60 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup4.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        // Reached with null when the rank falls outside every range.
        if (gattCharacteristic == null) {
            Log.d(LOG_TAG, "relaycode carac NOT FOUND IN SERVICE");
            return false;
        }

        // On success the write callback closes BoxRelayEditActivity with saveAndClose or refreshes
        // BoxRelayActivity; during an export it clears the menu's wait.
        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * write the relay codes to the box
     *
     * @param relayToSave the part of the relay codes to write (1..4)
     * @param codes       the relay codes as hexadecimal strings
     * @return the result of the characteristic write, false if the characteristic was not found
     */
    public boolean saveRelayCodeString(int relayToSave, ArrayList<String> codes) {
        // Each listed string is turned into bytes two hex digits at a time, e.g. "0a1b" becomes
        // 0x0A, 0x1B, and written whole, so the string must have an even length.
        if (bluetoothGatt == null) {
            return false;
        }

        Log.d(LOG_TAG, "saveRelayCodeString for part " + relayToSave);

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        BluetoothGattCharacteristic gattCharacteristic = null;

        // The part number chooses the characteristic: 1 is 2932, 2 is 2936, 3 is 2933, 4 is 2934;
        // any other number returns false.
        if (relayToSave == 1) {
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));
            byte[] valToWrite = new byte[codes.get(0).length() / 2];
            int rank = 0;
            for (int i = 0; i < codes.get(0).length(); i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(codes.get(0).substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }
        // Part 2 takes the second entry of codes while parts 1, 3 and 4 take the first, so the
        // caller must lay out the list to match.
        if (relayToSave == 2) {
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2936));
            byte[] valToWrite = new byte[codes.get(1).length() / 2];
            int rank = 0;
            for (int i = 0; i < codes.get(1).length(); i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(codes.get(1).substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        if (relayToSave == 3) {
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2933));
            byte[] valToWrite = new byte[codes.get(0).length() / 2];
            int rank = 0;
            for (int i = 0; i < codes.get(0).length(); i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(codes.get(0).substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        if (relayToSave == 4) {
            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2934));
            byte[] valToWrite = new byte[codes.get(0).length() / 2];
            int rank = 0;
            for (int i = 0; i < codes.get(0).length(); i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(codes.get(0).substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "relaycode carac NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Same patch as saveRelayCode, but the row becomes "000000"; its last five digits "00000" make
     * the next read list the rank in availableRows instead of relayCodes.
     */
    public boolean deleteRelayCode(RelayCode relayCode) {
        if (bluetoothGatt == null) {
            return false;
        }

        if (relayCode == null) {
            return false;
        }
        Log.d(LOG_TAG, "deleteRelayCode " + relayCode);

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        BluetoothGattCharacteristic gattCharacteristic = null;

        if (relayCode.getRank() >= 0 && relayCode.getRank() < 40) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));

            String strCode = "000000";

            // Same row arithmetic as saveRelayCode: rank 7 covers characters 42 to 47 of
            // strValBackup1.
            int index = relayCode.getRank() * 6;

            String before = strValBackup1.substring(0, index);
            String after = strValBackup1.substring(index + 6, strValBackup1.length());
            String newStr = (before + strCode + after).toLowerCase();

            strValBackup1 = newStr;

            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 120 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup1.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }

        if (relayCode.getRank() >= 40 && relayCode.getRank() < 60) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2936));

            String strCode = "000000";

            int index = (relayCode.getRank() - 40) * 6;

            String before = strValBackup2.substring(0, index);
            String after = strValBackup2.substring(index + 6, strValBackup2.length());
            String newStr = before + strCode + after;

            strValBackup2 = newStr;

            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 60 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup2.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }
        if (relayCode.getRank() >= 60 && relayCode.getRank() < 80) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2933));

            String strCode = "000000";

            int index = (relayCode.getRank() - 60) * 6;

            String before = strValBackup3.substring(0, index);
            String after = strValBackup3.substring(index + 6, strValBackup3.length());
            String newStr = before + strCode + after;

            strValBackup3 = newStr;

            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 60 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup3.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }
        if (relayCode.getRank() >= 80 && relayCode.getRank() < 120) {

            gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2934));

            String strCode = "000000";

            int index = (relayCode.getRank() - 80) * 6;

            String before = strValBackup4.substring(0, index);
            String after = strValBackup4.substring(index + 6, strValBackup4.length());
            String newStr = before + strCode + after;

            strValBackup4 = newStr;

            byte[] valToWrite = new byte[newStr.length() / 2];
            int rank = 0;
            for (int i = 0; i < 60 * 2; i += 2) {
                valToWrite[rank] = (byte) Integer.parseInt(strValBackup4.substring(i, i + 2), 16);
                rank++;
            }

            gattCharacteristic.setValue(valToWrite);
        }
        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "relaycode carac NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }


    /**
     * Reads 2932 without claiming the link. With BoxMenuActivity current the callbacks go on
     * through 2936, 2933 and 2934 and finally pass all four backup strings to importSaveRelays.
     */
    public boolean launchRelayImport() {
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) return false;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292A NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * The callback rebuilds the five-digit master code from the low hex digit of each byte.
     */
    public boolean launchMastercode() {

        if (bluetoothGatt == null) return false;

        // launch a BLE characteristic read
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) return false;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292D));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292D NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * Sends one byte per character, the value of that hex digit, so "12345" goes out as 01 02 03
     * 04 05. MCode must have at most five characters, each a hex digit, or the parse or array
     * index throws; shorter codes leave the last bytes zero.
     */
    public boolean saveMCode(String MCode) {

        if (bluetoothGatt == null) return false;

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        if (gattService == null) return false;

        // Stored so that the 292D write callback, which requires a non-null master code, can pass
        // it to BoxMCodeActivity.saveAndClose.
        mastercode = MCode;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292D));

        if (gattCharacteristic == null) {

            // A missing characteristic throws AssertionError here instead of returning false.
            throw new AssertionError("characteristic null when sync time!");

        }

        final short[] digitValues = new short[5];

        String[] result2;
        ArrayList<String> result = new ArrayList<>();
        // The length filter drops empty strings that split("") may yield, so result holds exactly
        // one entry per character.
        result2 = MCode.split("");

        for (String value : result2) {
            if (value.length() > 0) {
                result.add(value);
            }
        }

        int i = 0;

        // one byte per digit of the master code
        final byte[] byteArray = new byte[5];
        for (String value : result) {
            final String strValue = "0" + value;

            digitValues[i] = Short.parseShort(strValue, 16);
            byteArray[i] = (byte) Integer.parseInt(strValue, 16);

            i++;
        }

        for (int j = 0; j < 6; j += 2) {
            byteArray[j] = (byte) digitValues[j];
        }

        gattCharacteristic.setValue(byteArray);

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Relay state is read from the same 2931 characteristic as the door status.
     */
    public boolean launchRelayState() {
        return launchDoorStatus();
    }
    

    /**
     * The callback chains 292B, 292C and 292E, and goes on to 292D when BoxMenuActivity is
     * current.
     */
    public boolean launchGetSettings() {

        if (bluetoothGatt == null) return false;

        // launch a BLE characteristic read
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) return false;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292B));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292B NOT FOUND IN SERVICE");
            return false;
        }

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * Joins the three main codes, two hex digits each, into six digits and sends three bytes:
     * "01", "0A", "FF" become 0x01, 0x0A, 0xFF. Once 292B is written, the callback writes 292C and
     * then 292E from this device, each after WRITE_TIME ms.
     */
    public boolean saveSettings(BoxDevice device) {

        if (bluetoothGatt == null) return false;

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        if (gattService == null) return false;

        // Kept in the field because the chained 292C and 292E writes read the sound signal and
        // nbTerms from it.
        this.device = device;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292B));

        if (gattCharacteristic == null) {

            throw new AssertionError("characteristic null when sync time!");

        }

        String str = device.getMaincodeRelay1() + device.getMaincodeRelay2() + device.getMaincodeRelay3();

        // one byte per pair of hexadecimal digits
        final byte[] byteArray = new byte[3];
        int rank = 0;
        for (int i = 0; i < 6; i += 2) {
            byteArray[rank] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
            rank++;
        }

        gattCharacteristic.setValue(byteArray);

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Sends the sound signal as one byte: "1F" becomes 31. Its write callback then writes 292E
     * from the device field, not from this argument, so that field must already hold a device.
     */
    public boolean saveSoundSettings(BoxDevice device) {

        if (bluetoothGatt == null) return false;

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292C));

        if (gattCharacteristic == null) {

            throw new AssertionError("characteristic null when sync time!");

        }

        gattCharacteristic.setValue(new byte[]{(byte) Integer.parseInt(device.getSoundSignal(), 16)});

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * Unlike the other claiming launchers it does not wait: it returns false at once while another
     * read holds the link. The log line calls getRealContent before anything else, so a context
     * must be set.
     */
    public boolean launchDoorStatus() {

        if (bluetoothGatt == null) return false;

        Log.d(LOG_TAG, "<-> launchDoorStatus (waitForAction=" + waitForAction + ") out of " + getRealContent().getClass().toString());

        synchronized (this) {
            if (waitForAction) {
                return false;
            }
            waitForAction = true;
        }

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190A));
        if (gattService == null) {
            waitForAction = false;
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2931));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "2931 NOT FOUND IN SERVICE");
            waitForAction = false;
            return false;
        }

        // The callback reads relays 1 to 3 from bits 0 to 2 of the first byte.
        return launchRead(gattCharacteristic);
    }

    /**
     * Waits for the link like launchRelayCodesList; the callback stores the value on the device
     * and, outside BoxParamsActivity and BoxMenuActivity, passes it to setNbTerms.
     */
    public boolean launchGetNbTerms() {

        Log.d(LOG_TAG, "launchGetNbTerms (waitForAction=" + waitForAction + ")");

        if (bluetoothGatt == null) return false;

        synchronized (this) {
            while (waitForAction) {
            }
            waitForAction = true;
        }

        // launch a BLE characteristic read
        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) {
            waitForAction = false;
            return false;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292E));

        if (gattCharacteristic == null) {
            Log.d(LOG_TAG, "292E NOT FOUND IN SERVICE");
            waitForAction = false;
            return false;
        }

        Log.v(LOG_TAG, "launchGetNbTerms now read char");

        return launchRead(gattCharacteristic);
    }

    /**
     * Reads a characteristic for a launcher that has claimed the link, and releases the link when
     * the read is refused, since no callback will follow.
     */
    private boolean launchRead(BluetoothGattCharacteristic gattCharacteristic) {
        if (bluetoothGatt.readCharacteristic(gattCharacteristic)) {
            return true;
        }
        waitForAction = false;
        return false;
    }

    /**
     * Writes three bytes from the relay number and the first five characters of the corrected
     * code, two hex digits per byte: relay 2 with code "12345" gives 0x21, 0x23, 0x45. The
     * corrected code needs at least five characters. A successful write then launches a
     * door-status read.
     */
    public boolean launchUserCode(int relay, RelayCode relayCode) {
        if (bluetoothGatt == null) return false;

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190A));

        if (gattService == null) return false;

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292F));

        if (gattCharacteristic == null) {
            Log.e(LOG_TAG, "292F NOT FOUND IN SERVICE");
            return false;
        }

        String[] result2;
        ArrayList<String> result = new ArrayList<>();
        result2 = relayCode.getCorrectedCode().split("");

        for (String value : result2) {
            if (value.length() > 0) {
                result.add(value);
            }
        }

        // relay number followed by the code digits, packed two hexadecimal digits per byte
        gattCharacteristic.setValue(new byte[]{(byte) Short.parseShort(relay + result.get(0), 16), (byte) Short.parseShort(result.get(1) + result.get(2), 16), (byte) Short.parseShort(result.get(3) + result.get(4), 16)});

        return bluetoothGatt.writeCharacteristic(gattCharacteristic);
    }

    /**
     * The flag lets the device-information chain pass the firmware step and end in
     * importSaveInfos; it is cleared only when the 292D value reaches BoxMenuActivity.
     */
    public boolean launchBoxImport() {

        isPerformingImport = true;
        return launchGetInfos(new BoxInformation());
    }

    /**
     * The list is kept by reference, so the caller's own list grows as each value is read.
     */
    public void initShareConfigFile(ArrayList<String> sharedValues) {
        this.shareValues = sharedValues;
        generateShareConfigFile();
    }

    /**
     * A state machine keyed on shareValues.size(): each callback appends its value and calls back
     * here. Starting at 2 entries, the info chain adds 7 (size 9), then 292A, 2932, 2936, 2933,
     * 2934, 292B, 292C and 292D add one each; at 17 the 292E read adds its value and the file
     * version (19), clears the flag and ends the menu's export wait.
     */
    public boolean generateShareConfigFile() {

        if (bluetoothGatt == null) return false;

        if (shareValues == null) return false;

        isGeneratingShareFile = true;

        if (shareValues.size() == 2) {

            // launch a BLE characteristic read
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_180A));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A29));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2A29 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 9) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;


            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292A));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "292A NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 10) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2932 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 11) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2936));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2932 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 12) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2933));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2932 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 13) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2934));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2932 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 14) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292B));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2932 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 15) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292C));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "2932 NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);
        } else if (shareValues.size() == 16) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292D));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "292D NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);

        } else if (shareValues.size() == 17) {

            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

            if (gattService == null) return false;

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292E));

            if (gattCharacteristic == null) {
                Log.d(LOG_TAG, "292E NOT FOUND IN SERVICE");
                return false;
            }

            return bluetoothGatt.readCharacteristic(gattCharacteristic);
        }

        // Any size not listed starts no read and still returns true.
        return true;
    }


    /**
     * Checks that a code is not already stored in any relay row; it does not claim the link. Rows
     * are compared with codeBeingChecked through 2932, 2936, 2933 and 2934; the first match
     * reports false, and a full pass with no match reports true from the 2934 branch.
     */
    public boolean checkCodeUnicity(String codeToCheck) {

        if (bluetoothGatt == null) return false;

        BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190B));

        if (gattService == null) return false;


        isCheckingCodeUnicity = true;

        // Rows hold five-digit codes, so "1234" is compared as "01234"; the comparison is
        // case-sensitive against upper-case row codes.
        if (codeToCheck.length() == 4) {
            codeBeingChecked = "0" + codeToCheck;
        } else {
            codeBeingChecked = codeToCheck;
        }

        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2932));

        return bluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    /**
     * Returns a new callback object on each call, but every copy reads and writes this connector's
     * fields, so two live callbacks would share one state.
     */
    public BluetoothGattCallback getGlobalCallBack() {

        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // The menu gets status 1 on any connection change, before the new state is looked
                // at.
                if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                    ((BoxMenuActivity) getRealContent()).setStatus(1);
                }

                // Both calls are asynchronous: discovery leads to onServicesDiscovered, which
                // requests the MTU, and onMtuChanged asks the menu for the firmware version.
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    connected = true;

                    wasDisconnected = false;

                    Log.i(LOG_TAG, "Connected to GATT server.GlobalCall");

                    gatt.readRemoteRssi();

                    Log.v(LOG_TAG, "Attempting to start service discovery:" +
                            gatt.discoverServices());

                    needMC = false;

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Log.w(LOG_TAG, "Disconnected from GATT server.GlobalCall - authenticated is now false");

                    // A disconnect flagged by isDisconnecting changes no flag, so connected stays
                    // true.
                    if (isDisconnecting) return;

                    if (connected) wasDisconnected = true;

                    connected = false;

                    // The lost-connection screen is shown only when authentication had completed,
                    // and it is checked before the flag is reset.
                    if (authenticated) {

                        ((BoxCommon) getRealContent()).displayLostConnection();
                    }

                    authenticated = false;

                    if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                        ((BoxMenuActivity) getRealContent()).gattWasDisconnected();
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                Log.d(LOG_TAG, "onReadRemoteRssi");

                // Only a successful reading reaches the menu, as text.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(LOG_TAG, "RSSI read");
                    if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                        ((BoxMenuActivity) getRealContent()).setRSSI(rssi + "");
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                Log.d(LOG_TAG, "onMtuChanged");

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.v(LOG_TAG, "MTU CHANGED OK");

                } else {
                    Log.v(LOG_TAG, "MTU CHANGED NOK");
                }

                // Uses mContext directly rather than getRealContent, and runs after both a granted
                // and a refused MTU request.
                if (mContext.getClass().equals(BoxMenuActivity.class)) {
                    ((BoxMenuActivity) mContext).getFirmwareVersion();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d(LOG_TAG, "onServicesDiscovered");

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(LOG_TAG, "onServicesDiscovered received: " + status);

                    // The MTU is requested only after successful discovery; a failed discovery
                    // ends the connection sequence here.
                    gatt.requestMtu(123);

                } else {
                    Log.w(LOG_TAG, "onServicesDiscovered failed with status: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

                // The text before the first hyphen of the UUID string, used only in log lines.
                String uuid_short = characteristic.getUuid().toString().substring(0, characteristic.getUuid().toString().indexOf("-"));

                Log.d(LOG_TAG, "onCharacteristicRead [" + uuid_short + "]");

                // Released as soon as any read completes, success or not, so a launcher spinning
                // in another thread may go ahead while this callback is still handling the value.
                waitForAction = false;

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    final String uuid = characteristic.getUuid().toString();

                    Log.d(LOG_TAG, "GlobalCallBack : onCharacteristicRead : characteristic read successful for uuid [" + uuid_short + "] from " + getRealContent().getClass().toString());

                    // The branches below are separate if statements, each keyed on one UUID
                    // constant; a branch that starts the next read or reports a result may end the
                    // callback early with return.
                    if (uuid.equals(Constants.UUID_55AA)) {

                        if (!authenticated) {

                            Log.v(LOG_TAG, "GlobalCallBack : authentication sequence started");

                            byte[] bytes = characteristic.getValue();

                            // The auth branch reads byte 17, so values shorter than 18 bytes end
                            // the callback here.
                            if (!hasLength(bytes, 18)) {
                                Log.e(LOG_TAG, "55AA value too short");
                                return;
                            }

                            // Byte 17 equal to 85 outside a first authentication of the menu marks
                            // the master code as needed and drops the link instead of answering.
                            if (bytes[17] == 85 && getRealContent().getClass().equals(BoxMenuActivity.class) && !((BoxMenuActivity) getRealContent()).isFirstAuth()) {

                                Log.v(LOG_TAG, "CallBack - need new MC + MenuFirstAuth = false");
                                needMC = true;
                                gatt.disconnect();
                                return;

                            } else if (bytes[17] == 85) {
                                Log.v(LOG_TAG, "CallBack - need new MC + MenuFirstAuth = true");
                            } else {
                                Log.v(LOG_TAG, "CallBack - MC is set");
                                needMC = false;
                            }

                            // The decoded bytes replace the characteristic value and are sent back
                            // after WRITE_TIME ms; the matching write callback then sets
                            // authenticated.
                            bytes = Utils.decodeCrypt(bytes, mastercode);
                            characteristic.setValue(bytes);

                            delayedWriteChar(gatt, characteristic);

                        }
                    }

                    if (uuid.equals(Constants.UUID_55AA) && authenticated) {
                        Log.v(LOG_TAG, "AUTH READ");
                    }

                    // Creates a fresh BoxInformation, so the values of an earlier run do not carry
                    // over.
                    if (uuid.equals(Constants.UUID_2A29)) {
                        boxInfos = new BoxInformation();
                        boxInfos.setManufacturerName(characteristic.getStringValue(0));

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(characteristic.getStringValue(0));
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_180A));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A24));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2A24 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    // Uses the boxInfos created at 2A29, or the one given to
                    // launchGetFirmwareVersion, so one of those must have run first.
                    if (uuid.equals(Constants.UUID_2A24)) {
                        boxInfos.setModelNumber(characteristic.getStringValue(0));

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(characteristic.getStringValue(0));
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_180A));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A27));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2A27 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_2A27)) {
                        boxInfos.setHardwareRevision(characteristic.getStringValue(0));

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(characteristic.getStringValue(0));
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_180A));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A26));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2A26 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_2A26)) {
                        boxInfos.setFirmwareRevision(characteristic.getStringValue(0));

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(characteristic.getStringValue(0));
                        } else {

                            // With the menu current and no import running the chain stops here,
                            // leaving the other device-information values unread.
                            if (getRealContent().getClass().equals(BoxMenuActivity.class) && !isPerformingImport) {
                                Log.v(LOG_TAG, "FirstWare version read - now continueBle");
                                ((BoxMenuActivity) getRealContent()).continueBle();
                                return;
                            }
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_180A));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A28));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2A28 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_2A28)) {
                        boxInfos.setSoftwareRevision(characteristic.getStringValue(0));

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(characteristic.getStringValue(0));
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_180A));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A23));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2A23 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_2A23)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            // Each byte becomes two upper-case hex digits after masking to 0 to
                            // 255, so bytes 0x0A and 0xFF give "0AFF".
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        boxInfos.setSystemId(string);

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(string);
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_180A));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2A50));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2A50 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_2A50)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        boxInfos.setPnpId(string);

                        // add
                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            // Last value of the device-information chain during share generation;
                            // the list now has 9 entries, so the next call reads 292A.
                            generateShareConfigFile();
                            return;
                        }

                        // Without share generation the collected values go to BoxInfosActivity for
                        // display, or to the menu import.
                        if (getRealContent().getClass().equals(BoxInfosActivity.class)) {
                            ((BoxInfosActivity) getRealContent()).setBoxInfos(boxInfos);
                            // update the UI
                            ((BoxInfosActivity) getRealContent()).updateScreen();

                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {

                            ((BoxMenuActivity) getRealContent()).importSaveInfos(boxInfos);
                        }
                    }
                    if (uuid.equals(Constants.UUID_292A)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        Log.v(LOG_TAG, "string=" + string);

                        // During share generation the raw hex is stored before any length check.
                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        if (!hasLength(bytes, 4)) {
                            Log.e(LOG_TAG, "292A value too short");
                            return;
                        }

                        // The device comes from the current activity, which must implement
                        // BoxCommon.
                        device = ((BoxCommon) getRealContent()).getDevice();
                        // Each pair of hex digits is one timer in seconds: "05" gives 5 and "FF"
                        // gives 255.
                        device.setTempoRelay1(new Tempo(Integer.parseInt(string.substring(0, 2), 16)));
                        device.setTempoRelay2(new Tempo(Integer.parseInt(string.substring(2, 4), 16)));
                        device.setTempoRelay3(new Tempo(Integer.parseInt(string.substring(4, 6), 16)));
                        device.setTempoBacklit(new Tempo(Integer.parseInt(string.substring(6, 8), 16)));

                        if (getRealContent().getClass().equals(BoxTemposActivity.class)) {
                            ((BoxTemposActivity) getRealContent()).setDevice(device);
                            ((BoxTemposActivity) getRealContent()).updateScreen();
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            ((BoxMenuActivity) getRealContent()).importSaveTimers(device);
                        }
                    }
                    if (uuid.equals(Constants.UUID_2932)) {
                        relayCodes = new ArrayList<>();

                        // BoxUserEditActivity gets a first entry with rank -1 and empty strings
                        // before the real codes.
                        if (getRealContent().getClass().equals(BoxUserEditActivity.class)) {
                            relayCodes.add(0, new RelayCode(-1, "", ""));
                        }

                        availableRows = new ArrayList<>();
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        Log.v(LOG_TAG, "string=" + string);

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        // Block 1 is 40 rows of three bytes, 120 bytes in all; shorter values end
                        // the callback here.
                        if (!hasLength(bytes, 120)) {
                            Log.e(LOG_TAG, "2932 value too short");
                            return;
                        }

                        // Kept as upper-case hex for saveRelayCode, deleteRelayCode and the menu
                        // import.
                        strValBackup1 = string;

                        String[] result2;
                        ArrayList<String> result = new ArrayList<>();
                        result2 = string.split("");

                        for (String value : result2) {
                            if (value.length() > 0) {
                                result.add(value);
                            }
                        }

                        int id = 0;

                        // go through all rows, 6 hexadecimal digits each, the code being the last 5
                        for (int i = 0; i < 40 * 6; i += 6) {
                            List<String> toto = result.subList(i, i + 6);
                            toto = toto.subList(1, 6);
                            String strCode = "";
                            for (String val : toto) {
                                strCode += val;
                            }

                            strCode = strCode.toUpperCase();
                            // When checking unicity, a match reports false at once and the later
                            // blocks are not read.
                            if (isCheckingCodeUnicity) {
                                if (codeBeingChecked != null && codeBeingChecked.equals(strCode)) {
                                    ((BoxCommon) getRealContent()).codeUnicityCheckDidReturn(false);
                                    return;
                                }
                            } else {

                                if (!strCode.equals("00000")) {
                                    // 4-digit codes: drop the leading digit
                                    if (nbTerms != null) {
                                        if (nbTerms.equals("04")) {
                                            strCode = strCode.substring(1);
                                        }
                                    }
                                    relayCodes.add(new RelayCode(id, relayName, strCode));
                                } else {
                                    availableRows.add(id + "");
                                }
                            }
                            id++;
                        }

                        // fetch next characteristic
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                        // Relay 1 always goes on to 2936 here, whatever the activity, because its
                        // codes span two characteristics.
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2936));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "2936 NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    // Appends to the relayCodes and availableRows built by the 2932 branch rather
                    // than creating new lists.
                    if (uuid.equals(Constants.UUID_2936)) {
                        byte[] bytes = characteristic.getValue();

                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        Log.v(LOG_TAG, "string=" + string);

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        if (!hasLength(bytes, 60)) {
                            Log.e(LOG_TAG, "2936 value too short");
                            return;
                        }

                        strValBackup2 = string;

                        String[] result2;
                        ArrayList<String> result = new ArrayList<>();
                        result2 = string.split("");

                        for (String value : result2) {
                            if (value.length() > 0) {
                                result.add(value);
                            }
                        }

                        // This block holds twenty rows numbered 40 to 59, so ranks continue from
                        // block 1.
                        int id = 40;
                        for (int i = 0; i < 20 * 6; i += 6) {
                            List<String> toto = result.subList(i, i + 6);
                            toto = toto.subList(1, 6);
                            String strCode = "";
                            for (String val : toto) {
                                strCode += val;
                            }

                            strCode = strCode.toUpperCase();
                            if (isCheckingCodeUnicity) {
                                if (codeBeingChecked != null && codeBeingChecked.equals(strCode)) {
                                    ((BoxCommon) getRealContent()).codeUnicityCheckDidReturn(false);
                                    return;
                                }
                            } else {

                                if (!strCode.equals("00000")) {
                                    // 4-digit codes: drop the leading digit
                                    if (nbTerms != null) {
                                        if (nbTerms.equals("04")) {
                                            strCode = strCode.substring(1);
                                        }
                                    }
                                    relayCodes.add(new RelayCode(id, relayName, strCode));
                                } else {
                                    availableRows.add(id + "");
                                }
                            }

                            id++;
                        }

                        // The first matching branch wins. Only the last one reads the next block,
                        // so a unicity check started while BoxRelayActivity, BoxUserEditActivity,
                        // BoxUserDisplayActivity or BoxUsersActivity is current ends here.
                        if (getRealContent().getClass().equals(BoxRelayActivity.class)) {
                            ((BoxRelayActivity) getRealContent()).setRelayCodes(relayCodes);
                            ((BoxRelayActivity) getRealContent()).updateScreen();

                        } else if (!isCheckingCodeUnicity && getRealContent().getClass().equals(BoxRelayEditActivity.class)) {
                            ((BoxRelayEditActivity) getRealContent()).setAvailableRows(availableRows);
                            ((BoxRelayEditActivity) getRealContent()).updateScreen();
                            Log.v(LOG_TAG, "GATT Call back - back to RelayEdit");

                        } else if (getRealContent().getClass().equals(BoxUserEditActivity.class)) {

                            ((BoxUserEditActivity) getRealContent()).setRelais1(relayCodes);
                            ((BoxUserEditActivity) getRealContent()).updateRelayCodes(1);

                        } else if (getRealContent().getClass().equals(BoxUserDisplayActivity.class)) {

                            ((BoxUserDisplayActivity) getRealContent()).updateRelayCodes(1, relayCodes);

                        } else if (getRealContent().getClass().equals(BoxUsersActivity.class)) {
                            ((BoxUsersActivity) getRealContent()).updateRelayCodes(1, relayCodes);
                        } else if (isCheckingCodeUnicity || getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            // fetch next characteristic
                            BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2933));

                            if (gattCharacteristic == null) {
                                Log.d(LOG_TAG, "2936 NOT FOUND IN SERVICE");
                                return;
                            }

                            gatt.readCharacteristic(gattCharacteristic);
                        }
                    }
                    if (uuid.equals(Constants.UUID_2933)) {
                        // Starts new lists because 2933 holds relay 2 on its own.
                        relayCodes = new ArrayList<>();

                        if (getRealContent().getClass().equals(BoxUserEditActivity.class)) {
                            relayCodes.add(0, new RelayCode(-1, "", ""));
                        }

                        availableRows = new ArrayList<>();

                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        Log.v(LOG_TAG, "string=" + string);

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        if (!hasLength(bytes, 60)) {
                            Log.e(LOG_TAG, "2933 value too short");
                            return;
                        }

                        strValBackup3 = string;

                        String[] result2;
                        ArrayList<String> result = new ArrayList<>();
                        result2 = string.split("");

                        for (String value : result2) {
                            if (value.length() > 0) {
                                result.add(value);
                            }
                        }

                        // Rows here are numbered 60 to 79.
                        int id = 60;
                        for (int i = 0; i < 20 * 6; i += 6) {
                            List<String> toto = result.subList(i, i + 6);
                            toto = toto.subList(1, 6);
                            String strCode = "";
                            for (String val : toto) {
                                strCode += val;
                            }

                            strCode = strCode.toUpperCase();
                            if (isCheckingCodeUnicity) {
                                if (codeBeingChecked != null && codeBeingChecked.equals(strCode)) {
                                    ((BoxCommon) getRealContent()).codeUnicityCheckDidReturn(false);
                                    return;
                                }
                            } else {

                                if (!strCode.equals("00000")) {
                                    // 4-digit codes: drop the leading digit
                                    if (nbTerms != null) {
                                        if (nbTerms.equals("04")) {
                                            strCode = strCode.substring(1);
                                        }
                                    }
                                    relayCodes.add(new RelayCode(id, relayName, strCode));
                                } else {
                                    availableRows.add(id + "");
                                }
                            }

                            id++;
                        }

                        // Same dispatch as for 2936, with relay number 2; only the menu or a
                        // unicity check goes on to 2934.
                        if (getRealContent().getClass().equals(BoxRelayActivity.class)) {
                            ((BoxRelayActivity) getRealContent()).setRelayCodes(relayCodes);
                            ((BoxRelayActivity) getRealContent()).updateScreen();

                        } else if (!isCheckingCodeUnicity && getRealContent().getClass().equals(BoxRelayEditActivity.class)) {
                            ((BoxRelayEditActivity) getRealContent()).setAvailableRows(availableRows);
                            ((BoxRelayEditActivity) getRealContent()).updateScreen();

                        } else if (getRealContent().getClass().equals(BoxUserEditActivity.class)) {

                            ((BoxUserEditActivity) getRealContent()).setRelais2(relayCodes);
                            ((BoxUserEditActivity) getRealContent()).updateRelayCodes(2);

                        } else if (getRealContent().getClass().equals(BoxUserDisplayActivity.class)) {

                            ((BoxUserDisplayActivity) getRealContent()).updateRelayCodes(2, relayCodes);

                        } else if (getRealContent().getClass().equals(BoxUsersActivity.class)) {
                            ((BoxUsersActivity) getRealContent()).updateRelayCodes(2, relayCodes);
                        } else if (isCheckingCodeUnicity || getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            // fetch next characteristic
                            BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_2934));

                            if (gattCharacteristic == null) {
                                Log.d(LOG_TAG, "2934 NOT FOUND IN SERVICE");
                                return;
                            }

                            gatt.readCharacteristic(gattCharacteristic);
                        }
                    }
                    if (uuid.equals(Constants.UUID_2934)) {
                        relayCodes = new ArrayList<>();

                        if (getRealContent().getClass().equals(BoxUserEditActivity.class)) {
                            relayCodes.add(0, new RelayCode(-1, "", ""));
                        }

                        availableRows = new ArrayList<>();

                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        Log.v(LOG_TAG, "string=" + string);

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        if (!hasLength(bytes, 60)) {
                            Log.e(LOG_TAG, "2934 value too short");
                            return;
                        }

                        strValBackup4 = string;

                        String[] result2;
                        ArrayList<String> result = new ArrayList<>();
                        result2 = string.split("");

                        for (String value : result2) {
                            if (value.length() > 0) {
                                result.add(value);
                            }
                        }

                        // Rows here are numbered 80 to 99.
                        int id = 80;
                        for (int i = 0; i < 20 * 6; i += 6) {
                            List<String> toto = result.subList(i, i + 6);
                            toto = toto.subList(1, 6);
                            String strCode = "";
                            for (String val : toto) {
                                strCode += val;
                            }

                            strCode = strCode.toUpperCase();
                            if (isCheckingCodeUnicity) {
                                if (codeBeingChecked != null && codeBeingChecked.equals(strCode)) {
                                    ((BoxCommon) getRealContent()).codeUnicityCheckDidReturn(false);
                                    return;
                                }
                            } else {
                                if (!strCode.equals("00000")) {

                                    // 4-digit codes: drop the leading digit
                                    if (nbTerms != null) {
                                        if (nbTerms.equals("04")) {
                                            strCode = strCode.substring(1);
                                        }
                                    }
                                    relayCodes.add(new RelayCode(id, relayName, strCode));
                                } else {
                                    availableRows.add(id + "");
                                }
                            }

                            id++;
                        }

                        // With the menu current all four cached blocks are passed to
                        // importSaveRelays; the unicity branch is reached only when none of the
                        // listed screens is current.
                        if (getRealContent().getClass().equals(BoxRelayActivity.class)) {
                            ((BoxRelayActivity) getRealContent()).setRelayCodes(relayCodes);
                            ((BoxRelayActivity) getRealContent()).updateScreen();

                        } else if (!isCheckingCodeUnicity && getRealContent().getClass().equals(BoxRelayEditActivity.class)) {
                            ((BoxRelayEditActivity) getRealContent()).setAvailableRows(availableRows);
                            ((BoxRelayEditActivity) getRealContent()).updateScreen();
                        } else if (getRealContent().getClass().equals(BoxUserEditActivity.class)) {

                            ((BoxUserEditActivity) getRealContent()).setRelais3(relayCodes);
                            ((BoxUserEditActivity) getRealContent()).updateRelayCodes(3);

                        } else if (getRealContent().getClass().equals(BoxUsersActivity.class)) {
                            ((BoxUsersActivity) getRealContent()).updateRelayCodes(3, relayCodes);

                        } else if (getRealContent().getClass().equals(BoxUserDisplayActivity.class)) {
                            ((BoxUserDisplayActivity) getRealContent()).updateRelayCodes(3, relayCodes);
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {

                            ((BoxMenuActivity) getRealContent()).importSaveRelays(strValBackup1, strValBackup2, strValBackup3, strValBackup4);
                        } else if (isCheckingCodeUnicity) {

                            // Reset before reporting so that later relay reads build lists again.
                            isCheckingCodeUnicity = false;

                            ((BoxCommon) getRealContent()).codeUnicityCheckDidReturn(true);
                            return;
                        }
                    }
                    if (uuid.equals(Constants.UUID_292B)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        Log.v(LOG_TAG, "string=" + string);

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        String[] result2;
                        ArrayList<String> result = new ArrayList<>();
                        result2 = string.split("");

                        for (String rep : result2) {
                            if (rep.length() > 0) {
                                result.add(rep);
                            }
                        }

                        // The device is taken from the current activity before the length check.
                        if (getRealContent().getClass().equals(BoxParamsActivity.class)) {
                            device = ((BoxParamsActivity) getRealContent()).getDevice();
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            device = ((BoxMenuActivity) getRealContent()).getDevice();
                        } else {
                            device = ((BoxCommon) getRealContent()).getDevice();
                        }

                        if (!hasLength(bytes, 3)) {
                            Log.e(LOG_TAG, "292B value too short");
                            return;
                        }

                        // Bytes 01 0A FF give main codes "01", "0A" and "FF".
                        device.setMaincodeRelay1((result.get(0) + result.get(1)).toUpperCase());
                        device.setMaincodeRelay2((result.get(2) + result.get(3)).toUpperCase());
                        device.setMaincodeRelay3((result.get(4) + result.get(5)).toUpperCase());

                        // read next
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292C));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "292C NOT FOUND IN SERVICE");
                            return;
                        }

                        // Settings reads always go on to 292C and then 292E.
                        gatt.readCharacteristic(gattCharacteristic);

                    }
                    if (uuid.equals(Constants.UUID_292C)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        // Stored on the device picked in the 292B branch, so 292C must be reached
                        // through that chain.
                        device.setSoundSignal(string);

                        // read next
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292E));

                        if (gattCharacteristic == null) {
                            Log.d(LOG_TAG, "292E NOT FOUND IN SERVICE");
                            return;
                        }

                        gatt.readCharacteristic(gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_292E)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        // Last step of share generation: after the value and the file version the
                        // list holds 19 entries, and the flag is cleared.
                        if (isGeneratingShareFile) {
                            shareValues.add(string);
                            shareValues.add(Constants.BOX_SHARE_FILE_VERSION + "");

                            isGeneratingShareFile = false;

                            if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                                ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                            }
                            return;
                        }

                        if (device != null) device.setNbTerms(string);

                        // BoxParamsActivity gets the full device, the menu goes on to read 292D,
                        // and any other screen only receives the value.
                        if (getRealContent().getClass().equals(BoxParamsActivity.class)) {
                            ((BoxParamsActivity) getRealContent()).setDevice(device);
                            ((BoxParamsActivity) getRealContent()).updateScreen();
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {

                            // read next
                            BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292D));

                            if (gattCharacteristic == null) {
                                Log.d(LOG_TAG, "292D NOT FOUND IN SERVICE");
                                return;
                            }

                            gatt.readCharacteristic(gattCharacteristic);

                        } else {
                            ((BoxCommon) getRealContent()).setNbTerms(string);
                        }
                    }
                    if (uuid.equals(Constants.UUID_292D)) {
                        byte[] bytes = characteristic.getValue();
                        String string = "";
                        for (int i = 0; i < bytes.length; i++) {
                            string += String.format("%02X", bytes[i] & 0xFF);
                        }

                        if (isGeneratingShareFile) {
                            shareValues.add(string);

                            generateShareConfigFile();
                            return;
                        }

                        String[] result2;
                        ArrayList<String> result = new ArrayList<>();
                        result2 = string.split("");

                        for (String rep : result2) {
                            if (rep.length() > 0) {
                                result.add(rep);
                            }
                        }

                        if (!hasLength(bytes, 5)) {
                            Log.e(LOG_TAG, "292D value too short");
                            return;
                        }

                        // each master code digit is the low hexadecimal digit of its byte
                        String mc = "";
                        // Each byte is two hex digits and the master code digit is the second, at
                        // characters 1, 3, 5, 7 and 9: 01 02 03 04 05 gives "12345", the reverse
                        // of saveMCode.
                        for (int i = 0; i < 10; i += 2) {
                            mc += result.get(i + 1);
                        }

                        if (getRealContent().getClass().equals(BoxMCodeActivity.class)) {
                            ((BoxMCodeActivity) getRealContent()).setMastercode(mc);
                            ((BoxMCodeActivity) getRealContent()).updateScreen();
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {

                            device.setMasterCode(mc);

                            // Last read of a menu import, so the import flag is cleared before the
                            // settings are saved.
                            isPerformingImport = false;
                            ((BoxMenuActivity) getRealContent()).importSaveSettings(device);
                        }

                    }
                    if (uuid.equals(Constants.UUID_2931) && !hasLength(characteristic.getValue(), 1)) {
                        Log.e(LOG_TAG, "2931 value empty");
                    } else if (uuid.equals(Constants.UUID_2931)) {

                        byte[] bytes = characteristic.getValue();

                        // Bit 0 is relay 1, bit 1 relay 2, bit 2 relay 3: a byte of 0x05 means
                        // relays 1 and 3 are on.
                        Log.v(LOG_TAG, "door status 1 -> " + ((bytes[0] >> 0) & 0x01));
                        Log.v(LOG_TAG, "door status 2 -> " + ((bytes[0] >> 1) & 0x01));
                        Log.v(LOG_TAG, "door status 3 -> " + ((bytes[0] >> 2) & 0x01));

                        if (getRealContent().getClass().equals(BoxUserDisplayActivity.class)) {
                            ((BoxUserDisplayActivity) getRealContent()).setRelay1IsOn(((bytes[0] >> 0) & 0x01) == 1);
                            ((BoxUserDisplayActivity) getRealContent()).setRelay2IsOn(((bytes[0] >> 1) & 0x01) == 1);
                            ((BoxUserDisplayActivity) getRealContent()).setRelay3IsOn(((bytes[0] >> 2) & 0x01) == 1);
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            // nothing to do for the menu
                        }
                    }

                    Log.d(LOG_TAG, "GlobalCallBack : end onreadchar [" + uuid_short + "] - connection status is " + connected);

                } else {
                    Log.e(LOG_TAG, "GlobalCallBack : characteristic read ERROR for uuid [" + uuid_short + "] with status " + status);
                }

                ((BoxCommon) getRealContent()).setWaitForBle(false);

                waitForAction = false;
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                String uuid_short = characteristic.getUuid().toString().substring(0, characteristic.getUuid().toString().indexOf("-"));

                Log.d(LOG_TAG, "onCharacteristicWrite [" + uuid_short + "]");

                // Released at the start of every write callback, before the status is checked.
                waitForAction = false;

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Log.d(LOG_TAG, "!! write successfull !! -> [" + uuid_short + "]");

                    final String uuid = characteristic.getUuid().toString();
                    // A completed settings write chains the sound-signal write and then the
                    // nbTerms write, each after WRITE_TIME ms, all taken from the device field.
                    if (uuid.equals(Constants.UUID_292B)) {

                        Log.v(LOG_TAG, "wrote codes");

                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292C));

                        if (gattCharacteristic == null) {

                            throw new AssertionError("characteristic null when sync time!");

                        }

                        gattCharacteristic.setValue(new byte[]{(byte) Integer.parseInt(device.getSoundSignal(), 16)});

                        delayedWriteChar(gatt, gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_292C)) {

                        Log.v(LOG_TAG, "wrote sound signal");

                        BluetoothGattService gattService = gatt.getService(UUID.fromString(Constants.UUID_190B));
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString(Constants.UUID_292E));

                        if (gattCharacteristic == null) {

                            throw new AssertionError("characteristic null when sync time!");

                        }
                        gattCharacteristic.setValue(new byte[]{(byte) Integer.parseInt(device.getNbTerms(), 16)});

                        delayedWriteChar(gatt, gattCharacteristic);
                    }
                    if (uuid.equals(Constants.UUID_292E)) {

                        Log.v(LOG_TAG, "wrote nb terms");

                        // End of the settings chain: it ends the menu's export wait or closes
                        // BoxParamsActivity.
                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        } else if (getRealContent().getClass().equals(BoxParamsActivity.class)) {
                            ((BoxParamsActivity) getRealContent()).saveAndClose();
                        }
                    }
                    // A master-code write is reported only when mastercode is set, which saveMCode
                    // does before writing.
                    if (uuid.equals(Constants.UUID_292D) && mastercode != null) {

                        if (getRealContent().getClass().equals(BoxMCodeActivity.class)) {
                            ((BoxMCodeActivity) getRealContent()).saveAndClose(mastercode);
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        }
                    }
                    // The first accepted answer completes authentication; an answer while already
                    // authenticated only clears needMC.
                    if (uuid.equals(Constants.UUID_55AA) && !authenticated) {

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            ((BoxMenuActivity) getRealContent()).setStatus(2);
                        }

                        authenticated = true;
                        needMC = false;

                        Log.v(LOG_TAG, "GlobalCallBack : authenticated is now true");

                        Log.d(LOG_TAG, "Now requesting connection priority...");
                        gatt.requestConnectionPriority(1); // 1 is HIGH priority

                    } else if (uuid.equals(Constants.UUID_55AA)) {

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            ((BoxMenuActivity) getRealContent()).setStatus(2);
                        }

                        needMC = false;

                        Log.v(LOG_TAG, "GlobalCallBack : authentication sent but authenticated is true already");

                        Log.d(LOG_TAG, "Now requesting connection priority...");
                        gatt.requestConnectionPriority(1); // 1 is HIGH priority
                    }

                    // Any relay-block write closes BoxRelayEditActivity or refreshes
                    // BoxRelayActivity; the per-block checks below also run for the menu.
                    if (uuid.equals(Constants.UUID_2932) || uuid.equals(Constants.UUID_2936) || uuid.equals(Constants.UUID_2933) || uuid.equals(Constants.UUID_2934)) {

                        if (getRealContent().getClass().equals(BoxRelayEditActivity.class)) {
                            ((BoxRelayEditActivity) getRealContent()).saveAndClose();
                        } else if (getRealContent().getClass().equals(BoxRelayActivity.class)) {
                            ((BoxRelayActivity) getRealContent()).updateScreen();
                        } else if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            // nothing to do for the menu
                        }

                    }

                    if (uuid.equals(Constants.UUID_292A)) { // timers written

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        }

                    }

                    if (uuid.equals(Constants.UUID_2932)) {

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            Log.v(LOG_TAG, "WRITE CHAR RELAY CODE 1a");

                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        }

                    }

                    if (uuid.equals(Constants.UUID_2936)) {

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            Log.v(LOG_TAG, "WRITE CHAR RELAY CODE 1b");

                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        }

                    }

                    if (uuid.equals(Constants.UUID_2933)) {

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            Log.v(LOG_TAG, "WRITE CHAR RELAY CODE 2");

                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        }

                    }

                    if (uuid.equals(Constants.UUID_2934)) {

                        if (getRealContent().getClass().equals(BoxMenuActivity.class)) {
                            Log.v(LOG_TAG, "WRITE CHAR RELAY CODE 3");

                            ((BoxMenuActivity) getRealContent()).setWaitForExport(false);
                        }

                    }

                    // The flag is released before launchDoorStatus, which refuses while the link
                    // is claimed, so the relay states are read back after a user code is sent.
                    if (uuid.equals(Constants.UUID_292F)) {


                        waitForAction = false;

                        launchDoorStatus();
                    }

                } else {

                    // Failed writes are only logged: no chained write starts and no screen is
                    // told.
                    Log.e(LOG_TAG, "write failed for uuid [" + uuid_short + "] with status " + status);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                String uuid_short = characteristic.getUuid().toString().substring(0, characteristic.getUuid().toString().indexOf("-"));
                Log.d(LOG_TAG, "onCharacteristicChanged [" + uuid_short + "]");

                // Pushed values for 2931 with at least one byte are only logged; no screen is
                // updated.
                if (characteristic.getUuid().toString().equals(Constants.UUID_2931) && hasLength(characteristic.getValue(), 1)) {

                    byte[] bytes = characteristic.getValue();

                    Log.v(LOG_TAG, "door status 1 -> " + ((bytes[0] >> 0) & 0x01));
                    Log.v(LOG_TAG, "door status 2 -> " + ((bytes[0] >> 1) & 0x01));
                    Log.v(LOG_TAG, "door status 3 -> " + ((bytes[0] >> 2) & 0x01));
                }
            }

            // Each call creates a new Timer thread and writes after WRITE_TIME ms. Chained writes
            // issued from inside a callback are spaced this way rather than sent immediately.
            private void delayedWriteChar(BluetoothGatt gatt2write, BluetoothGattCharacteristic char2write) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The boolean result is not checked, so a refused write produces no
                        // callback and the chain stops without notice.
                        gatt2write.writeCharacteristic(char2write);
                    }
                }, WRITE_TIME);
            }
        };
    }

    /**
     * A null value counts as too short.
     */
    private static boolean hasLength(byte[] bytes, int minLength) {
        return bytes != null && bytes.length >= minLength;
    }

    /**
     * The callbacks send their results to the context of the connector that mContext returns from
     * getCommonBleConnector, not to mContext itself; mContext must implement BoxCommon or the cast
     * throws.
     */
    private Context getRealContent() {

        if (mContext == null) return null;
        return ((BoxCommon) mContext).getCommonBleConnector().getmContext();
    }

    /**
     * True after a connected link dropped without isDisconnecting set; a new connection clears it.
     */
    public boolean wasDisconnected() {
        return wasDisconnected;
    }
}
