package com.quavinor.digicode.install;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.quavinor.digicode.install.Constants.CDVIInstallMode;
import com.quavinor.digicode.install.data.BoxDevice;
import com.quavinor.digicode.install.data.BoxInformation;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.StandInBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class)
public class BoxScreensTest {

    /**
     * Set anew before each test; its name and address pick the box in connected mode, and its
     * value and writes calls show what the app wrote.
     */
    private StandInBox box;

    @Before
    public void setUp() {
        box = AppRun.startWithBox();
    }

    /**
     * Opens the one scanned box from the list and waits for authentication and the connected
     * status, so connected-mode screens opened next find a logged-in box.
     */
    private BoxMenuActivity connect() {
        BoxMenuActivity menu = AppRun.connectedMenu();
        AppRun.loggedIn(menu);
        return menu;
    }

    private <T extends BoxCommon> T open(Class<T> type, CDVIInstallMode mode, String reference, int relay) {
        // Only connected mode gets the box address; virtual and offline screens get null and go by
        // their reference alone.
        return AppRun.open(type, mode, reference, mode == CDVIInstallMode.CDVIInstallModeConnected ? box.address : null, relay);
    }

    @Test
    public void informationsInEachMode() {
        // A new virtual box's information screen shows firmware ending in VER 1.0.7 with no box
        // involved.
        String virtual = AppRun.virtualBox("Hall");
        BoxInfosActivity infos = open(BoxInfosActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, virtual, 0);
        AppRun.waitFor(() -> AppRun.text(infos, R.id.tvFirmware).endsWith("VER 1.0.7"));

        OfflineBoxTest.saveOfflineCopy("Garage", "BOX-0002");
        BoxInformation saved = new BoxInformation();
        saved.setManufacturerName("Maker");
        saved.setModelNumber("M");
        saved.setHardwareRevision("H");
        saved.setFirmwareRevision("1.2.3");
        saved.setSoftwareRevision("S");
        saved.setSystemId("01");
        saved.setPnpId("02");
        // Any activity serves as the context here. The offline information is saved before the
        // offline screen opens, so that screen has something to load.
        new FileConnector(infos).saveDisconnetedBoxInfos("BOX-0002", saved);
        BoxInfosActivity offline = open(BoxInfosActivity.class, CDVIInstallMode.CDVIInstallModeOffline, "BOX-0002", 0);
        AppRun.waitFor(() -> AppRun.text(offline, R.id.tvFirmware).endsWith(" 1.2.3"));

        connect();
        BoxInfosActivity connected = open(BoxInfosActivity.class, CDVIInstallMode.CDVIInstallModeConnected, box.name, 0);
        // Waiting for the PnP ID text means the connected read has reached the screen before the
        // other fields are compared directly.
        AppRun.waitFor(() -> AppRun.text(connected, R.id.tvPnPID).endsWith(" 025A0001001000"));
        assertEquals(connected.getString(R.string.manufacturer_name) + " Stand-in box maker", AppRun.text(connected, R.id.tvManufacturer));
        assertEquals(connected.getString(R.string.firmaware_revision) + " 1.0.7", AppRun.text(connected, R.id.tvFirmware));
    }

    /** Sets relay 1 monostable for the given seconds and relay 2 bistable, then saves. */
    private static void editTimers(BoxTemposActivity tempos, int seconds) {
        ((RadioButton) tempos.findViewById(R.id.rbRelai1_monostable)).setChecked(true);
        AppRun.type(tempos, R.id.etRelai1Time, "" + seconds);
        ((RadioButton) tempos.findViewById(R.id.rbRelai2_bistable)).setChecked(true);
        // Saving closes the screen, and waiting for that ensures the save ran before the caller
        // reopens the screen or reads the box.
        shadowOf(tempos).clickMenuItem(R.id.mnuOk);
        AppRun.waitFor(tempos::isFinishing);
    }

    @Test
    public void timersInEachMode() {
        String virtual = AppRun.virtualBox("Hall");
        OfflineBoxTest.saveOfflineCopy("Garage", "BOX-0002");
        CDVIInstallMode[] modes = {CDVIInstallMode.CDVIInstallModeVirtual, CDVIInstallMode.CDVIInstallModeOffline};
        String[] references = {virtual, "BOX-0002"};
        // Virtual gets 12 seconds and offline 13, so a save landing in the wrong mode's files
        // fails the other mode's check.
        for (int i = 0; i < 2; i++) {
            BoxTemposActivity tempos = open(BoxTemposActivity.class, modes[i], references[i], 0);
            // Editing only after the loaded time appears keeps the load from overwriting the
            // values typed next.
            AppRun.waitFor(() -> AppRun.text(tempos, R.id.etRelai1Time).length() > 0);
            editTimers(tempos, 12 + i);
            BoxTemposActivity again = open(BoxTemposActivity.class, modes[i], references[i], 0);
            // A copy of 12 + i is needed because the lambda may only capture effectively final
            // locals, and i changes on each pass.
            int expected = 12 + i;
            AppRun.waitFor(() -> AppRun.text(again, R.id.etRelai1Time).equals("" + expected));
            assertTrue(((RadioButton) again.findViewById(R.id.rbRelai2_bistable)).isChecked());
        }

        connect();
        BoxTemposActivity tempos = open(BoxTemposActivity.class, CDVIInstallMode.CDVIInstallModeConnected, box.name, 0);
        // The backlight time 30 appearing shows the connected screen has read the box before
        // editing starts.
        AppRun.waitFor(() -> AppRun.text(tempos, R.id.etBackliTime).equals("30"));
        editTimers(tempos, 20);
        // Byte 0 turning to 20 shows the write arrived. The whole four-byte value is then
        // compared, so a change in any of the other three bytes also fails.
        AppRun.waitFor(() -> box.value("190b", "292a").getValue()[0] == 20);
        assertArrayEquals(new byte[]{20, 0, 5, 30}, box.value("190b", "292a").getValue());
    }

    /** Adds a code on a free row through the relay list's add menu; returns the edit screen. */
    private static BoxRelayEditActivity addCode(BoxRelayActivity list, String row, String code, String label) {
        shadowOf(list).clickMenuItem(R.id.mnuAdd);
        return fillCode(AppRun.follow(list, BoxRelayEditActivity.class), row, code, label);
    }

    private static BoxRelayEditActivity fillCode(BoxRelayEditActivity edit, String row, String code, String label) {
        Spinner spRow = edit.findViewById(R.id.spRow);
        if (row != null) {
            // Rows arrive later, so the code waits for them before choosing one. A null row leaves
            // the current row, as when an existing code is edited.
            AppRun.waitFor(() -> spRow.getAdapter() != null && spRow.getAdapter().getCount() > 0);
            for (int i = 0; i < spRow.getAdapter().getCount(); i++) {
                // Rows are matched as strings such as "45"; if none matches, the selection stays
                // and the wait below times out.
                if (spRow.getAdapter().getItem(i).equals(row)) spRow.setSelection(i);
            }
            AppRun.waitFor(() -> row.equals(spRow.getSelectedItem()));
        }
        AppRun.type(edit, R.id.etCode, code);
        AppRun.type(edit, R.id.etLabel, label);
        shadowOf(edit).clickMenuItem(R.id.mnuOk);
        // The edit screen either closes, meaning the code was accepted, or shows a refusal dialog;
        // callers tell the two apart with isFinishing or dialogMessage. Since && binds before ||,
        // the dialog must both exist and be showing.
        AppRun.waitFor(() -> edit.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return edit;
    }

    private static ListView codes(BoxRelayActivity list, int count) {
        ListView lv = list.findViewById(R.id.lvRelayList);
        // Waiting for the exact count also waits for the list to finish loading.
        AppRun.waitFor(() -> lv.getAdapter().getCount() == count);
        return lv;
    }

    @Test
    public void relayCodesOnAFiveDigitVirtualBox() {
        String reference = AppRun.virtualBox("Hall");
        BoxRelayActivity list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, reference, 1);
        // An empty relay opens the edit screen at once.
        BoxRelayEditActivity first = AppRun.follow(list, BoxRelayEditActivity.class);
        // Waiting for rows first keeps the screen's load from overwriting the relay name typed
        // next.
        AppRun.waitFor(() -> ((Spinner) first.findViewById(R.id.spRow)).getAdapter() != null);
        AppRun.type(first, R.id.etRelayName, "Front");
        fillCode(first, "45", "13579", "Door");
        assertTrue(first.isFinishing());
        // Leaving and reopening the list makes it reload what was saved.
        AppRun.leave(list);

        list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, reference, 1);
        codes(list, 1);
        // This virtual box uses five-digit codes; emptyMainCodesAreSavedAsZeros shows its nbTerms
        // as 05.
        assertTrue(addCode(list, "3", "24680", "").isFinishing());
        // 13579 already sits on row 45, so row 4 is refused with the duplicate message; 00000 is
        // then refused as not allowed.
        addCode(list, "4", "13579", "");
        assertEquals(list.getString(R.string.code_already_exists), AppRun.dialogMessage());
        addCode(list, "4", "00000", "");
        assertEquals(list.getString(R.string.code_not_allowed), AppRun.dialogMessage());
        shadowOf(list).clickMenuItem(R.id.mnuAdd);
        BoxRelayEditActivity empty = AppRun.follow(list, BoxRelayEditActivity.class);
        shadowOf(empty).clickMenuItem(R.id.mnuOk);
        // Idles the main looper once for 20 ms so that a queued close would show before the check;
        // an empty form must leave the screen open.
        AppRun.waitFor(() -> true);
        assertFalse(empty.isFinishing());
        AppRun.leave(list);

        list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, reference, 1);
        ListView lv = codes(list, 2);
        // Row 3 comes first and row 45 second, so item 1 is the code saved with the label Door.
        RelayCode onRow45 = (RelayCode) lv.getAdapter().getItem(1);
        assertEquals(45, onRow45.getRank());
        assertEquals("Door", onRow45.getLabel());

        // Edit the code on row 3, then delete the one on row 45.
        shadowOf(lv).performItemClick(0);
        // A null row keeps row 3 while the code and label change.
        assertTrue(fillCode(AppRun.follow(list, BoxRelayEditActivity.class), null, "11223", "Gate").isFinishing());
        AppRun.contextItem(list, R.id.mnuDelete, lv, 1);
        AppRun.leave(list);

        list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, reference, 1);
        RelayCode left = (RelayCode) codes(list, 1).getAdapter().getItem(0);
        assertEquals("11223", left.getCode());
        assertEquals("Gate", left.getLabel());
        // The relay name typed on the first edit screen is kept apart from the codes and survives
        // their edit and deletion.
        assertEquals("Front", new FileConnector(list).getVirtualBoxRelayCodeName(reference, 1));
    }

    @Test
    public void relayCodesOnAFourDigitOfflineBox() {
        OfflineBoxTest.saveOfflineCopy("Garage", "BOX-0002");
        BoxDevice settings = new FileConnector(RuntimeEnvironment.getApplication()).getDisconnectedBoxSettings("BOX-0002");
        settings.setReference("BOX-0002");
        // The settings hold the digit count as two-character text, and 04 switches this offline
        // box to four-digit codes. The reference is set on the loaded settings before saving, as
        // in emptyMainCodesAreSavedAsZeros.
        settings.setNbTerms("04");
        new FileConnector(RuntimeEnvironment.getApplication()).saveDisconnectedBoxSettings(settings);

        BoxRelayActivity relay2 = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeOffline, "BOX-0002", 2);
        BoxRelayEditActivity edit = AppRun.follow(relay2, BoxRelayEditActivity.class);
        Spinner spRow = edit.findViewById(R.id.spRow);
        AppRun.waitFor(() -> spRow.getAdapter() != null);
        // Relay 2 offers 20 rows starting at "60", that is 60 to 79, so row 61 is one of them.
        assertEquals("60", spRow.getAdapter().getItem(0));
        assertEquals(20, spRow.getAdapter().getCount());
        assertTrue(fillCode(edit, "61", "1234", "").isFinishing());

        BoxRelayActivity relay3 = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeOffline, "BOX-0002", 3);
        // Row 80 on relay 3 lies past relay 2's last row 79, yet 1234 is still refused, so a code
        // may not repeat across relays.
        BoxRelayEditActivity duplicate = fillCode(AppRun.follow(relay3, BoxRelayEditActivity.class), "80", "1234", "");
        assertEquals(duplicate.getString(R.string.code_already_exists), AppRun.dialogMessage());
        assertFalse(duplicate.isFinishing());
    }

    @Test
    public void relayCodesOnAConnectedBox() {
        connect();
        BoxRelayActivity list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeConnected, box.name, 1);
        assertTrue(fillCode(AppRun.follow(list, BoxRelayEditActivity.class), "45", "13579", "Door").isFinishing());
        // Row 45 is row 5 of the 2936 block: 0 1 3 5 7 9.
        assertArrayEquals(new byte[]{0x01, 0x35, 0x79}, java.util.Arrays.copyOfRange(box.value("190b", "2936").getValue(), 15, 18));
        AppRun.leave(list);

        list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeConnected, box.name, 1);
        // Row 2 is added through the add menu, since the relay is no longer empty.
        assertTrue(addCode(list, "2", "24680", "").isFinishing());
        AppRun.leave(list);

        list = open(BoxRelayActivity.class, CDVIInstallMode.CDVIInstallModeConnected, box.name, 1);
        ListView lv = codes(list, 2);
        // Row 2 comes first, so item 1 is the row-45 code labelled Door.
        assertEquals("Door", ((RelayCode) lv.getAdapter().getItem(1)).getLabel());
        // Changing the row-2 code into the row-45 one is refused.
        shadowOf(lv).performItemClick(0);
        BoxRelayEditActivity edit = fillCode(AppRun.follow(list, BoxRelayEditActivity.class), null, "13579", "");
        assertEquals(edit.getString(R.string.code_already_exists), AppRun.dialogMessage());
        assertFalse(edit.isFinishing());

        // Counting writes before the delete lets the test require exactly one write of 2936 for
        // it.
        int writes = box.writes("2936");
        AppRun.contextItem(list, R.id.mnuDelete, lv, 1);
        // Byte 16 is the middle byte of the row-45 block, 0x35 before the delete, and it turns to
        // 0 once the delete is written.
        AppRun.waitFor(() -> box.value("190b", "2936").getValue()[16] == 0);
        assertEquals(writes + 1, box.writes("2936"));
    }

    /** Types on the screen's own keyboard into a field, as the user does. */
    private static void keyIn(BoxCommon screen, int field, int... keys) {
        EditText editText = screen.findViewById(field);
        // Focusing and clearing come first so the keys land in this field and replace the loaded
        // text instead of adding to it.
        editText.requestFocus();
        editText.setText("");
        for (int key : keys) {
            // screen.new makes the listener an inner instance of this very screen, so the keys act
            // on its fields.
            screen.new DigocodeKeyboardActionListener().onKey(key, new int[]{key});
        }
    }

    /** The geocoder of this test's place: it answers every fix with the given addresses. */
    @Implements(Geocoder.class)
    public static class GeocoderAt {
        /**
         * Static, so the test sets it before the button click and every Geocoder instance answers
         * with it.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored: whatever the fix, the same list comes
            // back.
            return addresses;
        }
    }

    @Test
    @Config(shadows = {StandInBox.Gatt.class, GeocoderAt.class})
    public void settingsInEachMode() {
        String virtual = AppRun.virtualBox("Hall");
        BoxParamsActivity params = open(BoxParamsActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, virtual, 0);
        // A new virtual box starts with AB as relay 1's main code, and waiting for it means the
        // screen has loaded.
        AppRun.waitFor(() -> AppRun.text(params, R.id.etParamRelay1Code).equals("AB"));
        AppRun.type(params, R.id.etBoxName, "Porch");
        keyIn(params, R.id.etParamRelay2Code, 32, 14);
        ((RadioButton) params.findViewById(R.id.rbBuzzerOff)).setChecked(true);
        ((RadioButton) params.findViewById(R.id.rbTerms4)).setChecked(true);

        // A location fix enables the button, which fills the address through the geocoder.
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, "1 Rue Haute");
        address.setPostalCode("75001");
        address.setLocality("Paris");
        address.setCountryName("France");
        GeocoderAt.addresses = Collections.singletonList(address);
        Location fix = new Location("gps");
        fix.setLatitude(48.86);
        fix.setLongitude(2.34);
        params.onLocationChanged(fix);
        params.findViewById(R.id.btGeocode).performClick();
        // The click itself fills the address, so the city is checked without waiting.
        assertEquals("Paris", AppRun.text(params, R.id.etCity));
        shadowOf(params).clickMenuItem(R.id.mnuOk);
        AppRun.waitFor(params::isFinishing);

        BoxParamsActivity again = open(BoxParamsActivity.class, CDVIInstallMode.CDVIInstallModeVirtual, virtual, 0);
        // Keys 32 and 14 typed on relay 2 read back as D7, and the other edits come back too.
        AppRun.waitFor(() -> AppRun.text(again, R.id.etParamRelay2Code).equals("D7"));
        assertEquals("Porch", AppRun.text(again, R.id.etBoxName));
        assertEquals("75001", AppRun.text(again, R.id.etZipcode));
        assertTrue(((RadioButton) again.findViewById(R.id.rbBuzzerOff)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rbTerms4)).isChecked());

        connect();
        BoxParamsActivity connected = open(BoxParamsActivity.class, CDVIInstallMode.CDVIInstallModeConnected, box.name, 0);
        // Relay 3's code 45 appearing shows the connected screen has read the box.
        AppRun.waitFor(() -> AppRun.text(connected, R.id.etParamRelay3Code).equals("45"));
        keyIn(connected, R.id.etParamRelay3Code, 29, 29);
        ((RadioButton) connected.findViewById(R.id.rbTerms4)).setChecked(true);
        shadowOf(connected).clickMenuItem(R.id.mnuOk);
        AppRun.waitFor(connected::isFinishing);
        // All three main-code bytes are compared, so a change to a code that was not edited also
        // fails.
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x13, (byte) 0xAA}, box.value("190b", "292b").getValue());
        // Choosing four terms writes 4 as byte 0 of 292e.
        assertEquals(4, box.value("190b", "292e").getValue()[0]);
    }

    @Test
    public void emptyMainCodesAreSavedAsZeros() {
        String reference = AppRun.virtualBox("Hall");
        FileConnector fc = new FileConnector(RuntimeEnvironment.getApplication());
        BoxDevice settings = fc.getVirtualBoxSettings(reference);
        settings.setReference(reference);
        // new String("") is an empty string that is not the interned literal, so the save must
        // detect emptiness by content.
        settings.setMaincodeRelay2(new String(""));
        settings.setMaincodeRelay3(null);
        fc.saveVirtualBoxSettings(settings);
        BoxDevice saved = fc.getVirtualBoxSettings(reference);
        // Empty and null codes both come back as 00, while relay 1's AB and the digit count 05
        // stay as they were.
        assertEquals("AB", saved.getMaincodeRelay1());
        assertEquals("00", saved.getMaincodeRelay2());
        assertEquals("00", saved.getMaincodeRelay3());
        assertEquals("05", saved.getNbTerms());
    }
}
