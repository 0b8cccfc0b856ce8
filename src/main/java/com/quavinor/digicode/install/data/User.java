/*
 * Keeps one resident's names, address, contact details, sharing and attention flags, and up to
 * three relay codes, one per relay. Because User is Serializable, its RelayCode fields are written
 * along with it, so RelayCode must itself be serializable. getCodes joins the three codes into one
 * display line.
 */
package com.quavinor.digicode.install.data;

import java.io.Serializable;

/**
 * A resident of a box: names, contact details and the code given on each relay.
 */
public class User implements Serializable {
    private String lastname;
    private String firstname;
    private RelayCode relai1;
    private RelayCode relai2;
    private RelayCode relai3;
    private String adress1;
    private String zipcode;
    private String city;
    private String country;
    private String floor;
    private String phone;
    private String email;
    private boolean shared;
    private boolean needsAttention;

    /**
     * Only the names are set here; the codes and contact fields start null and both flags start
     * false.
     */
    public User(String lastname, String firstname) {
        this.lastname = lastname;
        this.firstname = firstname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFullName() {
        // A missing name prints as the word null: a null firstname with lastname X gives "null X".
        return firstname + " " + lastname;
    }

    /**
     * The user's codes on relays 1 to 3, each shown with its last nbTerms digits; relays with no
     * code are left out.
     */
    public String getCodes(int nbTerms) {
        StringBuilder codes = new StringBuilder();
        for (RelayCode relayCode : new RelayCode[]{relai1, relai2, relai3}) {
            // A relay with no code object, a null code or an empty code adds nothing, not even a
            // separator.
            if (relayCode == null || relayCode.getCode() == null || relayCode.getCode().length() == 0)
                continue;
            String code = relayCode.getCode();
            // A longer code keeps only its last nbTerms characters, so "013579" with nbTerms 5
            // becomes "13579". An nbTerms of 0 gives an empty piece, and a negative nbTerms makes
            // substring throw.
            if (code.length() > nbTerms)
                code = code.substring(code.length() - nbTerms);
            // The separator goes only between pieces: "13579" on relay 1 and "24680" on relay 3,
            // with relay 2 empty, give "13579 / 24680".
            if (codes.length() > 0)
                codes.append(" / ");
            codes.append(code);
        }
        return codes.toString();
    }

    public RelayCode getRelai1() {
        return relai1;
    }

    public void setRelai1(RelayCode relai1) {
        this.relai1 = relai1;
    }

    public RelayCode getRelai2() {
        return relai2;
    }

    public void setRelai2(RelayCode relai2) {
        this.relai2 = relai2;
    }

    public RelayCode getRelai3() {
        return relai3;
    }

    public void setRelai3(RelayCode relai3) {
        this.relai3 = relai3;
    }

    public void setAdress1(String adress1) {
        this.adress1 = adress1;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean needsAttention() {
        return needsAttention;
    }

    public void setNeedsAttention(boolean needsAttention) {
        this.needsAttention = needsAttention;
    }
}
