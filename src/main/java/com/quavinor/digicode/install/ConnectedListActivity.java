package com.quavinor.digicode.install;

public class ConnectedListActivity extends CommonListActivity {
}
