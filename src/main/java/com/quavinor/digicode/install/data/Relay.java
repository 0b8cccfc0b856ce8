/*
 * Wraps one relay's list of codes. The constructor and setter keep the caller's list object, and
 * toString prints the codes through RelayCode.toString.
 */
package com.quavinor.digicode.install.data;

import java.util.ArrayList;

public class Relay {
    private ArrayList<RelayCode> mCodes;

    public Relay(ArrayList<RelayCode> mCodes) {
        this.mCodes = mCodes;
    }

    public ArrayList<RelayCode> getmCodes() {
        return mCodes;
    }

    public void setmCodes(ArrayList<RelayCode> mCodes) {
        this.mCodes = mCodes;
    }

    @Override
    public String toString() {
        return "Relay{" +
                "mCodes=" + mCodes +
                '}';
    }
}
