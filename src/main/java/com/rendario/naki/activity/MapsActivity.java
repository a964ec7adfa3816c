/*
 * Shows a Google Map that drills down through four levels kept in typeOfMap: 0 lists towns, 1 the
 * routes of currentTown, 2 the POIs of currentRoute with its GPX track, and 3 one POI picked
 * within that route. A menu choice or a long press on the map sets the next level and its current
 * item, then calls loadData. loadData posts a JSON request through Retrofit, and the reply's
 * level-specific loader parses it with Gson into the model objects. update() then rebuilds the
 * info panel and its tabs, the markers and the menu from that shared state. Back presses step up a
 * level and re-render from the state already held, without a request, while photos are fetched by
 * DownloadImage and cached on the model objects.
 */
package com.rendario.naki.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.rendario.naki.R;
import com.rendario.naki.model.Data;
import com.rendario.naki.model.Photo;
import com.rendario.naki.model.Photos;
import com.rendario.naki.model.Poi;
import com.rendario.naki.model.Points;
import com.rendario.naki.model.Route;
import com.rendario.naki.model.Timeline;
import com.rendario.naki.model.Town;
import com.rendario.naki.web.RetrofitClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady, which also starts the first loadData, so loadMap only runs after the
     * map exists.
     */
    private GoogleMap mMap;
    private Context context;
    /**
     * Markers added by the latest loadMap; a new list replaces it whenever the map is cleared for
     * a level.
     */
    private ArrayList<Marker> markers;
    /**
     * Null means "compute the center from this level's items"; selections reset it to null, and
     * loadMap treats a center still null after computing as "no data" and steps back a level.
     */
    private LatLng currentCenter = null;
    /**
     * Towns of level 0, replaced as a whole on each level-0 reply.
     */
    private Data data;
    /**
     * 0 = towns, 1 = routes of currentTown, 2 = POIs of currentRoute, 3 = currentPoi selected
     * within currentRoute; the renderers and loaders all branch on it.
     */
    private int typeOfMap = 0;
    /**
     * Selections at each level; onBackPressed sets currentTown and currentRoute to null when their
     * level is left.
     */
    private Town currentTown;
    private Route currentRoute;
    private Poi currentPoi;
    /**
     * Kept from onCreateOptionsMenu so updateMenu can refill it after each reply.
     */
    private Menu menu;
    private ProgressDialog mProgressDialog;
    /**
     * -1 until loadMap sets 8, 15 or 16, or a level-3 long press copies the camera's zoom.
     */
    private float currentZoom = -1;
    /**
     * Overwritten in onCreate by the "language" intent extra; it is sent in every request body and
     * "ces" switches the UI strings to Czech.
     */
    private String language = "eng";

    /**
     * Raw GPX resource ids indexed by route id; initRaws fills indices 3 to 20, and 0 to 2 stay 0.
     */
    int[] gpsFileData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        language = getIntent().getStringExtra("language");

        // Must run before any updateLayout, which looks up the track of currentRoute by id here.
        initRaws();

        setContentView(R.layout.layout_map);

        context = this;

        this.getSupportActionBar().setTitle(isCz() ? "Královská věnná města" : "Royal dowry cities");
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setIcon(R.drawable.logo);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Nothing is fetched until the map is ready: onMapReady is what calls loadData for level
        // 0.
        mapFragment.getMapAsync(this);

    }

    /**
     * Index is the route id, so route 9 reads gps_9_policka_bezna_trasa; an id with no entry makes
     * openRawResource fail inside updateLayout's try, where the exception is caught.
     */
    private void initRaws() {
        gpsFileData = new int[21];
        gpsFileData[3] = R.raw.gps_3_dvur_kralove_bezna_trasa;
        gpsFileData[4] = R.raw.gps_4_novy_bydzov_bezna_trasa;
        gpsFileData[5] = R.raw.gps_5_trutnov_bezna_trasa;
        gpsFileData[6] = R.raw.gps_6_dvur_kralove_nad_labem_omezena_trasa;
        gpsFileData[7] = R.raw.gps_7_novy_bydzov_omezena_trasa;
        gpsFileData[8] = R.raw.gps_8_trutnov_omezena_trasa;
        gpsFileData[9] = R.raw.gps_9_policka_bezna_trasa;
        gpsFileData[10] = R.raw.gps_10_policka_omezena_trasa;
        gpsFileData[11] = R.raw.gps_11_chrudim_bezna_trasa;
        gpsFileData[12] = R.raw.gps_12_chrudim_omezena_trasa;
        gpsFileData[13] = R.raw.gps_13_vysoke_myto_bezna_trasa;
        gpsFileData[14] = R.raw.gps_14_vysoke_myto_omezena_trasa;
        gpsFileData[15] = R.raw.gps_15_jaromer_bezna_trasa;
        gpsFileData[16] = R.raw.gps_16_jaromer_omezena_trasa;
        gpsFileData[17] = R.raw.gps_17_melnik_bezna_trasa;
        gpsFileData[18] = R.raw.gps_18_melnik_omezena_trasa;
        gpsFileData[19] = R.raw.gps_19_hradec_kralove_bezna_trasa;
        gpsFileData[20] = R.raw.gps_20_hradec_kralove_omezena_trasa;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater inflater = getMenuInflater();
        // The entries inflated from menu_option stay until the first updateMenu clears them.
        this.menu = m;
        inflater.inflate(R.menu.menu_option, m);
        return true;
    }

    /**
     * One entry per item of the current level; group, id and order all equal the list index, so
     * onOptionsItemSelected can use getItemId directly as an index, e.g. the third town gets id 2
     * and selects data.towns.get(2).
     */
    public void updateMenu() {
        this.menu.clear();

        // Level 0 lists towns, 1 routes, and both 2 and 3 list the POIs of the route so another
        // POI can be picked.
        if(typeOfMap == 0) {
            int i = 0;
            for(Town town : this.data.towns) {
                this.menu.add(i,i,i, town.title);
                i++;
            }
            return;
        }

        if(typeOfMap == 1) {
            for(int i = 0; i < currentTown.routes.size(); i++) {
                this.menu.add(i,i,i,currentTown.routes.get(i).title);
            }
            return;
        }

        if(typeOfMap == 2 || typeOfMap == 3) {
            for(int i = 0; i < currentRoute.pois.size(); i++) {
                this.menu.add(i,i,i,currentRoute.pois.get(i).title);
            }
            return;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The entries belong to the level being left; updateMenu adds the new ones with the reply.
        menu.clear();

        if(typeOfMap == 0) {
            currentCenter = null;
            typeOfMap = 1;
            // The item id is the list index given by updateMenu.
            currentTown = data.towns.get(item.getItemId());
            loadData();
            return true;
        }

        //show routes
        if(typeOfMap == 1) {
            currentCenter = null;
            typeOfMap = 2;
            currentRoute = currentTown.routes.get(item.getItemId());
            loadData();
            return true;
        }

        //show pois in route
        if(typeOfMap == 2 || typeOfMap == 3) {
            // From level 2 or 3 the choice always lands on level 3.
            currentCenter = null;
            typeOfMap = 3;
            currentPoi =  currentRoute.pois.get(item.getItemId());
            loadData();
            return true;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        loadData();
    }

    /**
     * Order matters: updateLayout reloads currentRoute.trip from the GPX file before loadMap draws
     * it as a polyline; updateMenu runs last, for whatever level loadMap left in typeOfMap.
     */
    public void update() {
        updateLayout();
        loadMap();
        updateMenu();
    }

    /**
     * Level 0 removes the info panel; levels 1 to 3 refresh the track and the tabs, while the town
     * icon and the panel itself are only set when entering level 1.
     */
    public void updateLayout() {
        LinearLayout layout_main = findViewById(R.id.layout_main);

        if(typeOfMap == 0){
            this.getSupportActionBar().setTitle(isCz() ? "Královská věnná města" : "Royal dowry cities");
            getSupportActionBar().setIcon(R.drawable.logo);
            // The info panel is the second child of layout_main, added below at level 1.
            if(layout_main.getChildCount() > 1) layout_main.removeViewAt(1);
            return;
        }

        if(typeOfMap == 1 || typeOfMap == 2 || typeOfMap == 3) {

            int resID = 0;
            if (typeOfMap == 1) {
                // Town ids 1 to 9 pick a matching icon; any other id leaves resID at 0.
                switch (currentTown.id) {
                    case 1:
                        resID = R.drawable.town_1;
                        break;
                    case 2:
                        resID = R.drawable.town_2;
                        break;
                    case 3:
                        resID = R.drawable.town_3;
                        break;
                    case 4:
                        resID = R.drawable.town_4;
                        break;
                    case 5:
                        resID = R.drawable.town_5;
                        break;
                    case 6:
                        resID = R.drawable.town_6;
                        break;
                    case 7:
                        resID = R.drawable.town_7;
                        break;
                    case 8:
                        resID = R.drawable.town_8;
                        break;
                    case 9:
                        resID = R.drawable.town_9;
                        break;
                }

                getSupportActionBar().setIcon(resID);

                // Adds the panel only while layout_main has a single child, so repeated level-1
                // renders don't stack panels.
                if (layout_main.getChildCount() == 1) {
                    LinearLayout info = findViewById(R.id.info);

                    // Reuses an existing R.id.info view when one is found, otherwise inflates a
                    // new one.
                    View infoPanel = info == null ? ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info, null) : info;
                    layout_main.addView(infoPanel);

                    // The scroll area gets half of layout_main's current height, e.g. 1600 px
                    // gives 800 px.
                    int max = layout_main.getHeight();

                    NestedScrollView scroll = findViewById(R.id.scroll_view_info);
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    lp.height = max / 2;
                    scroll.requestLayout();
                }
            }
            // Reloads the route's GPX track from raw resources on every layout update and replaces
            // currentRoute.trip with its points. A route id with no track leaves the trip as it is.
            if (currentRoute != null) {
                try (InputStream stream = getResources().openRawResource(gpsFileData[currentRoute.id]);
                     BufferedInputStream bis = new BufferedInputStream(stream)) {
                    // The buffer is sized from available() and the loop appends each chunk read to
                    // one string until the stream ends.
                    int bytes_avail = bis.available();
                    byte[] buffer = new byte[bytes_avail];
                    String result = "";
                    int read;
                    while ((read = bis.read(buffer)) != -1) {
                        result += new String(buffer, 0, read);
                    }
                    // Only lines containing "<trkpt" are parsed, so each track point must sit on
                    // its own line with its lat and lon attributes.
                    String[] rows = result.split("\n");


                    // Cleared before refilling so that repeated renders of the same route don't
                    // duplicate track points.
                    currentRoute.trip.clear();
                    for (int i = 0; i < rows.length; i++) {
                        if (rows[i].contains("<trkpt")) {
                            double lat = getLatGPX(rows[i]);
                            double lng = getLngGPX(rows[i]);
                            currentRoute.trip.add(new Points(lat, lng));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether the read failed or the file had no track points.
                if(currentRoute.trip.isEmpty()) {
                    Toast.makeText(this, isCz() ? "Nenalezena data trasy" : "No data for trace", Toast.LENGTH_SHORT).show();
                }

            }

            // Runs at every level from 1 to 3, after the trip is loaded.
            updateTabs();
        }
    }

    /**
     * Rebuilds the tab strip from the content present at this level; the tab ids pick the content
     * in the listener: 0 to 4 for a town, 10 for a route, 20 and 21 for a POI.
     */
    public void updateTabs() {

        TabLayout tabLayout = findViewById(R.id.info_layout_tab);
        tabLayout.removeAllTabs();
        TextView info_text = findViewById(R.id.info_text);
        info_text.setText("");

        if (typeOfMap == 1) {
            this.getSupportActionBar().setTitle(currentTown.title);

            // The first description is also written straight into info_text, so the panel shows
            // text before any tab is clicked.
            if(currentTown.short_historical_description != null && currentTown.short_historical_description.length() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Popis" : "Desc").setId(0).setIcon(R.drawable.ico_hist));
                info_text.setText(Html.fromHtml(currentTown.short_historical_description));
            }

            if (currentTown.historical_description != null && currentTown.historical_description.length() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Historie" : "History").setId(1).setIcon(R.drawable.ico_hist));
            }

            // The timeline and photo tabs appear only for non-empty lists.
            if (currentTown.timeline.size() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Osa" : "Timeline").setId(2).setIcon(R.drawable.ico_time));
            }

            if (currentTown.photos.size() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Foto" : "Photos").setId(3).setIcon(R.drawable.ico_pho));
            }

            if (currentTown.sources_and_literature != null && currentTown.sources_and_literature.length() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Zdroje" : "Sources").setId(4).setIcon(R.drawable.ico_hist));
            }
        }

        // Route level shows a single description tab.
        if (typeOfMap == 2) {
            this.getSupportActionBar().setTitle(currentRoute.title);

            if (currentRoute.description != null && currentRoute.description.length() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Popis" : "Desc").setId(10).setIcon(R.drawable.ico_hist));
                info_text.setText(Html.fromHtml(currentRoute.description));
            }
        }

        // POI level shows a description tab and, when photos exist, a photo tab.
        if (typeOfMap == 3) {
            this.getSupportActionBar().setTitle(currentPoi.title);

            if (currentPoi.description != null && currentPoi.description.length() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Popis" : "Desc").setId(20).setIcon(R.drawable.ico_hist));
                info_text.setText(Html.fromHtml(currentPoi.description));
            }

            if (currentPoi.photos.size() > 0) {
                tabLayout.addTab(tabLayout.newTab().setText(isCz() ? "Foto" : "Photos").setId(21).setIcon(R.drawable.ico_pho));
            }
        }


        // The listener replaces the one of the last rebuild, and it reads currentTown, currentRoute
        // and currentPoi when a tab is clicked, not when the tab was created.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each selection clears the text, scrolls to the top and keeps only the first
                // child of info_layout_sub, dropping photo rows from an earlier tab.
                TextView info_text = findViewById(R.id.info_text);
                info_text.setText("");

                NestedScrollView scroll = findViewById(R.id.scroll_view_info);
                scroll.scrollTo(0, 0);

                LinearLayout info_layout_subinfo = findViewById(R.id.info_layout_sub);
                while(info_layout_subinfo.getChildCount() > 1) info_layout_subinfo.removeViewAt(1);
                switch (tab.getId()) {
                    //town description
                    case 0:
                        info_text.setText(Html.fromHtml(currentTown.short_historical_description));
                        break;

                    //town history
                    case 1:
                        info_text.setText(Html.fromHtml(currentTown.historical_description));
                        break;

                    //timeline
                    case 2:
                        // Each entry becomes a year line plus its text with <p> tags stripped,
                        // e.g. year 1307 and "<p>Text</p>" append "\t1307<br>Text<br><br>";
                        // entries without a description are logged and skipped.
                        for(Timeline time : currentTown.timeline) {
                            if(time.description == null) {
                                Log.e("NAKI", time.year+" description error");
                            } else {
                                info_text.append(Html.fromHtml("\t" + time.year + "<br>" + time.description.replace("<p>", "").replace("</p>", "") + "<br><br>"));
                            }
                        }
                        break;

                    //photos
                    case 3:

                        // The first photo's missing bitmap is taken as the sign that the set is
                        // not cached yet, so the wait hint is shown.
                        if(currentTown.photos != null && !currentTown.photos.isEmpty() && currentTown.photos.get(0).bitmap == null) {
                            Toast.makeText(MapsActivity.this, isCz() ? "Načtení obrázků může trvat delší dobu" : "Loading of photos can take some time", Toast.LENGTH_SHORT).show();
                        }

                        // Replaces the main thread's StrictMode policy with one permitting
                        // everything; it stays in effect on that thread after this tab.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);

                        // Each photo adds an ImageView and a centered caption; a cached bitmap is
                        // sized now, an uncached one is sized by DownloadImage when it arrives.
                        for (Photos photos : currentTown.photos) {

                            Log.e("ase",photos.title);

                            // A RuntimeException for one photo skips the rest of that photo's
                            // views and the loop moves to the next.
                            try {
                                ImageView img = new ImageView(context);
                                if(photos.bitmap==null) {
                                    DownloadImage downloadimage = new DownloadImage();
                                    downloadimage.setPhotos(photos);
                                    downloadimage.setImage(img);
                                    // The width is taken now and used later in onPostExecute to
                                    // scale the image.
                                    downloadimage.setWidth_parent(info_layout_subinfo.getWidth());
                                    downloadimage.execute(photos.file);

                                } else {
                                    // Height scales to the panel width: a 600x400 bitmap in a 1080
                                    // px panel is 720 px tall.
                                    img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            photos.bitmap.getHeight() * info_layout_subinfo.getWidth() / photos.bitmap.getWidth()));
                                    img.setImageBitmap(photos.bitmap);
                                }
                                info_layout_subinfo.addView(img);

                                TextView text = new TextView(context);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                // The 50 px bottom margin separates one photo and caption from the
                                // next.
                                params.setMargins(0,0,0,50);
                                text.setLayoutParams(params);
                                text.setGravity(Gravity.CENTER_HORIZONTAL);
                                text.setText(photos.title);
                                info_layout_subinfo.addView(text);
                            } catch (java.lang.RuntimeException e) {

                            }

                        }
                        break;

                    //sources and literature
                    case 4:
                        info_text.setText(Html.fromHtml(currentTown.sources_and_literature));
                        break;

                    case 10:
                        info_text.setText(Html.fromHtml(currentRoute.description));
                        break;

                    case 20:
                        info_text.setText(Html.fromHtml(currentPoi.description));
                        break;

                    case 21:

                        // Same flow as the town photos, but for the POI's Photo list.
                        if(currentPoi.photos != null && !currentPoi.photos.isEmpty() && currentPoi.photos.get(0).bitmap == null) {
                            Toast.makeText(MapsActivity.this, isCz() ? "Načtení obrázků může trvat delší dobu" : "Loading of photos can take some time", Toast.LENGTH_SHORT).show();
                        }

                        StrictMode.ThreadPolicy poiPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(poiPolicy);

                        for (Photo photo : currentPoi.photos) {

                            try {
                                ImageView img = new ImageView(context);
                                if(photo.bitmap==null) {
                                    DownloadImage downloadimage = new DownloadImage();
                                    downloadimage.setPhoto(photo);
                                    downloadimage.setImage(img);
                                    downloadimage.setWidth_parent(info_layout_subinfo.getWidth());
                                    downloadimage.execute(photo.file);

                                } else {
                                    img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            photo.bitmap.getHeight() * info_layout_subinfo.getWidth() / photo.bitmap.getWidth()));
                                    img.setImageBitmap(photo.bitmap);
                                }
                                info_layout_subinfo.addView(img);

                                TextView text = new TextView(context);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(0,0,0,50);
                                text.setLayoutParams(params);
                                text.setGravity(Gravity.CENTER_HORIZONTAL);
                                text.setText(photo.title);
                                info_layout_subinfo.addView(text);
                            } catch (java.lang.RuntimeException e) {

                            }

                        }
                        break;

                    default:
                        break;

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

    }

    //loadData
    public void loadData() {

        // Builds the request for the current level and sends it asynchronously; the reply is
        // parsed and rendered only if the level is still the same.
        Call<ResponseBody> call = null;
        // Captured so the callback can tell whether typeOfMap changed (menu, long press, back)
        // while the request was in flight.
        final int level = typeOfMap;

        if (typeOfMap == 0) {
            // With "eng" the body is {"language": "eng"}; for level 1 and town 4 it is {"town_id":
            // 4, "language": "eng"}.
            final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{\"language\": \"" + language + "\"}");
            call =  RetrofitClient.getInstance().getApi().getAllTowns(requestBody);
        }

        if (typeOfMap == 1) {
            final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{\"town_id\": "+ currentTown.id + ", \"language\": \"" + language + "\"}");
            call =  RetrofitClient.getInstance().getApi().getAllRoutesByTownId(requestBody);
        }

        //building selection
        if(typeOfMap == 2) {
            final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{\"id\": "+ currentRoute.id + ", \"language\": \"" + language + "\"}");
            call =  RetrofitClient.getInstance().getApi().getRouteDetail(requestBody);
        }

        //building description
        if(typeOfMap == 3) {
            final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),"{\"id\": "+ currentPoi.id + ", \"language\": \"" + language + "\"}");
            call =  RetrofitClient.getInstance().getApi().getRoutePoiDetail(requestBody);
        }

        // Call stays null only when typeOfMap is outside 0 to 3.
        if (call != null) {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A reply for a level that was left since is dropped.
                    if (level != typeOfMap) return;
                    if (!response.isSuccessful()) {
                        // Non-2xx replies go through the same log and toast as network failures.
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    try {
                        String s = response.body().string();
                        // Inline "color:black" styles in the HTML text are turned white; the
                        // replacement runs over the whole reply string.
                        s = s.replace("color:black", "color:white");
                        // The location layer is turned on only at route level 2; level 3 leaves it
                        // as it was.
                        switch (typeOfMap) {
                            case 0:
                                loadCityPoints(s);
                                setShowPossition(false);
                                break;
                            case 1:
                                loadRoutesPoints(s);
                                setShowPossition(false);
                                break;
                            case 2:
                                loadPOIs(s);
                                setShowPossition(true);
                                break;
                            case 3:
                                loadPOI(s);
                                break;
                        }
                        // Renders only after the loader stored the parsed data.
                        update();
                    } catch (IOException e) {
                        // A body that can't be read is logged and nothing is rendered.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // String.valueOf keeps a null message from reaching Log.e as null; it logs
                    // "null".
                    Log.e("NAKI", String.valueOf(t.getMessage()));
                    Toast.makeText(MapsActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Replaces data with a new Data holding the reply's towns, each with lat and lng parsed from
     * its gps string.
     */
    private void loadCityPoints(String s) {
        if(typeOfMap != 0) return;
        data = new Data();
        Data d = new Gson().fromJson(s, Data.class);
        for(Town town : d.towns) {
            String gps = town.gps;
            town.lat = getLat(gps);
            town.lng = getLng(gps);
            data.towns.add(town);
        }

    }

    /**
     * Replaces currentTown.routes with the reply's routes; a route without gps is put at the
     * town's position plus a random offset below 0.00005 degrees each way (Math.random() - 0.5
     * over 10000), about 5.5 m in latitude, so markers don't coincide.
     */
    private void loadRoutesPoints(String s) {
        if(typeOfMap != 1) return;
        Town town =  new Gson().fromJson(s, Town.class);

        currentTown.routes.clear();
        for(Route route : town.routes) {
            if(route.gps == null){
                route.lat = currentTown.lat + (Math.random() - 0.5) / 10000;
                route.lng = currentTown.lng + (Math.random() - 0.5) / 10000;
            } else {
                String gps = route.gps;
                route.lat = getLat(gps);
                route.lng = getLng(gps);
            }

            currentTown.routes.add(route);
        }
    }

    /**
     * Replaces currentRoute.pois with the reply's POIs, placing those without gps near
     * currentTown's position in the same way as routes.
     */
    private void loadPOIs(String s) {
        if(typeOfMap != 2) return;
        Route route = new Gson().fromJson(s, Route.class);

        currentRoute.pois.clear();
        for(Poi poi : route.pois) {
            if(poi.gps == null){
                poi.lat = currentTown.lat + (Math.random() - 0.5) / 10000;
                poi.lng = currentTown.lng + (Math.random() - 0.5) / 10000;
            } else {
                String gps = poi.gps;
                poi.lat = getLat(gps);
                poi.lng = getLng(gps);
            }
            currentRoute.pois.add(poi);
        }

    }

    /**
     * The lists are emptied on the object being replaced, which after a menu choice or long press
     * is the entry in currentRoute.pois; currentPoi then becomes a new object, so loadMap matches
     * it by id.
     */
    private void loadPOI(String s) {
        if(typeOfMap != 3) return;
        Gson gson = new Gson();


        if(currentPoi != null) {
            currentPoi.photos.clear();
            currentPoi.videos.clear();
            currentPoi.models.clear();
        }

        currentPoi = gson.fromJson(s, Poi.class);
        // The coordinates are taken again from the gps string in the "N ... E" format; a POI with
        // no gps gets currentTown's gps.
        if(currentPoi.gps == null) currentPoi.gps = currentTown.gps;
        currentPoi.lat = getLat(currentPoi.gps);
        currentPoi.lng = getLng(currentPoi.gps);
    }

    /**
     * Each level clears the map, applies the style from R.raw.mapstyle and adds its markers, then
     * sets center and zoom; a level with no usable center steps back, otherwise the camera moves
     * and the click handlers are set again.
     */
    public void loadMap() {

        if (typeOfMap == 0) {

            mMap.clear();
            markers = new ArrayList<>();

            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
            for(Town town : data.towns) {
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(town.lat, town.lng))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_mini4))
                        .title(town.title)
                        .draggable(false));
                markers.add(m);
            }

            // Null when the towns give no usable coordinates; handled after the level branches.
            currentCenter = calculateCenter();
            // Zoom 8 fits the region of towns, 15 a town and 16 a route.
            currentZoom = 8;
        }

        if (typeOfMap == 1) {

            mMap.clear();
            markers = new ArrayList<>();

            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
            //showing the routes in actual town
            for(Route route : currentTown.routes) {
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(route.lat, route.lng))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_steps_mini))
                        .title(route.title)
                        .draggable(false));
                markers.add(m);
            }

            currentCenter = calculateCenter();
            currentZoom = 15;
        }

        //building selection
        if(typeOfMap == 2) {
            mMap.clear();
            markers = new ArrayList<>();
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));

            // The track is drawn in its file order as one red line; an empty trip adds a line with
            // no points.
            PolylineOptions polylineOptions =
                    new PolylineOptions().clickable(true).color(Color.RED);

            for(Points p : this.currentRoute.trip) {
                polylineOptions.add(new LatLng(p.lat, p.lng));
            }

            mMap.addPolyline(polylineOptions);

            for(Poi poi : this.currentRoute.pois) {
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(poi.lat, poi.lng))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_building_mini))
                        .title(poi.title)
                        .draggable(false));
                markers.add(m);
            }

            // A center already set is kept, e.g. after going back from level 3 where currentCenter
            // still holds the POI.
            if(currentCenter == null) {
                currentCenter = calculateCenter();
                currentZoom = 16;
            }

        }

        //building description
        if(typeOfMap == 3) {

            mMap.clear();
            markers = new ArrayList<>();
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));

            PolylineOptions polylineOptions =
                    new PolylineOptions().clickable(true).color(Color.RED);

            for(Points p : this.currentRoute.trip) {
                polylineOptions.add(new LatLng(p.lat, p.lng));
            }

            mMap.addPolyline(polylineOptions);

            for(Poi poi : this.currentRoute.pois) {

                // Compared by id because loadPOI replaced currentPoi with a new object.
                if(poi.id == currentPoi.id) {
                    Marker m = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(poi.lat, poi.lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_building_mini_selected))
                            .title(poi.title)
                            .draggable(false));

                    markers.add(m);
                } else {
                    Marker m = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(poi.lat, poi.lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_building_mini))
                            .title(poi.title)
                            .draggable(false));

                    markers.add(m);
                }
            }

            // Level 3 always centers on the selected POI, whatever the long press stored.
            currentCenter = new LatLng(currentPoi.lat, currentPoi.lng);

            currentZoom = 16;
        }

        // Without a center (empty or unusable coordinates) the app goes back one level and reloads
        // it. Level 0 has no level above it, so it stays as it is.
        if(currentCenter == null) {
            Toast.makeText(this, isCz() ? "Není více informací" : "There is not more information", Toast.LENGTH_LONG).show();
            // Level 0 has no parent to fall back to, so only the toast is shown.
            if(typeOfMap == 0) return;
            typeOfMap--;
            loadData();
            return;
        }

        // The jump sets the center, then the animation zooms to the level's zoom around it.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(currentCenter));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentCenter,currentZoom));
        mMap.getUiSettings().setMapToolbarEnabled(false);



        // A tap only shows a hint; returning false keeps the map's default marker behavior.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(final Marker marker) {
                Toast.makeText(MapsActivity.this, isCz() ? "Stiskněte dlouze pro načtení detailů" : "Press long for more details", Toast.LENGTH_SHORT).show();
                return false;
            }

        });

        // A long press picks the item of the current level nearest to the pressed point and
        // descends to it.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            @Override
            public void onMapLongClick(LatLng latLng) {

                switch(typeOfMap) {
                    case 0:
                        // typeOfMap changes inside the loop, so with an empty list index stays -1
                        // and the level is unchanged.
                        float bestDis = Float.MAX_VALUE;
                        int index = -1;
                        for(int i = 0; i < data.towns.size(); i++) {
                            float dis = distance(latLng.latitude, latLng.longitude,
                                    data.towns.get(i).lat, data.towns.get(i).lng);
                            if(dis < bestDis) {
                                bestDis = dis;
                                index = i;
                                typeOfMap = 1;
                            }
                        }

                        if(index == -1) {
                            Toast.makeText(MapsActivity.this, isCz() ? "Město nebylo nalezeno" : "City was not founded", Toast.LENGTH_LONG).show();
                        } else {
                            // Cleared so loadMap computes the new level's center.
                            currentCenter = null;
                            currentTown = data.towns.get(index);
                            loadData();
                        }
                        break;
                    case 1:

                        bestDis = Float.MAX_VALUE;
                        index = -1;
                        for(int i = 0; i < currentTown.routes.size(); i++) {
                            float dis = distance(latLng.latitude, latLng.longitude,
                                    currentTown.routes.get(i).lat, currentTown.routes.get(i).lng);
                            if(dis < bestDis) {
                                bestDis = dis;
                                index = i;
                                typeOfMap = 2;
                            }
                        }

                        if(index == -1) {
                            Toast.makeText(MapsActivity.this, isCz() ? "Trasa nebyla nalezena" : "Trace was not founded", Toast.LENGTH_LONG).show();
                        } else {
                            currentCenter = null;
                            currentRoute = currentTown.routes.get(index);
                            loadData();
                        }
                        break;

                    case 2:
                    case 3:
                        // Levels 2 and 3 both pick a POI and land on level 3.
                        bestDis = Float.MAX_VALUE;
                        index = -1;
                        for(int i = 0; i < currentRoute.pois.size(); i++) {
                            float dis = distance(latLng.latitude, latLng.longitude,
                                    currentRoute.pois.get(i).lat, currentRoute.pois.get(i).lng);
                            if(dis < bestDis) {
                                bestDis = dis;
                                index = i;
                                typeOfMap = 3;
                            }
                        }

                        if(index == -1) {
                            Toast.makeText(MapsActivity.this, isCz() ? "Budova nebyla nalezena" : "Building was not founded", Toast.LENGTH_LONG).show();
                        } else {
                            // The camera's target and zoom are stored as the current center and
                            // zoom before the POI changes.
                            currentCenter = mMap.getCameraPosition().target;
                            currentZoom = mMap.getCameraPosition().zoom;
                            currentPoi = currentRoute.pois.get(index);
                        }
                        // Called even when no POI was found, which then refetches the current
                        // level.
                        loadData();
                        break;
                }
            }

        });
    }

    /**
     * Needs fine or coarse location granted; when neither is, it asks for fine location and
     * returns, leaving the layer as it was.
     */
    public void setShowPossition(boolean show) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "GPS permission is disabled", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return;
        }
        mMap.setMyLocationEnabled(show);
    }

    /**
     * Setters must be called before execute; the bitmap is downloaded and decoded off the main
     * thread, then onPostExecute stores it on the photo model and sizes the ImageView.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        private ImageView iv;
        private int width_parent;
        private Photos photos;
        private Photo photo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            // Only the first URL passed to execute is used.
            String imageURL = url[0];
            Bitmap bitmap = null;
            // Download Image from URL
            try (InputStream input = new URL(imageURL).openStream()) {
                // Decode Bitmap
                Log.e("ase", "1");
                // Returns null when the data isn't a decodable image.
                bitmap = BitmapFactory.decodeStream(input);
                Log.e("ase", "2");
            } catch (Exception e) {
                // Any failure is logged and the result stays null.
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result is stored as well, so the next opening of the tab sees no bitmap and
            // downloads again.
            if(photos != null) {
                photos.bitmap = result;
            }

            if(photo != null) {
                photo.bitmap = result;
            }

            // download or decoding failed
            if(result == null) {
                return;
            }

            Log.e("ase", "3");
            // Scales to the panel width taken before the download: an 800x600 bitmap in 1080 px
            // becomes 810 px tall.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    result.getHeight() * width_parent / result.getWidth());
            Log.e("ase", "4");
            iv.setLayoutParams(imageParams);
            Log.e("ase", "5");
            iv.setImageBitmap(result);
            Log.e("ase", "6");
        }

        public void setImage(ImageView iv) {
            this.iv = iv;
        }

        public void setWidth_parent(int width_parent) {
            this.width_parent = width_parent;
        }

        public void setPhotos(Photos photos) {
            this.photos = photos;
        }

        public void setPhoto(Photo photo) {
            this.photo = photo;
        }
    }

    @Override
    public void onBackPressed() {
        switch (this.typeOfMap) {
            case 3:
                // currentRoute and currentPoi are kept, so level 2 redraws the same route and
                // track.
                this.typeOfMap = 2;
                break;

            case 2:
                this.typeOfMap = 1;
                this.currentRoute = null;
                break;

            case 1:
                this.typeOfMap = 0;
                this.currentTown = null;
                break;

            default:
                break;

        }
        // The location layer is switched off on every back press, even on return to level 2.
        setShowPossition(false);
        update();
    }

    /**
     * Reads the number before "N": "50.2092N, 15.8328E" gives 50.2092; only a
     * NumberFormatException becomes 0.
     */
    public double getLat(String s){
        double lat = 0;
        try {
            int next = s.indexOf("N");
            s = s.substring(0, next);
            lat = Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            lat = 0;
        }
        return lat;
    }

    /**
     * Skips "N" and the two characters after it, then reads up to "E": in "50.2092N, 15.8328E" N
     * is at 7, so the slice from 10 gives 15.8328.
     */
    public double getLng(String s){
        double lng = 0;
        try {
            int next = s.indexOf("N");
            s = s.substring(next + 3, s.indexOf("E"));
            lng = Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            lng = 0;
        }
        return lng;
    }

    /**
     * Reads exactly 9 characters after lat=" so `lat="50.209212"` gives 50.209212; a longer value
     * is cut to 9 characters, and a shorter one takes in the closing quote, fails to parse and
     * gives 0.
     */
    public double getLatGPX(String s) {
        double lat = 0;
        try {
            int off = s.indexOf("lat=");
            lat = Double.parseDouble(s.substring(off + 5, off + 14));
        } catch (NumberFormatException nfe) {
            lat = 0;
        }
        return lat;
    }

    /**
     * Same fixed 9-character slice as getLatGPX, after lon=".
     */
    public double getLngGPX(String s) {
        double lng = 0;
        try {
            int off = s.indexOf("lon=");
            lng = Double.parseDouble(s.substring(off + 5, off + 14));
        } catch (NumberFormatException nfe) {
            lng = 0;
        }
        return lng;
    }

    /**
     * Haversine distance with the Earth radius in miles, converted to meters: a 0.01 degree
     * latitude step is 0.000174533 rad, 0.6909 miles, about 1112 m.
     */
    public float distance (double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        int meterConversion = 1609;

        return (float) (dist * meterConversion);
    }

    /**
     * Center of the bounding box of the current level's items. For latitudes 50.0 and 50.4 it
     * gives 50.2. The coordinates are parsed again from gps; towns with no gps get currentTown's
     * gps, and routes and POIs with no gps keep the position they were placed at.
     */
    public LatLng calculateCenter() {
        // Max starts at 0 and min at Double.MAX_VALUE, so the first item with coordinates sets
        // both bounds.
        double max_lat = 0;
        double max_lng = 0;
        double min_lat = Double.MAX_VALUE;
        double min_lng = Double.MAX_VALUE;

        switch (typeOfMap) {
            case 0:
                for (Town t : data.towns) {
                    if(t == null) continue;
                    // A town without gps takes currentTown's gps.
                    if(t.gps == null) t.gps = currentTown.gps;

                    t.lat = getLat(t.gps);
                    t.lng = getLng(t.gps);

                    if (min_lat > t.lat) min_lat = t.lat;
                    if (max_lat < t.lat) max_lat = t.lat;
                    if (min_lng > t.lng) min_lng = t.lng;
                    if (max_lng < t.lng) max_lng = t.lng;
                }
                break;

            case 1:
                for (Route r : currentTown.routes) {
                    if(r == null) continue;
                    // Routes and POIs without gps keep the offset position set by their loader.
                    if(r.gps != null) {
                        r.lat = getLat(r.gps);
                        r.lng = getLng(r.gps);
                    }

                    if (min_lat > r.lat) min_lat = r.lat;
                    if (max_lat < r.lat) max_lat = r.lat;
                    if (min_lng > r.lng) min_lng = r.lng;
                    if (max_lng < r.lng) max_lng = r.lng;
                }
                break;

            case 2:
                for (Poi p : currentRoute.pois) {
                    if(p == null) continue;
                    if(p.gps != null) {
                        p.lat = getLat(p.gps);
                        p.lng = getLng(p.gps);
                    }

                    if (min_lat > p.lat) min_lat = p.lat;
                    if (max_lat < p.lat) max_lat = p.lat;
                    if (min_lng > p.lng) min_lng = p.lng;
                    if (max_lng < p.lng) max_lng = p.lng;
                }
                break;

        }

        // Null when no item set the bounds or a maximum stayed 0, e.g. an empty list or
        // coordinates all parsed as 0; at level 3 no case runs and the result is null.
        if(max_lat == 0 || max_lng == 0 || min_lat == Double.MAX_VALUE || min_lng == Double.MAX_VALUE) return null;

        return new LatLng((max_lat+min_lat)/2, (max_lng+min_lng)/2);

    }

    /**
     * "ces" selects Czech strings; any other language gives English.
     */
    private boolean isCz() {
        return this.language.equals("ces");
    }
}
