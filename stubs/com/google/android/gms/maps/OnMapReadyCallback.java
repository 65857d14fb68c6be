// Stand-in for the Google Maps API's OnMapReadyCallback (Play services is a host app these machines lack).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
