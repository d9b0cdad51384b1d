// Stands in for Google Maps' BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        // Works at any time here, unlike Google Maps, which throws until the maps library is
        // initialized.
        return new BitmapDescriptor(hue);
    }
}
