/*
 * Host stand-in: starts the app in Robolectric as the launcher does, with the stand-in box in range,
 * follows the screens the app opens, taps what the "taps" property names, and writes a PNG of the
 * screen it ends on. Run it with: mvn test -Dtest=AppHost [-Dtaps=ibConnection,lvConnectedScanList#0]
 * A tap is a view id name (a click), "id#N" (row N of a list), or "back".
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.quavinor.digicode.install.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInBox.Gatt.class, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private final Deque<Activity> screens = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new StandInBox("BOX-0001", "AA:BB:CC:DD:EE:01", -55).inRange();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        screens.push(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
        settle(2500);

        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.isEmpty()) continue;
            Activity screen = screens.peek();
            if (tap.equals("back")) {
                screen.onBackPressed();
            } else {
                String[] parts = tap.split("#");
                View view = screen.findViewById(screen.getResources().getIdentifier(parts[0], "id", screen.getPackageName()));
                if (view == null) throw new AssertionError("no view " + parts[0] + " on " + screen.getClass().getSimpleName());
                if (parts.length > 1) {
                    AdapterView<?> list = (AdapterView<?>) view;
                    int row = Integer.parseInt(parts[1]);
                    // The row index is also passed as the item id, unlike a real tap on a list,
                    // which passes the adapter's getItemId for that row.
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                } else {
                    view.performClick();
                }
            }
            settle(1500);
        }

        Activity screen = screens.peek();
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("shot", "target/screen.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + " written to " + out.getAbsolutePath());
    }

    /** Lets the app run for a while, opening the screens it starts and dropping those it finishes. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                screens.push(Robolectric.buildActivity(type, next).setup().get());
            }
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                screens.pop();
            }
            Thread.sleep(50);
        }
    }
}
