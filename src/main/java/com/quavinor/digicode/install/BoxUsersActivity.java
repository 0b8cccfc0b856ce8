package com.quavinor.digicode.install;

import com.quavinor.digicode.install.data.RelayCode;

import java.util.ArrayList;

public class BoxUsersActivity extends BoxCommon {
    public void updateRelayCodes(int relay, ArrayList<RelayCode> relayCodes) {
    }
}
