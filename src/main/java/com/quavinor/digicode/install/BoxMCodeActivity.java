package com.quavinor.digicode.install;

public class BoxMCodeActivity extends BoxCommon {
    public void setMastercode(String mastercode) {
    }

    public void saveAndClose(String mastercode) {
    }
}
