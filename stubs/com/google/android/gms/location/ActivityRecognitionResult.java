// Stands in for Google Play services' ActivityRecognitionResult (com.google.android.gms.location):
// a plain stand-in. Only Play services' recognition puts a result into an Intent, and none runs
// here, so extractResult finds none in any Intent and answers null.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

public class ActivityRecognitionResult {

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = probableActivities;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
