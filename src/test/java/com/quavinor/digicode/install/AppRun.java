package com.quavinor.digicode.install;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinor.digicode.install.data.FileConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInBox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: starts it, follows its intents, waits for its threads. */
final class AppRun {

    /**
     * Maps screens opened by setUp to their controllers, so leave can drive their lifecycle. It is
     * static, so entries outlive a test unless the screen is left.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private AppRun() {
    }

    /** Starts the app from its launcher screen, which lays out its folders and opens the main menu. */
    static void start() {
        // Each test is a fresh app; FileProvider's static cache would keep an earlier test's folders.
        try {
            // This is the private static field name in FileProvider. If the library renames it,
            // getDeclaredField throws and every test fails here.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.CDVI_DIR);
        // Both the folder and the finishing splash are awaited, so the main menu is followed only
        // once the folders exist.
        waitFor(() -> base.exists() && splash.isFinishing());
        follow(splash, MainMenuActivity.class);
    }

    /** Starts the app with location allowed and the stand-in box in range. */
    static StandInBox startWithBox() {
        // Location is granted before start, so the app sees it allowed from its first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        return new StandInBox("BOX-0001", "AA:BB:CC:DD:EE:01", -55).inRange();
    }

    /** Idles the main looper until the condition holds, for up to five seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each pass also advances the looper by 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked before the deadline, so a condition met on the last pass
            // still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives the app's background threads time between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates a virtual box through the virtual list's add menu, as a user does, and returns its reference. */
    static String virtualBox(String name) {
        VirtualListActivity list = Robolectric.buildActivity(VirtualListActivity.class).setup().get();
        // The add menu is used only once the new-virtual-box folder exists.
        waitFor(() -> new File(FileConnector.getNewVirtualBoxDir(list)).exists());
        shadowOf(list).clickMenuItem(R.id.mnuAdd);
        BoxInfosEditActivity edit = follow(list, BoxInfosEditActivity.class);
        // The reference is read from the edit screen, where the app fills it; only the name is
        // typed.
        String reference = text(edit, R.id.edReference);
        type(edit, R.id.edBoxName, name);
        shadowOf(edit).clickMenuItem(R.id.mnuOk);
        waitFor(edit::isFinishing);
        return reference;
    }

    /** Finds the stand-in box from the scan list and opens it, logged in. */
    static BoxMenuActivity connectedMenu() {
        ConnectedListActivity list = Robolectric.buildActivity(ConnectedListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lvConnectedScanList);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        shadowOf(lv).performItemClick(0);
        return follow(list, BoxMenuActivity.class);
    }

    static void loggedIn(BoxMenuActivity menu) {
        // Both authentication and the "connected" status text are awaited before the menu counts
        // as logged in.
        waitFor(() -> menu.getCommonBleConnector() != null && menu.getCommonBleConnector().isAuthenticated());
        waitFor(() -> text(menu, R.id.tvStatus).equals(menu.getString(R.string.connected)));
    }

    /** Opens a box screen with the extras the box menu's tiles give it. */
    static <T extends Activity> T open(Class<T> type, Constants.CDVIInstallMode mode, String reference, String address, int relay) {
        // All four extras are always sent. Screens without a relay get 0, and offline or virtual
        // ones get a null address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("reference", reference).putExtra("address", address).putExtra("workMode", mode).putExtra("relay", relay);
        return setUp(Robolectric.buildActivity(type, intent));
    }

    /** Taps the tile of a pager page, as a user does after swiping to it. */
    static void tapTile(Activity activity, int pagerId, int page) {
        ViewPager pager = activity.findViewById(pagerId);
        // Jump without animation, then idle so the page's fragment view exists before its icon is
        // looked up.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tile = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        View icon = tile.getView().findViewById(R.id.ibBoxMenuIcon);
        // Box menu tiles and main menu tiles use different icon ids.
        if (icon == null) icon = tile.getView().findViewById(R.id.ibMainMenuIcon);
        icon.performClick();
    }

    /** Picks an item of the context menu of a list row. */
    static boolean contextItem(Activity activity, int itemId, final ListView list, final int row) {
        return activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The row serves as both position and id.
                return new AdapterView.AdapterContextMenuInfo(list, row, row);
            }
        });
    }

    /** The message of the dialog shown last, which is then closed as the user does. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so that a later call without a new dialog fails on "no dialog" instead of
        // reading this one again.
        dialog.dismiss();
        return message;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the screen that the activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // peek waits without consuming, while get consumes, so each started screen is followed
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return setUp(Robolectric.buildActivity(expected, intent));
    }

    /** Creates, starts and resumes a screen. */
    private static <T extends Activity> T setUp(ActivityController<T> controller) {
        controller.setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Leaves a screen that follow opened: it is paused, stopped and destroyed. */
    static void leave(Activity screen) {
        // Only screens opened through setUp are mapped. Any other screen makes remove return null,
        // and this throws NullPointerException.
        CONTROLLERS.remove(screen).pause().stop().destroy();
    }
}
