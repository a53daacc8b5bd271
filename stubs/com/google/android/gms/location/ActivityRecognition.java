// Stands in for Google Play services' ActivityRecognition (com.google.android.gms.location). The
// recognition of what the user is doing is done by Play services from the device's sensors, which
// the host does not have: requested updates are never sent.
package com.google.android.gms.location;

public class ActivityRecognition {

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
