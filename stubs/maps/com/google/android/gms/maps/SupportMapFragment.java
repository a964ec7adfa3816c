// Stand-in for Google Maps, which no registry here serves: it keeps what it is given and draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The map's place in a layout: a plain area, and one GoogleMap handed out on the main thread once
 * that area is on the screen.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFDDE8D0);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // getView() is null before onCreateView, so here getMapAsync only works once the view
        // exists.
        getView().post(() -> callback.onMapReady(map));
    }
}
