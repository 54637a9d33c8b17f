// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not on the class
// path; ConnectionResult and GoogleApiAvailabilityLight are the real play-services-basement ones).
// The real check asks the device's Play services package, which Robolectric does not have; this
// device is taken to have an up-to-date Play services, so the answer is ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        if (context == null) throw new NullPointerException("context");
        return ConnectionResult.SUCCESS;
    }
}
