/*
 * Holds a relay or backlight timing in seconds, where 0 means bistable, and toBleString renders
 * that timing as hex text.
 */
package com.quavinor.digicode.install.data;

public class Tempo {

    private int mTimingInSec;

    public Tempo(int mTimingInSec) {
        this.mTimingInSec = mTimingInSec;
    }

    public Tempo(String mTimingInSec) {
        // Text that is not a whole number makes this throw NumberFormatException.
        this.mTimingInSec = Integer.parseInt(mTimingInSec);
    }

    public Tempo() {
        // Defaults to one second, so a new tempo is not bistable.
        this.mTimingInSec = 1;
    }

    public boolean isBistable() {
        return mTimingInSec == 0;
    }

    public void setBistable(boolean bistable) {
        // false keeps the configured time; a tempo that is already bistable stays so.
        if (bistable)
            mTimingInSec = 0;
    }

    public int getmTimingInSec() {
        return mTimingInSec;
    }

    public void setmTimingInSec(int mTimingInSec) {
        this.mTimingInSec = mTimingInSec;
    }

    @Override
    public String toString() {
        return "Tempo{" +
                "mTimingInSec=" + mTimingInSec +
                '}';
    }

    public String toBleString() {
        // Gives at least two uppercase hex digits: 5 gives "05" and 30 gives "1E", while values
        // over 255 give more, e.g. 300 gives "12C".
        return String.format("%02X", mTimingInSec);
    }
}
