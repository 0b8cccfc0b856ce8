/*
 * Holds one box's data: reference, name, signal strength, relay codes and timings, users, codes
 * and address. It is built either from a scanned Bluetooth device or from stored values. Identity
 * is the reference alone: equals and hashCode look only at it, and DeviceListAdapter relies on
 * this to skip duplicate rows. compareTo sorts boxes by the RSSI that signal() parses from text.
 * The object is Serializable, but the Bluetooth handle is not serialized.
 */
package com.quavinor.digicode.install.data;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class BoxDevice implements Comparable<BoxDevice>, Serializable {
    protected static final long serialVersionUID = 354054054054L;
    /**
     * Kept unless the Bluetooth constructor or setBondState replaces it; DeviceListAdapter turns
     * the bond state into the row's status text.
     */
    protected int bondState = 10;
    protected String name;
    /**
     * The box's identity: equals, hashCode and the intents that open a box all use this value.
     */
    protected String reference;
    protected String bleAdress;
    /**
     * Kept as text; "--" marks a box with no reading, and signal() turns the text into a number
     * for sorting.
     */
    protected String rssi;
    // The Bluetooth device can't be serialized; a saved box keeps only its address.
    protected transient BluetoothDevice bleDevice;
    /**
     * The relay code lists and mUsers are set only by the full constructor; every other
     * constructor leaves them null.
     */
    protected ArrayList<RelayCode> relay1Codes;
    protected ArrayList<RelayCode> relay2Codes;
    protected ArrayList<RelayCode> realy3Codes;
    protected ArrayList<User> mUsers;
    /**
     * The tempos get Tempo defaults from the name-and-reference constructors but stay null after
     * the empty and Bluetooth constructors.
     */
    protected Tempo tempoRelay1;
    protected Tempo tempoRelay2;
    protected Tempo tempoRelay3;
    protected Tempo tempoBacklit;
    protected String maincodeRelay1;
    protected String maincodeRelay2;
    protected String maincodeRelay3;
    protected String soundSignal;
    protected String masterCode;
    protected String nbTerms;
    protected String street;
    protected String zipCode;
    protected String city;
    protected String country;

    /**
     * Leaves every field null except bondState, yet getName still returns the default label.
     */
    public BoxDevice() {
    }

    /**
     * The reference is the Bluetooth device's name, not its address; rssi and the tempos stay null
     * until set, for example by DeviceListAdapter.addDevice with an RSSI.
     */
    public BoxDevice(BluetoothDevice bluetoothDevice) {
        this.name = "CDVI Box";
        this.reference = bluetoothDevice.getName();
        this.bleAdress = bluetoothDevice.getAddress();
        this.bondState = bluetoothDevice.getBondState();
        this.bleDevice = bluetoothDevice;
    }

    public BoxDevice(String name, String reference, String rssi) {
        this.name = name;
        this.reference = reference;
        this.rssi = rssi;
        this.tempoRelay1 = new Tempo();
        this.tempoRelay2 = new Tempo();
        this.tempoRelay3 = new Tempo();
        this.tempoBacklit = new Tempo();
    }

    /**
     * Stores the given lists and tempos as they are, so later changes by the caller show up in
     * this box.
     */
    public BoxDevice(String name, String reference, String rssi, ArrayList<RelayCode> relay1Codes, ArrayList<RelayCode> relay2Codes, ArrayList<RelayCode> relay3Codes, ArrayList<User> users, Tempo tempoRelay1, Tempo tempoRelay2, Tempo tempoRelay3, Tempo tempoBacklit) {
        this.name = name;
        this.reference = reference;
        this.rssi = rssi;

        this.relay1Codes = relay1Codes;
        this.relay2Codes = relay2Codes;
        this.realy3Codes = relay3Codes;
        this.mUsers = users;
        this.tempoRelay1 = tempoRelay1;
        this.tempoRelay2 = tempoRelay2;
        this.tempoRelay3 = tempoRelay3;
        this.tempoBacklit = tempoBacklit;
    }

    /**
     * "--" as rssi marks a box with no live reading; DeviceListAdapter checks for it when choosing
     * the displayed name, and signal() sorts it last.
     */
    public BoxDevice(String name, String reference) {
        this.name = name;
        this.reference = reference;
        this.rssi = "--";
        this.tempoRelay1 = new Tempo();
        this.tempoRelay2 = new Tempo();
        this.tempoRelay3 = new Tempo();
        this.tempoBacklit = new Tempo();
    }

    public int getBondState() {
        return bondState;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public String getBleAdress() {
        return bleAdress;
    }

    public void setBleAdress(String bleAdress) {
    }

    public String getMaincodeRelay1() {
        return maincodeRelay1;
    }

    public void setMaincodeRelay1(String maincodeRelay1) {
        this.maincodeRelay1 = maincodeRelay1;
    }

    public String getMaincodeRelay2() {
        return maincodeRelay2;
    }

    public void setMaincodeRelay2(String maincodeRelay2) {
        this.maincodeRelay2 = maincodeRelay2;
    }

    public String getMaincodeRelay3() {
        return maincodeRelay3;
    }

    public void setMaincodeRelay3(String maincodeRelay3) {
        this.maincodeRelay3 = maincodeRelay3;
    }

    public String getSoundSignal() {
        return soundSignal;
    }

    public void setSoundSignal(String soundSignal) {
        this.soundSignal = soundSignal;
    }

    public String getMasterCode() {
        return masterCode;
    }

    public void setMasterCode(String masterCode) {
        this.masterCode = masterCode;
    }

    public String getName() {
        // A null or empty name falls back to "CDVI Box", so this getter never returns null or an
        // empty string.
        if (this.name == null || this.name.equals("")) return "CDVI Box";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object device) {
        // Throws NullPointerException when given null. Two boxes with no reference are equal.
        if (device.getClass().equals(BoxDevice.class)) {
            return TextUtils.equals(((BoxDevice) device).getReference(), getReference());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the reference, matching equals; every box with a null reference hashes to 0.
        return reference == null ? 0 : reference.hashCode();
    }

    public Tempo getTempoRelay1() {
        return tempoRelay1;
    }

    public void setTempoRelay1(Tempo tempoRelay1) {
        this.tempoRelay1 = tempoRelay1;
    }

    public Tempo getTempoRelay2() {
        return tempoRelay2;
    }

    public void setTempoRelay2(Tempo tempoRelay2) {
        this.tempoRelay2 = tempoRelay2;
    }

    public Tempo getTempoRelay3() {
        return tempoRelay3;
    }

    public void setTempoRelay3(Tempo tempoRelay3) {
        this.tempoRelay3 = tempoRelay3;
    }

    public Tempo getTempoBacklit() {
        return tempoBacklit;
    }

    public void setTempoBacklit(Tempo tempoBacklit) {
        this.tempoBacklit = tempoBacklit;
    }

    public String getNbTerms() {
        return nbTerms;
    }

    public void setNbTerms(String nbTerms) {
        this.nbTerms = nbTerms;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String toString() {
        // Prints the relay lists and users through their own toString; the address and bond state
        // are left out.
        return "BoxDevice{" +
                "name='" + name + '\'' +
                ", reference='" + reference + '\'' +
                ", rssi='" + rssi + '\'' +
                ", relay1Codes=" + relay1Codes +
                ", relay2Codes=" + relay2Codes +
                ", realy3Codes=" + realy3Codes +
                ", mUsers=" + mUsers +
                ", tempoRelay1=" + tempoRelay1 +
                ", tempoRelay2=" + tempoRelay2 +
                ", tempoRelay3=" + tempoRelay3 +
                ", tempoBacklit=" + tempoBacklit +
                '}';
    }

    @Override
    public int compareTo(BoxDevice boxDevice) {
        // Larger RSSI sorts first, so -40 comes before -70. A box with no reading ("--" or
        // null) sorts after those with one.
        return Integer.compare(signal(boxDevice.getRssi()), signal(rssi));
    }

    private static int signal(String rssi) {
        // Accepts only an optional minus sign followed by digits: "-55" gives -55, while "--",
        // "abc" or null give Integer.MIN_VALUE. A digit string too long for an int passes the
        // pattern and makes parseInt throw NumberFormatException.
        return rssi != null && rssi.matches("-?\\d+") ? Integer.parseInt(rssi) : Integer.MIN_VALUE;
    }
}
