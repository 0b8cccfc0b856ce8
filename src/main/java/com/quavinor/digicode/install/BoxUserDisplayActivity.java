/*
 * Loads one user of a box, picked by the userReference extra, and shows the user's name and the
 * code given on each of three relays. LoadTask reads the user from the file set that matches
 * workMode. In connected mode it also asks the box for its code list for relay 1, and
 * updateRelayCodes chains the requests for relays 2 and 3 before the screen is drawn. The lists
 * gathered in boxRelayCodes let boxCode check that a tapped code exists on the box before
 * launchUserCode is sent. The setRelay…IsOn methods write each relay's state as the box reports
 * it.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;
import com.quavinor.digicode.install.data.User;

import java.util.ArrayList;

/**
 * Shows one user with the code given on each relay and, on a connected box, each relay's state;
 * a tap on a code that the box holds sends it to the box, which opens that relay.
 */
public class BoxUserDisplayActivity extends BoxCommon {

    private final String LOG_TAG = "BoxUserDisplayActivity";
    /**
     * Index i of both arrays stands for relay i + 1. The loops in onCreate and updateScreen depend
     * on both arrays having three entries, one per relay.
     */
    private static final int[] CODE_VIEWS = {R.id.tvRelay1Code, R.id.tvRelay2Code, R.id.tvRelay3Code};
    private static final int[] STATE_VIEWS = {R.id.tvRelay1State, R.id.tvRelay2State, R.id.tvRelay3State};

    private String userReference;
    private User user;
    /**
     * One list per relay in arrival order, with index 0 for relay 1. It is reset before each
     * connected load so the three new lists land at indices 0 to 2.
     */
    private ArrayList<ArrayList<RelayCode>> boxRelayCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_user_display);

        // Without the extra, userReference is null. nbTerms keeps its inherited value when no
        // count is passed.
        userReference = getIntent().getStringExtra("userReference");
        nbTerms = getIntent().getIntExtra("nbTerms", nbTerms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.right_slide_out);
            }
        });

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        for (int i = 0; i < CODE_VIEWS.length; i++) {
            // A final copy per iteration, so each listener keeps its own relay number, 1 to 3.
            final int relay = i + 1;
            findViewById(CODE_VIEWS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelayCode code = boxCode(relay);
                    // A tap does nothing in the file modes or when boxCode finds no match, which
                    // includes the time before that relay's list has arrived.
                    if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected && code != null) {
                        getCommonBleConnector().launchUserCode(relay, code);
                    }
                }
            });
            // The state views are shown only in connected mode, where the box reports relay
            // states.
            findViewById(STATE_VIEWS[i]).setVisibility(
                    workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected ? View.VISIBLE : View.GONE);
        }

        Button btEdit = (Button) findViewById(R.id.btEditUser);
        btEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen gets the same box extras plus the user reference, so it loads
                // the same user.
                Intent intent = new Intent(BoxUserDisplayActivity.this, BoxUserEditActivity.class);
                intent.putExtra("reference", deviceReference);
                intent.putExtra("address", deviceAddress);
                intent.putExtra("workMode", workMode);
                intent.putExtra("nbTerms", nbTerms);
                intent.putExtra("userReference", userReference);
                startActivity(intent);
                overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
            }
        });

        setBreadCrumbs(deviceReference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, which includes coming back from the edit screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadTask().execute();
        }
    }

    /**
     * The user's code on a relay as the box holds it, or null when the box does not have it.
     */
    private RelayCode boxCode(int relay) {
        // The relay number picks the user's code: 1 and 2 map directly, and any other value falls
        // to relay 3.
        RelayCode userCode = relay == 1 ? user.getRelai1() : relay == 2 ? user.getRelai2() : user.getRelai3();
        // Also returns null until the list for that relay has arrived. For example, with only
        // relays 1 and 2 received the size is 2, so relay 3 gets null.
        if (userCode == null || userCode.getCode() == null || boxRelayCodes.size() < relay)
            return null;
        // RelayCode.equals compares the codes alone.
        int row = boxRelayCodes.get(relay - 1).indexOf(userCode);
        // The element from the box's list is returned rather than userCode, so launchUserCode
        // receives the box's own object.
        return row < 0 ? null : boxRelayCodes.get(relay - 1).get(row);
    }

    public void updateRelayCodes(int relay, ArrayList<RelayCode> relayCodes) {
        // Lists are appended in arrival order, so boxCode's index relay - 1 matches only when
        // replies come for relays 1, 2 and 3 in turn. Each reply asks for the next relay with an
        // empty second argument, and after relay 3 the screen is drawn.
        boxRelayCodes.add(relayCodes);
        if (relay < 3) {
            getCommonBleConnector().launchRelayCodesList(relay + 1, "");
        } else {
            updateScreen();
        }
    }

    public void setRelay1IsOn(boolean on) {
        // Relays are numbered from 1 but the view arrays from 0.
        showRelayState(0, on);
    }

    public void setRelay2IsOn(boolean on) {
        showRelayState(1, on);
    }

    public void setRelay3IsOn(boolean on) {
        showRelayState(2, on);
    }

    private void showRelayState(final int index, final boolean on) {
        // Posted with runOnUiThread so the caller may be on any thread when the text is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(STATE_VIEWS[index])).setText(on ? R.string.relay_on : R.string.relay_off);
            }
        });
    }

    @Override
    public void updateScreen() {
        super.updateScreen();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no user, only the loader is hidden and the views keep their layout text.
                if (user != null) {
                    ((TextView) findViewById(R.id.tvUserFullName)).setText(user.getFullName());
                    RelayCode[] codes = {user.getRelai1(), user.getRelai2(), user.getRelai3()};
                    int[] captions = {R.string.relay_1, R.string.relay_2, R.string.relay_3};
                    for (int i = 0; i < codes.length; i++) {
                        // A missing relay or code leaves the text ending after the invite, i.e.
                        // caption, " - ", invite and then an empty code.
                        String code = codes[i] == null || codes[i].getCode() == null ? "" : codes[i].getCode();
                        ((TextView) findViewById(CODE_VIEWS[i])).setText(getString(captions[i]) + " - " + getString(R.string.code_invite) + " " + code);
                    }
                }
                if (pbLoader != null)
                    pbLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads the user for the current mode. In connected mode it also starts the relay code
     * requests.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            if (pbLoader != null)
                pbLoader.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileConnector fc = new FileConnector(BoxUserDisplayActivity.this);
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                user = fc.getVirtualBoxUser(deviceReference, userReference);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                user = fc.getDisconnectedBoxUser(deviceReference, userReference);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                // In connected mode the user still comes from the local files; only the codes and
                // relay states come from the box.
                user = fc.getConnectedBoxUser(deviceReference, userReference);
                BleConnector bleConnector = getCommonBleConnector();
                device = bleConnector.getConnectedDevice(deviceAddress);
                // Requests go out only when both a connected device and a stored user were found.
                if (device != null && user != null) {
                    // The screen is filled from updateRelayCodes once the box has sent its codes.
                    boxRelayCodes = new ArrayList<>();
                    // nbTerms is an int joined after "0", e.g. 4 is sent as "04".
                    bleConnector.setNbTerms("0" + nbTerms);
                    bleConnector.launchRelayCodesList(1, "");
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // In connected mode with a user, drawing waits for updateRelayCodes. With no user
            // nothing was requested, so the screen is drawn here.
            if (workMode != Constants.CDVIInstallMode.CDVIInstallModeConnected || user == null) {
                updateScreen();
            }
        }
    }
}
