// The start: runs the app in its host here, Robolectric, as its user starts it. It starts the
// stand-in server, launches the manifest's launcher activity and the activity that it starts,
// lets the towns load and prints what the first screen shows. It does the host's part only.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.rendario.naki.R;
import com.rendario.naki.activity.MapsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        MapsActivity activity = launch();
        GoogleMap map = map(activity);
        Menu menu = menu(activity);
        until(() -> menu.size() > 0);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Menu:");
        for (int i = 0; i < menu.size(); i++) System.out.println("  " + menu.getItem(i).getTitle());
        System.out.println("Markers:");
        for (Marker marker : map.getMarkers()) {
            System.out.println("  " + marker.getTitle() + " at " + marker.getPosition().latitude + ", "
                    + marker.getPosition().longitude);
        }
        CameraPosition camera = map.getCameraPosition();
        System.out.println("Camera: " + camera.target.latitude + ", " + camera.target.longitude + " zoom " + camera.zoom);
    }

    /**
     * Starts the manifest's launcher activity, then the activity that the launcher starts, which is
     * returned.
     */
    public static MapsActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity first = Robolectric.buildActivity(activityClass(launcher), launcher).create().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        return (MapsActivity) Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** The map that the activity's map fragment hands out. */
    public static GoogleMap map(MapsActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        until(() -> map[0] != null);
        return map[0];
    }

    /** The options menu as the action bar shows it. */
    public static Menu menu(MapsActivity activity) {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Lets the main thread run, as time passes, until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
