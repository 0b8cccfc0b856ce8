package com.quavinor.digicode.install;

import com.quavinor.digicode.install.data.RelayCode;

import java.util.ArrayList;

public class BoxUserDisplayActivity extends BoxCommon {
    public void updateRelayCodes(int relay, ArrayList<RelayCode> relayCodes) {
    }

    public void setRelay1IsOn(boolean on) {
    }

    public void setRelay2IsOn(boolean on) {
    }

    public void setRelay3IsOn(boolean on) {
    }
}
