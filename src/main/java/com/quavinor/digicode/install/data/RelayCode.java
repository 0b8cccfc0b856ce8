/*
 * One access code for a relay, with its rank, name and optional label. Two codes are equal when
 * their code strings match, whatever their rank, name or label, and hashCode is built from the
 * same string.
 */
package com.quavinor.digicode.install.data;

public class RelayCode {
    private int mRank;
    private String mName;
    private String mLabel;
    private String mCode;

    public RelayCode(int mRank, String mName, String mCode) {
        this.mRank = mRank;
        this.mName = mName;
        this.mCode = mCode;
    }

    public RelayCode(int mRank, String mName, String mCode, String mLabel) {
        this.mRank = mRank;
        this.mName = mName;
        this.mCode = mCode;
        this.mLabel = mLabel;
    }

    @Override
    public String toString() {
        // With a label, the text is the code followed by the label in brackets, e.g. "1234
        // (Gate)"; otherwise it is just the code.
        if(mLabel != null && mLabel.length() > 0){
            return mCode + " (" + mLabel + ")";
        }else return mCode;
    }

    @Override
    public boolean equals(Object o) {
        // Only the code strings are compared; if the other RelayCode's code is null, this line
        // throws NullPointerException.
        if (o.getClass().equals(RelayCode.class)) {
            return ((RelayCode) o).getCode().equals(mCode);
        } else
            return super.equals(o);
    }

    @Override
    public int hashCode() {
        return mCode == null ? 0 : mCode.hashCode();
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int mRank) {
        this.mRank = mRank;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getCode() {
        return mCode;
    }

    public String getCorrectedCode() {
        // A 4-character code gets a leading zero, so "1234" becomes "01234"; a code of any other
        // length is returned unchanged.
        if (mCode.length() == 4) return "0" + mCode;
        else return mCode;
    }

    public void setCode(String mCode) {
        this.mCode = mCode;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }
}
