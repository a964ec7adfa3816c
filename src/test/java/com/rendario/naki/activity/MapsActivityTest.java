/*
 * Drives the app end to end under Robolectric. Each test starts StubServer and launches the
 * launcher activity through AppStart, as a user would, then reads the resulting MapsActivity
 * through its action bar title, options menu, info tabs and the recorded map. The app works in
 * levels: towns, then a town's routes, then a route's points. Each level loads from the server, so
 * the helpers use until to run the main looper until the title or menu shows the awaited level.
 * Menu entries and map markers are expected to list the same places in the same order, and several
 * tests compare the two directly.
 */
package com.rendario.naki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.AppStart.until;

import android.Manifest;
import android.graphics.Color;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;
import com.rendario.naki.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.AppStart;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * The nine towns in the order the menu and the markers are expected to list them; tests that
     * call performIdentifierAction with indexOf also use a town's position here as its menu item
     * id.
     */
    private static final List<String> TOWNS = Arrays.asList("Dvůr Králové nad Labem", "Nový Bydžov", "Trutnov",
            "Polička", "Chrudim", "Vysoké Mýto", "Jaroměř", "Mělník", "Hradec Králové");

    /**
     * Set by open or openWithoutLocation and read by every helper, so each test calls one of those
     * first.
     */
    private MapsActivity activity;
    private GoogleMap map;
    private Menu menu;

    /** Starts the app as its launcher does, with location allowed, and waits for the towns. */
    private void open() throws Exception {
        // Granted before launch, because the permission is expected to be checked when the
        // activity starts; missingLocationPermissionIsToastedAndAskedFor skips this to reach the
        // other branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openWithoutLocation();
    }

    private void openWithoutLocation() throws Exception {
        // The server must be up before launch, since the towns are requested as the activity
        // starts; the menu stays empty until their reply has been shown, which the last line waits
        // for.
        StubServer.start();
        activity = AppStart.launch();
        map = AppStart.map(activity);
        menu = AppStart.menu(activity);
        until(() -> menu.size() > 0);
    }

    /** Picks the menu entry with this title and waits until its level is shown. */
    private void pick(String title) {
        // The entry is found by its title and activated through its own item id; a missing title
        // fails here with the whole current menu in the message.
        int index = menuTitles().indexOf(title);
        assertTrue(title + " in " + menuTitles(), index >= 0);
        menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
        // Loading is asynchronous, so the level counts as shown only once the action bar carries
        // the picked title; contentEquals is used because the title is a CharSequence.
        until(() -> title.contentEquals(activity.getSupportActionBar().getTitle()));
    }

    private List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private List<String> tabTitles() {
        TabLayout tabs = activity.findViewById(R.id.info_layout_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    private void selectTab(String title) {
        TabLayout tabs = activity.findViewById(R.id.info_layout_tab);
        // A title that is not among the tabs gives index -1, so the call fails instead of
        // selecting some other tab.
        tabs.getTabAt(tabTitles().indexOf(title)).select();
    }

    private String infoText() {
        return ((TextView) activity.findViewById(R.id.info_text)).getText().toString();
    }

    private List<Integer> markerIcons() {
        List<Integer> icons = new ArrayList<>();
        // The icon's resource id can be read only because the map stub keeps the drawable that
        // each BitmapDescriptor was made from.
        for (Marker marker : map.getMarkers()) icons.add(marker.getIcon().resourceId);
        return icons;
    }

    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private void assertCamera(double latitude, double longitude, float zoom) {
        // Positions must match to 1e-6 degrees, about 0.1 m of latitude, while the zoom must match
        // exactly.
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void openingShowsAllTownsCentredAtZoom8() throws Exception {
        open();
        assertEquals("Royal dowry cities", activity.getSupportActionBar().getTitle());
        assertEquals(TOWNS, menuTitles());
        assertEquals(TOWNS, markerTitles());
        // All nine town markers share one icon. The towns span 49.7146 to 50.561 in latitude and
        // 14.4741 to 16.2654 in longitude, so the camera is expected at 50.1378, 15.36975.
        assertEquals(9, markerIcons().stream().filter(icon -> icon == R.drawable.icon_mini4).count());
        // The centre of the bounding box, not the mean of the towns.
        assertCamera((49.7146 + 50.561) / 2, (14.4741 + 16.2654) / 2, 8);
    }

    @Test
    public void pickingATownShowsItsRoutesIconAndPanel() throws Exception {
        open();
        // The town's position in TOWNS serves as its menu item id here; Hradec Králové, the ninth
        // town, is id 8.
        menu.performIdentifierAction(TOWNS.indexOf("Hradec Králové"), 0);
        // A second town tapped before the routes came is not taken for a route.
        assertFalse(menu.performIdentifierAction(TOWNS.indexOf("Polička"), 0));
        // Once the routes have arrived, the title, menu, markers, logo, info panel and camera are
        // all expected to belong to the first town.
        until(() -> "Hradec Králové".contentEquals(activity.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Regular route", "Limited route"), menuTitles());
        assertEquals(menuTitles(), markerTitles());
        assertEquals(Arrays.asList(R.drawable.icon_steps_mini, R.drawable.icon_steps_mini), markerIcons());
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertEquals(R.drawable.town_9, shadowOf(bar.getLogo()).getCreatedFromResId());
        // The second child of layout_main is the town's info panel;
        // backGoesUpOneLevelFromWhatWasLoaded expects the count to drop back to 1 at the towns
        // level.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.layout_main)).getChildCount());
        assertEquals(Arrays.asList("Desc", "History", "Timeline", "Photos", "Sources"), tabTitles());
        assertEquals("Hradec Králové, a royal dowry town.", infoText().trim());
        // The town level zooms to 15, the route and point levels to 16, and the towns overview to
        // 8.
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void townTabsShowTextsTimelineAndKeptPhotos() throws Exception {
        open();
        pick("Hradec Králové");
        selectTab("History");
        // infoText is passed as the failure message, so a failure shows the whole text.
        assertTrue(infoText(), infoText().contains("13th century"));
        selectTab("Timeline");
        // Each timeline entry is expected as its year, a newline, then its description.
        assertTrue(infoText(), infoText().contains("1225\nFirst record of the town."));
        assertTrue(infoText(), infoText().contains("1307\nDowry town of the Czech queens."));
        selectTab("Sources");
        assertEquals("Hradec Králové town archive.", infoText().trim());

        selectTab("Photos");
        // The toast is expected on the first visit to Photos; the revisit below checks that it is
        // not shown again.
        assertEquals("Loading of photos can take some time", ShadowToast.getTextOfLatestToast());
        LinearLayout panel = activity.findViewById(R.id.info_layout_sub);
        // Children 1 and 3 are the two images, and each is followed by its caption at 2 and 4.
        assertEquals(5, panel.getChildCount());
        assertEquals("Great Square", ((TextView) panel.getChildAt(2)).getText().toString());
        assertEquals("White Tower", ((TextView) panel.getChildAt(4)).getText().toString());
        ImageView tall = (ImageView) panel.getChildAt(3);
        // The images load in the background, so the test waits until both have a drawable.
        until(() -> tall.getDrawable() != null && ((ImageView) panel.getChildAt(1)).getDrawable() != null);
        // 120 x 160 scaled to the panel's width.
        assertTrue(panel.getWidth() > 0);
        // The height is the panel width times the image's height over its width, in integer
        // arithmetic with the multiplication first: a 481 px panel gives 481 * 160 / 120 = 641.
        assertEquals(panel.getWidth() * 160 / 120, tall.getLayoutParams().height);

        // Leaving and re-entering Photos must neither repeat the toast nor lose the images, so the
        // bitmaps downloaded the first time are expected to be reused.
        int toasts = ShadowToast.shownToastCount();
        selectTab("Desc");
        selectTab("Photos");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNotNull(((ImageView) panel.getChildAt(1)).getDrawable());
        assertNotNull(((ImageView) panel.getChildAt(3)).getDrawable());
    }

    @Test
    public void pickingARouteDrawsItsTrackAndPoints() throws Exception {
        open();
        pick("Hradec Králové");
        pick("Regular route");
        // A route draws exactly one polyline, its GPX track, in red; its first of 5 points is
        // checked to 1e-9.
        assertEquals(1, map.getPolylines().size());
        PolylineOptions line = map.getPolylines().get(0);
        assertEquals(Color.RED, line.getColor());
        assertEquals(5, line.getPoints().size());
        assertEquals(50.2092, line.getPoints().get(0).latitude, 1e-9);
        assertEquals(15.8304, line.getPoints().get(0).longitude, 1e-9);
        assertEquals(Arrays.asList("White Tower", "Cathedral of the Holy Spirit"), menuTitles());
        assertEquals(menuTitles(), markerTitles());
        assertEquals(Arrays.asList(R.drawable.icon_building_mini, R.drawable.icon_building_mini), markerIcons());
        assertEquals(Arrays.asList("Desc"), tabTitles());
        assertEquals("A walk through the town centre.", infoText().trim());
        // open granted location, so the location layer is expected to be on at the route level.
        assertTrue(map.isMyLocationEnabled());
        assertEquals(16, map.getCameraPosition().zoom, 0);

        // A route with no track of its own is shown without a line.
        activity.onBackPressed();
        // The two backs go from the route to the town, then to the towns list, where Mělník is in
        // the menu again.
        activity.onBackPressed();
        pick("Mělník");
        pick("New route");
        assertEquals("No data for trace", ShadowToast.getTextOfLatestToast());
        // The line is still added, only with no points, so polylines has an entry to read.
        assertTrue(map.getPolylines().get(0).getPoints().isEmpty());
        assertEquals(Arrays.asList("Chateau"), menuTitles());
    }

    @Test
    public void pickingAPointSelectsAndCentresIt() throws Exception {
        open();
        pick("Hradec Králové");
        pick("Regular route");
        pick("Cathedral of the Holy Spirit");
        // Only the picked point's icon switches to the selected variant; picking White Tower next
        // swaps the two icons.
        assertEquals(Arrays.asList(R.drawable.icon_building_mini, R.drawable.icon_building_mini_selected), markerIcons());
        assertCamera(50.2109, 15.8325, 16);
        assertEquals(Arrays.asList("Desc"), tabTitles());
        assertEquals("A landmark on the route.", infoText().trim());
        pick("White Tower");
        assertEquals(Arrays.asList(R.drawable.icon_building_mini_selected, R.drawable.icon_building_mini), markerIcons());
        // White Tower is expected to have photos, so it gets a Photos tab that the Cathedral
        // lacked.
        assertEquals(Arrays.asList("Desc", "Photos"), tabTitles());

        // A point with no position of its own is centred on its town.
        for (int i = 0; i < 3; i++) activity.onBackPressed();
        pick("Mělník");
        pick("New route");
        pick("Chateau");
        // 50.3504, 14.4741 is Mělník's own position, which is also the west edge of the towns' box
        // in the first test.
        assertCamera(50.3504, 14.4741, 16);
    }

    @Test
    public void longPressOpensTheNearestPlace() throws Exception {
        open();
        // 7.1 km east of Jaroměř and 8.4 km from Dvůr Králové, which is nearer in plain degrees.
        map.longPress(new LatLng(50.3562, 15.8214));
        // Landing on Jaroměř shows that the nearest place is found by ground distance, as distance
        // computes it, not by the smallest difference in degrees.
        until(() -> "Jaroměř".contentEquals(activity.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("Regular route", "Limited route"), menuTitles());
    }

    @Test
    public void tappingAMarkerSaysToPressLong() throws Exception {
        open();
        // tap returns whatever the app's marker listener returns. False is expected, which in
        // Google Maps leaves the default marker behaviour in place; the toast is the visible
        // effect.
        assertFalse(map.tap(map.getMarkers().get(0)));
        assertEquals("Press long for more details", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesUpOneLevelFromWhatWasLoaded() throws Exception {
        open();
        pick("Hradec Králové");
        pick("Regular route");
        activity.onBackPressed();
        // Redrawn at once, with no reply awaited.
        assertEquals("Hradec Králové", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Regular route", "Limited route"), markerTitles());
        // The route's track is expected to be removed on going back to the town level.
        assertTrue(map.getPolylines().isEmpty());
        activity.onBackPressed();
        assertEquals("Royal dowry cities", activity.getSupportActionBar().getTitle());
        assertEquals(TOWNS, menuTitles());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.layout_main)).getChildCount());
        // A back on the towns level is expected to keep the activity open and leave its markers as
        // they were.
        activity.onBackPressed();
        assertEquals(TOWNS, markerTitles());
        assertFalse(activity.isFinishing());

        // The routes of a town left before they came do not replace the towns.
        menu.performIdentifierAction(TOWNS.indexOf("Hradec Králové"), 0);
        activity.onBackPressed();
        // Runs the main looper for one second of wall time, long enough for a late routes reply to
        // be handled; the condition reads only the clock, so until cannot return early, and 1 s
        // stays within its 10 s limit.
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(TOWNS, menuTitles());
        assertEquals(TOWNS, markerTitles());
    }

    @Test
    @Config(qualifiers = "cs")
    public void czechDeviceGetsCzech() throws Exception {
        open();
        assertEquals("Královská věnná města", activity.getSupportActionBar().getTitle());
        pick("Hradec Králové");
        assertEquals(Arrays.asList("Popis", "Historie", "Osa", "Foto", "Zdroje"), tabTitles());
        assertEquals("Královské věnné město Hradec Králové.", infoText().trim());
        assertEquals(Arrays.asList("Běžná trasa", "Omezená trasa"), menuTitles());
        map.tap(map.getMarkers().get(0));
        assertEquals("Stiskněte dlouze pro načtení detailů", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerIsToasted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starting and then stopping leaves nothing listening at the server address, so the towns
        // request fails to connect.
        StubServer.start();
        StubServer.stop();
        try {
            activity = AppStart.launch();
            until(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restarted in finally, so a failed wait does not leave later tests without a server.
            StubServer.start();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Failed to connect"));

        // So is an error status.
        StubServer.stop();
        // RetrofitClient reads naki.server once into BASE_URL, so the failing server must bind
        // that same loopback port for the app's request to reach it.
        int port = URI.create(System.getProperty("naki.server")).getPort();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body, so the reply is a bare 500.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            activity = AppStart.launch();
            until(() -> "HTTP 500 Internal Server Error".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // stop(0) frees the port at once, so StubServer can bind it again.
            failing.stop(0);
            StubServer.start();
        }
    }

    @Test
    public void aRouteWithNothingToShowGoesBackAndReloads() throws Exception {
        open();
        pick("Hradec Králové");
        // Limited route is activated directly, not through pick: its level is shown only briefly
        // before the title returns to the town, and pick waits for the route's own title.
        menu.performIdentifierAction(menu.getItem(menuTitles().indexOf("Limited route")).getItemId(), 0);
        // The route's level was shown with the toast, then the town's routes came again.
        until(() -> "There is not more information".equals(ShadowToast.getTextOfLatestToast())
                && "Hradec Králové".contentEquals(activity.getSupportActionBar().getTitle()));
        // After the reload, the town's routes must be listed again, with matching markers.
        assertEquals(Arrays.asList("Regular route", "Limited route"), menuTitles());
        assertEquals(menuTitles(), markerTitles());
    }

    @Test
    public void missingLocationPermissionIsToastedAndAskedFor() throws Exception {
        openWithoutLocation();
        // Without the grant, the first screen is expected to show this toast and to request fine
        // location and nothing else.
        assertEquals("GPS permission is disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        pick("Hradec Králové");
        pick("Regular route");
        // Location is still denied, so the location layer stays off even on a route.
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void coordinatesAreReadFromServerAndTrackText() {
        // get() without create gives an activity that never ran its lifecycle, so the parsers and
        // distance are expected to need no views or map.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).get();
        // Server positions come as "latN, lngE" text; a part that is not a number gives 0 rather
        // than an exception.
        assertEquals(50.2092, maps.getLat("50.209200N, 15.832800E"), 1e-9);
        assertEquals(15.8328, maps.getLng("50.209200N, 15.832800E"), 1e-9);
        assertEquals(0, maps.getLat("unknownN, 15.832800E"), 0);
        assertEquals(0, maps.getLng("50.209200N, unknownE"), 0);
        // A GPX point carries lat and lon as quoted attributes of its trkpt tag.
        String point = "<trkpt lat=\"50.209700\" lon=\"15.831100\"></trkpt>";
        assertEquals(50.2097, maps.getLatGPX(point), 1e-9);
        assertEquals(15.8311, maps.getLngGPX(point), 1e-9);
        assertEquals(0, maps.getLatGPX("<trkpt lat=\"none\" lon=\"none\"></trkpt>"), 0);
    }

    @Test
    public void distanceIsAlongTheGreatCircleInMetres() {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).get();
        // One degree of latitude is about 111171 m, with a 1 m tolerance; the next line's 71459 is
        // about 111171 × cos 50°.
        assertEquals(111171, maps.distance(50, 15, 51, 15), 1);
        // A degree of longitude at 50° N is shorter than one of latitude.
        assertEquals(71459, maps.distance(50, 15, 50, 16), 1);
        // Equal points must give exactly 0, with no rounding allowed.
        assertEquals(0, maps.distance(50.2, 15.8, 50.2, 15.8), 0);
    }
}
