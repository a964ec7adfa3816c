// Stand-in for Google Maps, which no registry here serves: it keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
