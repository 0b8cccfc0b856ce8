/*
 * Lists the users stored for one box and lets them be opened, added or deleted. On resume the
 * inherited LoadNbTermsTask runs first, and the setNbTerms override then starts LoadTask, which
 * reads the users from the file set for workMode. In connected mode LoadTask also asks the box for
 * relay 1's codes. updateRelayCodes gathers the three relays in turn, flags with setNeedsAttention
 * each user whose code is not on the box, and only then draws the list. Intents to the user
 * screens carry the box extras through userIntent, and userKey builds the reference those screens
 * load a user by.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.comm.BleConnector;
import com.quavinor.digicode.install.data.FileConnector;
import com.quavinor.digicode.install.data.RelayCode;
import com.quavinor.digicode.install.data.User;
import com.quavinor.digicode.install.data.UserListAdapter;

import java.util.ArrayList;

/**
 * Lists the users of a box; a row opens BoxUserDisplayActivity, the add menu BoxUserEditActivity,
 * and a long press offers deletion. On a connected box the codes are read from the box, and a user
 * whose code is no longer there is marked.
 */
public class BoxUsersActivity extends BoxCommon {

    private final String LOG_TAG = "BoxUsersActivity";
    private ListView lv;
    /**
     * Set by LoadTask on a background thread and read by the row click listener, updateRelayCodes
     * and updateScreen. It is null until the first load.
     */
    private ArrayList<User> users;
    /**
     * The first adapter is empty; updateScreen replaces it with one built from users.
     */
    private UserListAdapter mUserListAdapter;
    /**
     * Per-relay codes from the box, with index 0 for relay 1. updateRelayCodes appends to it, and
     * it is reset before each connected load.
     */
    private ArrayList<ArrayList<RelayCode>> boxRelayCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relay_list);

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

        mUserListAdapter = new UserListAdapter(this);

        lv = (ListView) findViewById(R.id.lvRelayList);
        if (lv != null) {
            lv.setAdapter(mUserListAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = userIntent(BoxUserDisplayActivity.class);
                    // The user is passed by userKey, the same reference BoxUserDisplayActivity
                    // loads the user with.
                    intent.putExtra("userReference", userKey(users.get(position)));
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
                }
            });
            // A long press on a row opens the delete menu built in onCreateContextMenu.
            registerForContextMenu(lv);
        }

        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);

        setBreadCrumbs(deviceReference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The users are loaded once the number of terms is known, from setNbTerms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new BoxCommon.LoadNbTermsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new BoxCommon.LoadNbTermsTask().execute();
        }
    }

    @Override
    public void setNbTerms(final String data) {
        // The base handling runs first. LoadTask is then started through runOnUiThread because an
        // AsyncTask must be executed from the UI thread.
        super.setNbTerms(data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new LoadTask().execute();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuAdd) {
            Log.d(LOG_TAG, "ADD BUTTON");
            // A new user screen gets the box extras but no userReference.
            startActivity(userIntent(BoxUserEditActivity.class));
            overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, which indexes the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.mnuDelete) {
            User user = (User) mUserListAdapter.getItem(info.position);
            FileConnector fc = new FileConnector(this);
            boolean deleted = false;
            // Each mode deletes from its own file set. In connected mode only the local file is
            // deleted here, and no request goes to the box.
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                deleted = fc.deleteVirtualBoxUser(deviceReference, user);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                deleted = fc.deleteDisconnectedBoxUser(deviceReference, user);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                deleted = fc.deleteConnectedlBoxUser(deviceReference, user);
            }
            // The row goes only when the user's file is gone, so the list keeps matching the disk.
            if (deleted) {
                mUserListAdapter.removeItem(info.position);
                mUserListAdapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Receives the codes held on the box for one relay; relays are read one after the other, and
     * the list is shown once the third has arrived.
     */
    public void updateRelayCodes(int relay, ArrayList<RelayCode> relayCodes) {
        // Lists are appended, so index i matches relay i + 1 only when replies come for relays 1,
        // 2 and 3 in order.
        boxRelayCodes.add(relayCodes);
        if (relay < 3) {
            getCommonBleConnector().launchRelayCodesList(relay + 1, "");
            return;
        }
        // A user is flagged when any of the three relay codes is missing from the box's list for
        // that same relay.
        for (User user : users) {
            user.setNeedsAttention(!isOnBox(user.getRelai1(), boxRelayCodes.get(0))
                    || !isOnBox(user.getRelai2(), boxRelayCodes.get(1))
                    || !isOnBox(user.getRelai3(), boxRelayCodes.get(2)));
        }
        updateScreen();
    }

    private static boolean isOnBox(RelayCode userCode, ArrayList<RelayCode> boxCodes) {
        // RelayCode.equals compares the codes alone.
        return userCode == null || userCode.getCode() == null || userCode.getCode().length() == 0
                || boxCodes.contains(userCode);
    }

    @Override
    public void updateScreen() {
        super.updateScreen();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (users != null) {
                    // A new adapter is built from users on each call, and the term count is set on
                    // it before it is attached to the list.
                    mUserListAdapter = new UserListAdapter(BoxUsersActivity.this, users);
                    mUserListAdapter.setNbTerms(nbTerms);
                    if (lv != null)
                        lv.setAdapter(mUserListAdapter);
                    mUserListAdapter.notifyDataSetChanged();
                }
                if (pbLoader != null)
                    pbLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Common extras for the user screens: box reference, address, work mode and term count.
     */
    private Intent userIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("reference", deviceReference);
        intent.putExtra("address", deviceAddress);
        intent.putExtra("workMode", workMode);
        intent.putExtra("nbTerms", nbTerms);
        return intent;
    }

    /**
     * The key the user's files are stored under.
     */
    static String userKey(User user) {
        // Spaces become underscores, and the two names are joined by one more underscore. For
        // example, first name "A B" and last name "C" give "A_B_C".
        return user.getFirstname().replaceAll(" ", "_") + "_" + user.getLastname().replaceAll(" ", "_");
    }

    /**
     * Loads the users for the mode. In connected mode it also starts the first relay code request.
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
            FileConnector fc = new FileConnector(BoxUsersActivity.this);
            if (workMode == Constants.CDVIInstallMode.CDVIInstallModeVirtual) {
                users = fc.getVirtualBoxUsers(deviceReference);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeOffline) {
                users = fc.getDisconnectedBoxUsers(deviceReference);
            } else if (workMode == Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                users = fc.getConnectedBoxUsers(deviceReference);
                BleConnector bleConnector = getCommonBleConnector();
                device = bleConnector.getConnectedDevice(deviceAddress);
                if (device != null) {
                    // The list is shown from updateRelayCodes once the box has sent its codes.
                    boxRelayCodes = new ArrayList<>();
                    // The term count is sent with a leading zero, as on the user screen.
                    bleConnector.setNbTerms("0" + nbTerms);
                    bleConnector.launchRelayCodesList(1, "");
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Connected mode draws from updateRelayCodes instead, once all three relays are in.
            if (workMode != Constants.CDVIInstallMode.CDVIInstallModeConnected) {
                updateScreen();
            }
        }
    }
}
