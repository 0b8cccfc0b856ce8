/*
 * UI tests of the main menu pager, the info screen and the tutorial, run without any box. Each
 * test builds its activity with Robolectric and checks the intents it starts, the pager position
 * over time, or the text and dot drawables shown per page.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    @Test
    public void mainMenuPagesOpenTheirScreens() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Tile i of the pager must start screens[i].
        Class<?>[] screens = {ConnectedListActivity.class, OffLineListActivity.class, VirtualListActivity.class, AppInfosActivity.class};
        for (int page = 0; page < screens.length; page++) {
            AppRun.tapTile(menu, R.id.vpMainMenu, page);
            assertEquals(screens[page].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mainMenuPagerAdvancesByItselfUntilTouched() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ViewPager pager = menu.findViewById(R.id.vpMainMenu);
        // 3.3 s of real time lets the pager move by itself; waitFor then expects page 1.
        Thread.sleep(3300);
        AppRun.waitFor(() -> pager.getCurrentItem() == 1);
        // A single ACTION_DOWN counts as the touch; after another 3.3 s the pager must still be on
        // page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(3300);
        AppRun.waitFor(() -> true);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * A down and then an up 50 ms later, so views that act on touch events rather than on
     * performClick get a full tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppRun.waitFor(() -> true);
    }

    @Test
    public void appInfoLinksActOncePerTap() {
        AppInfosActivity infos = Robolectric.buildActivity(AppInfosActivity.class).setup().get();
        // views[i] must start actions[i]; the two telephone views also carry tel: plus the
        // infos_tel number.
        int[] views = {R.id.tvTelephone, R.id.ibTelephone, R.id.tvEmail, R.id.ibEmail, R.id.tvWww1, R.id.tvWww2};
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_DIAL, Intent.ACTION_CHOOSER, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < views.length; i++) {
            tap(infos.findViewById(views[i]));
            Intent started = shadowOf(infos).getNextStartedActivity();
            assertEquals(actions[i], started.getAction());
            if (i < 2) assertEquals("tel:" + infos.getString(R.string.infos_tel), started.getDataString());
            // Any second intent from one tap fails with "started twice".
            assertNull("started twice", shadowOf(infos).getNextStartedActivity());
        }
        assertEquals(true, AppRun.text(infos, R.id.tvAppVersion).startsWith("v 1.0b1"));

        infos.findViewById(R.id.btQuickStart).performClick();
        // The quick-start button opens the tutorial.
        AppRun.follow(infos, TutoActivity.class);
    }

    @Test
    public void tutorialShowsFourPagesAndTheDotsFollow() {
        TutoActivity tuto = Robolectric.buildActivity(TutoActivity.class).setup().get();
        ViewPager pager = tuto.findViewById(R.id.vpTuto);
        int[] dots = {R.id.ivPage1, R.id.ivPage2, R.id.ivPage3, R.id.ivPage4};
        int[] texts = {R.string.help_text_1, R.string.help_text_2, R.string.help_text_3, R.string.help_text_4};
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            // Pages are switched without animation; page i's fragment must show help text i, and
            // only dot i is drawn as page_dot_on.
            pager.setCurrentItem(page, false);
            AppRun.waitFor(() -> true);
            View shown = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
            assertEquals(tuto.getString(texts[page]), ((TextView) shown.findViewById(R.id.tvTutoContent)).getText().toString());
            for (int dot = 0; dot < 4; dot++) {
                int expected = dot == page ? R.drawable.page_dot_on : R.drawable.page_dot_off;
                assertEquals(expected, shadowOf(((ImageView) tuto.findViewById(dots[dot])).getDrawable()).getCreatedFromResId());
            }
        }
    }
}
