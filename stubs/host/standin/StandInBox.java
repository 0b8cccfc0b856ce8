/*
 * Stand-in for the keypad box, a Bluetooth LE device these machines lack. It runs inside
 * Robolectric, the app's host: it advertises to the app's LE scans under its name and address, and
 * serves the box's GATT services from its own state, so that the app's Bluetooth code runs
 * unchanged. It keeps what the app writes, answers the 55AA login with the same rule as the
 * library stand-in (Utils.decodeCrypt), opens a relay when a code on that relay is sent to 292F,
 * and reports the relays in the door status. Gatt is the shadow that lets the box react to writes;
 * a run that brings a box into range uses it with @Config(shadows = StandInBox.Gatt.class).
 * As over the air, a read or a write returns at once: the box takes the written value, or prepares
 * the read's value, at the call, and its answer (the callback, or the dropped link after a refused
 * login) comes later on the box's own thread, in the order asked.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galeoble.sb.cdvilibrary.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class StandInBox {

    private static final Map<String, StandInBox> IN_RANGE = new HashMap<>();
    private static final String FACTORY_CODE = "12345";

    public final String name;
    public final String address;
    private final int rssi;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final long[] relayOnUntil = new long[3];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> writes = new HashMap<>();
    private final ExecutorService air = Executors.newSingleThreadExecutor(answer -> {
        Thread thread = new Thread(answer, "stand-in box");
        thread.setDaemon(true);
        return thread;
    });
    private String masterCode = FACTORY_CODE;
    private boolean factory = false;
    private byte[] challenge;
    private BluetoothDevice device;

    public StandInBox(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        BluetoothGattService info = service("180a");
        read(info, "2a29", text("Stand-in box maker"));
        read(info, "2a24", text("KP-3"));
        read(info, "2a27", text("HW 2.1"));
        read(info, "2a26", text("1.0.7"));
        read(info, "2a28", text("SW 1.4"));
        read(info, "2a23", new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08});
        read(info, "2a50", new byte[]{0x02, 0x5A, 0x00, 0x01, 0x00, 0x10, 0x00});
        readWrite(service("55aa"), "55aa", new byte[18]);
        BluetoothGattService door = service("190a");
        read(door, "2931", new byte[1]);
        door.addCharacteristic(new BluetoothGattCharacteristic(uuid("292f"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService settings = service("190b");
        readWrite(settings, "292a", new byte[]{5, 5, 5, 30});
        readWrite(settings, "292b", new byte[]{(byte) 0xAB, 0x13, 0x45});
        readWrite(settings, "292c", new byte[]{1});
        readWrite(settings, "292d", new byte[]{1, 2, 3, 4, 5});
        readWrite(settings, "292e", new byte[]{5});
        readWrite(settings, "2932", new byte[120]);
        readWrite(settings, "2936", new byte[60]);
        readWrite(settings, "2933", new byte[60]);
        readWrite(settings, "2934", new byte[60]);
    }

    /** Brings the box into range: it can be scanned and connected to. */
    public StandInBox inRange() {
        IN_RANGE.put(address, this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).setRssi(rssi);
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            // The link comes up after connectGatt has returned, as on a real device.
            handler.post(() -> gatt.connect());
        });
        advertise();
        return this;
    }

    /** Sends one advertisement a second to every scan the app runs. */
    private void advertise() {
        if (IN_RANGE.get(address) != this) return;
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // The scan record is empty here, unlike a real advertisement, which carries the
            // device's advertising data.
            callback.onLeScan(device, rssi, new byte[0]);
        }
        handler.postDelayed(this::advertise, 1000);
    }

    public void outOfRange() {
        IN_RANGE.remove(address);
    }

    /** A box on its factory code asks the installer for a new one at the next login. */
    public void factoryReset() {
        masterCode = FACTORY_CODE;
        factory = true;
        value("190b", "292d").setValue(digits(FACTORY_CODE));
    }

    public void setMasterCode(String code) {
        masterCode = code;
        factory = false;
        value("190b", "292d").setValue(digits(code));
    }

    public String getMasterCode() {
        return masterCode;
    }

    public void setFirmware(String version) {
        value("180a", "2a26").setValue(text(version));
    }

    /** The value the box holds for a characteristic, such as "190b", "2932". */
    public BluetoothGattCharacteristic value(String service, String characteristic) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid(service))) return s.getCharacteristic(uuid(characteristic));
        }
        return null;
    }

    public boolean isRelayOn(int relay) {
        return System.currentTimeMillis() < relayOnUntil[relay - 1];
    }

    private void beforeRead(BluetoothGattCharacteristic characteristic) {
        String id = shortId(characteristic);
        if (id.equals("55aa")) {
            challenge = new byte[18];
            random.nextBytes(challenge);
            challenge[17] = (byte) (factory ? 0x55 : 0x00);
            characteristic.setValue(challenge.clone());
        } else if (id.equals("2931")) {
            int bits = 0;
            for (int relay = 1; relay <= 3; relay++) {
                if (isRelayOn(relay)) bits |= 1 << (relay - 1);
            }
            characteristic.setValue(new byte[]{(byte) bits});
        }
    }

    /** How many writes the box has taken on a characteristic, such as "2936". */
    public int writes(String characteristic) {
        Integer count = writes.get(characteristic);
        return count == null ? 0 : count;
    }

    /** Returns false when the box drops the link instead of answering. */
    private boolean onWrite(BluetoothGattCharacteristic characteristic) {
        String id = shortId(characteristic);
        writes.put(id, writes(id) + 1);
        byte[] written = characteristic.getValue();
        if (id.equals("55aa")) {
            String code = factory ? codeOf(written) : masterCode;
            if (challenge == null || code == null || !Arrays.equals(Utils.decodeCrypt(challenge, code), written)) {
                return false;
            }
            if (factory) setMasterCode(code);
            challenge = null;
        } else if (id.equals("292d") && written.length == 5) {
            StringBuilder code = new StringBuilder();
            for (byte digit : written) code.append(digit);
            masterCode = code.toString();
            factory = false;
        } else if (id.equals("292f") && written.length == 3) {
            int relay = (written[0] >> 4) & 0x0F;
            String sent = String.format("%02X%02X", written[1], written[2]);
            sent = Integer.toHexString(written[0] & 0x0F) + sent;
            if (relay >= 1 && relay <= 3 && relayHolds(relay, sent)) {
                int seconds = value("190b", "292a").getValue()[relay - 1] & 0xFF;
                relayOnUntil[relay - 1] = System.currentTimeMillis() + Math.max(seconds, 1) * 1000L;
            }
        }
        return true;
    }

    /** The master code that an answer to the current challenge was made with, if any. */
    private String codeOf(byte[] answer) {
        if (challenge == null || answer == null || answer.length != challenge.length) return null;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int mixed = ((answer[i] ^ challenge[i]) - 7 * i - 0x5A) & 0xFF;
            if (mixed % 29 != 0 || mixed / 29 > 9) return null;
            code.append(mixed / 29);
        }
        return code.toString();
    }

    private boolean relayHolds(int relay, String code) {
        String[] blocks = relay == 1 ? new String[]{"2932", "2936"} : new String[]{relay == 2 ? "2933" : "2934"};
        for (String block : blocks) {
            byte[] rows = value("190b", block).getValue();
            for (int i = 0; i + 2 < rows.length; i += 3) {
                String row = String.format("%02X%02X%02X", rows[i], rows[i + 1], rows[i + 2]).substring(1);
                if (!row.equals("00000") && row.equals(code)) return true;
            }
        }
        return false;
    }

    private BluetoothGattService service(String id) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static void read(BluetoothGattService service, String id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    private static void readWrite(BluetoothGattService service, String id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static String shortId(BluetoothGattCharacteristic c) {
        return c.getUuid().toString().substring(4, 8);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] digits(String code) {
        byte[] bytes = new byte[code.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (code.charAt(i) - '0');
        return bytes;
    }

    /** The GATT of a box in range: connection state, fresh reads and the box's answer to writes. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {

        @RealObject
        private BluetoothGatt realGatt;

        private StandInBox box(BluetoothGatt gatt) {
            return IN_RANGE.get(gatt.getDevice().getAddress());
        }

        @Implementation
        protected boolean connect() {
            BluetoothGatt gatt = realGatt;
            if (box(gatt) == null) return false;
            // The host's Bluetooth manager reports the link, as a phone does.
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
            notifyConnection(gatt.getDevice().getAddress());
            return true;
        }

        @Implementation
        protected void disconnect() {
            // This clears every device the manager reports, not only this link, unlike Android,
            // whose disconnect ends only this connection.
            ShadowBluetoothManager.reset();
            notifyDisconnection(realGatt.getDevice().getAddress());
        }

        /**
         * Always accepted while a box is in range: unlike Android, there is no check of the
         * characteristic's read property or of a request still pending, either of which would
         * return false.
         */
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            StandInBox box = box(realGatt);
            if (box == null) return super.readCharacteristic(characteristic);
            box.beforeRead(characteristic);
            box.air.execute(() -> super.readCharacteristic(characteristic));
            return true;
        }

        /**
         * Likewise accepted at once, without Android's checks on the write property and on a
         * pending request.
         */
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            StandInBox box = box(realGatt);
            if (box == null) return super.writeCharacteristic(characteristic);
            boolean taken = box.onWrite(characteristic);
            box.air.execute(() -> {
                if (taken) super.writeCharacteristic(characteristic);
                else disconnect();
            });
            return true;
        }
    }
}
