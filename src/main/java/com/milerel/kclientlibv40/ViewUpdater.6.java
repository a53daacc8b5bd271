/*
 * Runs script commands for a form: each method reads its arguments from the snapshot's parameter
 * string, split on argSeparator and expanded against the snapshot's variables. It then queries an
 * Android service, the shared location listeners or a database, and writes the results back
 * through form.SetTarget. Most failures are reported through CDadosCarregados.setPrintCommand with
 * a negative code and a message, and success clears that error state. Location state lives in
 * static CDadosCarregados fields that fetchGpsFix needs set up beforehand and that
 * stopLocationUpdates tears down. selectByCode stores a code that applySelectedCode later writes
 * to a target.
 */
package com.milerel.kclientlibv40;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;

// Command handlers that read GPS, location, battery, memory and transaction data and write the results
// back to form targets.
public class ViewUpdater {
    /**
     * Separator between the positional arguments of every command's parameter string.
     */
    static final String argSeparator = CDadosCarregados.startOfTextChar;

    /**
     * Receives every result through SetTarget, and is also the Android context used for the
     * battery receiver, system services and the progress dialog.
     */
    CMyFormDlg form;
    ConnectionState helper;
    /**
     * Handler that toggleProgressDialog passes to CUtil.runOnUiThread.
     */
    Handler handler;

    /**
     * Expects 15 positional arguments: an unused number, then eight target names (lat, long, alt,
     * satellites, speed, accuracy, heading, vertical accuracy). These are followed by a timeout in
     * seconds, four array targets and a fix-timestamp target. It blocks in waitForLocation for up
     * to timeout*1000 ms, so a timeout of 30 waits 30000 ms.
     */
    void fetchGpsFix(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        // The first argument is parsed but not used
        CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        String targetLat = token.GetNextToken();
        String targetLong = token.GetNextToken();
        String targetAlt = token.GetNextToken();
        String targetSats = token.GetNextToken();
        String targetSpeed = token.GetNextToken();
        String targetAccuracy = token.GetNextToken();
        String targetHeading = token.GetNextToken();
        String targetVerticalAccuracy = token.GetNextToken();
        // Only the timeout among these arguments is evaluated; the others are taken as literal
        // target names.
        int timeout = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        String targetPrnArr = token.GetNextToken();
        String targetElevArr = token.GetNextToken();
        String targetAzimuthArr = token.GetNextToken();
        String targetSnrArr = token.GetNextToken();
        String targetFixTimestamp = token.GetNextToken();

        // Holders start empty, so any value the chosen wait call does not fill is written to its
        // target as an empty string.
        StringHolder lat = new StringHolder("");
        StringHolder lon = new StringHolder("");
        StringHolder alt = new StringHolder("");
        StringHolder sats = new StringHolder("");
        StringHolder speed = new StringHolder("");
        StringHolder accuracy = new StringHolder("");
        StringHolder heading = new StringHolder("");
        StringHolder prn = new StringHolder("");
        StringHolder vertical = new StringHolder("");
        StringHolder elev = new StringHolder("");
        StringHolder azimuth = new StringHolder("");
        StringHolder fixTimestamp = new StringHolder("");
        int status;

        // Without a location manager from an earlier connect command there is nothing to wait on,
        // so this reports and returns before any listener is touched.
        if (CDadosCarregados.locationManager == null) {
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -1, "Call GPSConnect first!", "1.1722", snapshot.index);
            return;
        }
        // cursorMode picks the source: 1 requires the GPS provider and 2 the network provider,
        // while any other value skips this check. isProviderEnabled can throw, which is reported
        // below as a separate error.
        try {
            if (CDadosCarregados.cursorMode == 1
                    && !CDadosCarregados.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                CDadosCarregados.setPrintCommand(
                        getErrorState(snapshot), -1, "GPS is disabled!", "1.1723", snapshot.index);
                return;
            }
            if (CDadosCarregados.cursorMode == 2
                    && !CDadosCarregados.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                CDadosCarregados.setPrintCommand(
                        getErrorState(snapshot), -1, "Network location is disabled!", "1.2021", snapshot.index);
                return;
            }
        } catch (Exception e) {
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -1, "Error checking for GPS provider status!", "1.1724", snapshot.index);
            return;
        }

        // In GPS mode the lighter gpsListener wait is used unless the script named at least one
        // extended target (accuracy, heading, vertical accuracy, PRN, elevation or azimuth), which
        // only screenState's wait fills. The SNR and timestamp targets do not affect this choice.
        if (CDadosCarregados.cursorMode == 1) {
            if (targetAccuracy.equals("") && targetHeading.equals("") && targetVerticalAccuracy.equals("")
                    && targetPrnArr.equals("") && targetElevArr.equals("") && targetAzimuthArr.equals("")) {
                status = CDadosCarregados.gpsListener.waitForLocation(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, fixTimestamp, null);
            } else {
                status = CDadosCarregados.screenState.waitForLocation(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, accuracy, heading, prn, vertical, elev, azimuth, fixTimestamp, null);
            }
        } else if (CDadosCarregados.cursorMode == 2) {
            // The network wait fills only the basic fields, so the extended outputs are set empty
            // here and later written as blanks.
            accuracy.value = "";
            heading.value = "";
            prn.value = "";
            vertical.value = "";
            elev.value = "";
            azimuth.value = "";
            status = CDadosCarregados.networkListener.waitForLocation(
                    timeout * 1000,
                    lat, lon, alt, sats, speed, fixTimestamp, null);
        } else {
            // Any other mode uses the same split as mode 1, but also hands networkListener to the
            // wait call.
            if (targetAccuracy.equals("") && targetHeading.equals("") && targetVerticalAccuracy.equals("")
                    && targetPrnArr.equals("") && targetElevArr.equals("") && targetAzimuthArr.equals("")) {
                status = CDadosCarregados.gpsListener.waitForLocation(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, fixTimestamp, CDadosCarregados.networkListener);
            } else {
                status = CDadosCarregados.screenState.waitForLocation(
                        timeout * 1000,
                        lat, lon, alt, sats, speed, accuracy, heading, prn, vertical, elev, azimuth, fixTimestamp, CDadosCarregados.networkListener);
            }
        }

        // No fix within the timeout
        if (status == 0) {
            // On timeout, only the four array-style targets are written, with whatever the wait
            // left in the holders, before the error is set; latitude, longitude and the rest keep
            // their previous values.
            form.SetTarget(targetVerticalAccuracy, vertical.value, true, true, getVars(snapshot));
            form.SetTarget(targetPrnArr, prn.value, true, true, getVars(snapshot));
            form.SetTarget(targetElevArr, elev.value, true, true, getVars(snapshot));
            form.SetTarget(targetAzimuthArr, azimuth.value, true, true, getVars(snapshot));
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -1, "Timeout waiting for GPS coordinates!", "1.557", snapshot.index);
            // The satellite count from GpsStatus is written into the PRN target, replacing the
            // value just set. Any exception here is swallowed, so the timeout error stays the
            // reported result.
            try {
                GpsStatus gpsStatus = CDadosCarregados.locationManager.getGpsStatus(null);
                form.SetTarget(targetPrnArr, CUtil.intToString(gpsStatus.getMaxSatellites()), true, true, getVars(snapshot));
            } catch (Exception error) {
                // ignore
            }
        } else {
            // Success path: every target is written, the non-zero status itself goes to the SNR
            // target, and the error state is cleared last.
            form.SetTarget(targetLat, lat.value, true, false, getVars(snapshot));
            form.SetTarget(targetLong, lon.value, true, false, getVars(snapshot));
            form.SetTarget(targetAlt, alt.value, true, true, getVars(snapshot));
            form.SetTarget(targetSats, sats.value, true, true, getVars(snapshot));
            form.SetTarget(targetSpeed, speed.value, true, false, getVars(snapshot));
            form.SetTarget(targetAccuracy, accuracy.value, false, true, getVars(snapshot));
            form.SetTarget(targetHeading, heading.value, false, true, getVars(snapshot));
            form.SetTarget(targetVerticalAccuracy, vertical.value, true, true, getVars(snapshot));
            form.SetTarget(targetPrnArr, prn.value, true, true, getVars(snapshot));
            form.SetTarget(targetElevArr, elev.value, true, true, getVars(snapshot));
            form.SetTarget(targetAzimuthArr, azimuth.value, true, true, getVars(snapshot));
            form.SetTarget(targetSnrArr, CUtil.intToString(status), true, false, getVars(snapshot));
            form.SetTarget(targetFixTimestamp, fixTimestamp.value, true, false, getVars(snapshot));

            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
    }

    /**
     * Unregisters the GPS, NMEA and network listeners and nulls all four shared location fields,
     * so a later fetchGpsFix reports that a connect is required. Calling it when already stopped
     * only clears the error state.
     */
    void stopLocationUpdates(StateSnapshot snapshot) {
        if (CDadosCarregados.locationManager != null) {
            try {
                if (CDadosCarregados.gpsListener != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.gpsListener);
                }
                if (CDadosCarregados.screenState != null) {
                    CDadosCarregados.locationManager.removeNmeaListener(CDadosCarregados.screenState);
                }
                if (CDadosCarregados.networkListener != null) {
                    CDadosCarregados.locationManager.removeUpdates(CDadosCarregados.networkListener);
                }
                // Fields are cleared only after every removal succeeds. If one throws, they keep
                // their values and the error is reported with getOrder(snapshot) rather than
                // snapshot.index.
                CDadosCarregados.screenState = null;
                CDadosCarregados.gpsListener = null;
                CDadosCarregados.networkListener = null;
                CDadosCarregados.locationManager = null;
            } catch (Exception error) {
                CDadosCarregados.setPrintCommand(
                        getErrorState(snapshot), -1, "Error removing location listener!\r\n" + error.getMessage(),
                        "1.558", getOrder(snapshot));
                return;
            }
        }
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }

    /**
     * Takes lon1, lat1, lon2 and lat2 (longitude first) as evaluated expressions, plus distance
     * and bearing targets. Both results are formatted with DoubleToString(value, 15, 5), and the
     * error state is never touched.
     */
    void calculateDistanceAndBearing(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        double lon1 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));
        double lat1 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));
        double lon2 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));
        double lat2 = CUtil.StringToDouble(evaluateText(token.GetNextToken(), getVars(snapshot)));

        String targetDistance = token.GetNextToken();
        String targetBearing = token.GetNextToken();

        double value = 0, value1 = 0, bearing = 0;

        // Inputs are divided by pixelRatio, then converted from degrees to radians.
        lon1 = lon1 / CDadosCarregados.pixelRatio;
        lat1 = lat1 / CDadosCarregados.pixelRatio;
        lon2 = lon2 / CDadosCarregados.pixelRatio;
        lat2 = lat2 / CDadosCarregados.pixelRatio;

        lon1 = lon1 * Math.PI / 180;
        lat1 = lat1 * Math.PI / 180;
        lon2 = lon2 * Math.PI / 180;
        lat2 = lat2 * Math.PI / 180;

        // Spherical law of cosines: the cosine of the central angle between the two points.
        value1 = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.cos(lon1 - lon2);

        // Arc cosine through the identity acos(x) = π/2 − atan(x / sqrt(1 − x²)). For identical
        // points x is 1, the division gives +Infinity, atan returns π/2 and the angle is 0, so the
        // distance written is 0.
        value1 = (Math.PI / 2) - Math.atan(value1 / Math.sqrt((-value1 * value1) + 1));
        // The angle in radians is multiplied by fixed constant factors to give the written
        // distance.
        value1 = value1 * 3437.74677 * 1.1508 * 1.6093470878864446 * 1000;
        form.SetTarget(targetDistance, CUtil.DoubleToString(value1, 15, 5), true, false, getVars(snapshot));

        // The central angle is recomputed the same way for use in the bearing formula.
        value = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.cos(lon1 - lon2);
        value = (Math.PI / 2) - Math.atan(value / Math.sqrt((-value * value) + 1));
        // Cosine of the initial course from point 1 toward point 2, which the next step turns into
        // an angle with the same atan-based arc cosine.
        bearing = (Math.sin(lat2) - Math.sin(lat1) * Math.cos(value))
                / (Math.cos(lat1) * Math.sin(value));
        // The sign of sin(lon2 − lon1) picks the half circle: a negative sign keeps acos in 0..π,
        // otherwise the result becomes 2π − acos. Example with both scaled latitudes 0 and the
        // second longitude larger: the numerator is 0, acos gives π/2, and the else branch yields
        // 3π/2, written as 270 degrees.
        if (Math.sin(lon2 - lon1) < 0)
            bearing = Math.atan(-bearing / Math.sqrt((-bearing * bearing) + 1))
                    + (Math.PI / 2);
        else
            bearing = ((2 * Math.PI) - (Math.atan(-bearing / Math.sqrt((-bearing * bearing) + 1)) + (Math.PI / 2)));

        bearing = bearing * 180 / Math.PI;
        form.SetTarget(targetBearing, CUtil.DoubleToString(bearing, 15, 5), true, false, getVars(snapshot));
    }

    /**
     * The parameter is evaluated once on the calling thread, and the dialog work is posted through
     * CUtil.runOnUiThread. Any existing dialog is dismissed first, so mode 1 replaces a dialog
     * rather than stacking one, and any other value just hides it.
     */
    void toggleProgressDialog(final StateSnapshot snapshot) {
        final int mode = CUtil.StringToInt(evaluateText(getParameter(snapshot), getVars(snapshot)));
        CUtil.runOnUiThread(true, handler, () -> {
            if (form.progressDialog != null) {
                form.progressDialog.dismiss();
                form.progressDialog = null;
            }
            // Mode 1 shows a dialog with an empty title and message, indeterminate and not
            // cancelable by the user.
            if (mode == 1)
                form.progressDialog = ProgressDialog.show(form, "", "", true, false);
            else {
                if (form.progressDialog != null) {
                    form.progressDialog.dismiss();
                    form.progressDialog = null;
                }
            }
        });
    }

    /**
     * Reads 17 positional target names, of which only positions 1, 2, 3, 6, 11 and 12 are used.
     * The rest are read and discarded to keep the later positions aligned.
     */
    void readBatteryStatus(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        String targetACPlugged = token.GetNextToken();
        String targetBatteryHealth = token.GetNextToken();
        String targetLevel = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        String targetVoltage = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        String targetTemperature = token.GetNextToken();
        String targetTechnology = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without listening for further updates.
        Intent batteryIntent = form.registerReceiver(null, intentFilter);

        // Plug state maps to 1 for AC, 2 for USB and 0 for unplugged; any other source or a
        // missing extra gives -1.
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
            form.SetTarget(targetACPlugged, "1", true, false, getVars(snapshot));
        else if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
            form.SetTarget(targetACPlugged, "2", true, false, getVars(snapshot));
        else if (plugged == 0)
            form.SetTarget(targetACPlugged, "0", true, false, getVars(snapshot));
        else
            form.SetTarget(targetACPlugged, "-1", true, false, getVars(snapshot));

        boolean present = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);

        // The health target combines presence, charging and health. With no battery present it is
        // 128. While charging, good, cold and dead give 5, 6 and 7, and any other health gives 4;
        // otherwise they give 1, 2 and 3, and anything else gives -1.
        if (!present) {
            form.SetTarget(targetBatteryHealth, "128", true, false, getVars(snapshot));
        } else {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (health == BatteryManager.BATTERY_HEALTH_GOOD)
                    form.SetTarget(targetBatteryHealth, "5", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_COLD)
                    form.SetTarget(targetBatteryHealth, "6", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_DEAD)
                    form.SetTarget(targetBatteryHealth, "7", true, false, getVars(snapshot));
                else
                    form.SetTarget(targetBatteryHealth, "4", true, false, getVars(snapshot));
            } else {
                if (health == BatteryManager.BATTERY_HEALTH_GOOD)
                    form.SetTarget(targetBatteryHealth, "1", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_COLD)
                    form.SetTarget(targetBatteryHealth, "2", true, false, getVars(snapshot));
                else if (health == BatteryManager.BATTERY_HEALTH_DEAD)
                    form.SetTarget(targetBatteryHealth, "3", true, false, getVars(snapshot));
                else
                    form.SetTarget(targetBatteryHealth, "-1", true, false, getVars(snapshot));
            }
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int max = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percentage uses integer division, so level 45 with scale 50 gives 90 and any
        // fraction is truncated.
        form.SetTarget(targetLevel, CUtil.intToString(level * 100 / max), true, false, getVars(snapshot));

        int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        form.SetTarget(targetVoltage, CUtil.intToString(voltage), true, false, getVars(snapshot));

        // Temperature is written raw from the "temperature" extra, or -1 if the extra is absent.
        form.SetTarget(targetTemperature, CUtil.intToString(batteryIntent.getIntExtra("temperature", -1)), true, false, getVars(snapshot));
        form.SetTarget(targetTemperature, CUtil.intToString(batteryIntent.getIntExtra("temperature", -1)), true, false, getVars(snapshot));
        // A missing technology string is reported as "-1", matching the numeric not-available
        // value used above.
        String technology = batteryIntent.getStringExtra("technology");
        if (technology == null)
            technology = "-1";

        form.SetTarget(targetTechnology, technology, true, true, getVars(snapshot));
    }

    /**
     * Takes seven positional arguments, of which only the third is a target. Writes
     * ActivityManager's availMem, the memory available on the system in bytes, as a decimal
     * string.
     */
    void readAvailableMemory(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);

        token.GetNextToken();
        token.GetNextToken();
        String targetAvailMem = token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();
        token.GetNextToken();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.form.getSystemService(CMyFormDlg.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        form.SetTarget(targetAvailMem, CUtil.LongToString(mi.availMem), true, false, getVars(snapshot));
    }

    /**
     * Builds a throwaway DbCursor on the attachment database and passes it the evaluated
     * parameter. On failure it reports -105 with the cursor's message, and the cursor is freed on
     * both paths.
     */
    void beginTransaction(StateSnapshot snapshot) {
        String eval = evaluateString(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

        if (!newCursor.beginTransaction(eval)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -105,
                    "Error in begin transaction!\n" + newCursor.errorMessage, "1.775", snapshot.index);
        } else {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
        newCursor.freeTable();
    }

    /**
     * Same pattern as beginTransaction, using commitSavepoint and error -106.
     */
    void commitTransaction(StateSnapshot snapshot) {
        String eval = evaluateString(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

        if (!newCursor.commitSavepoint(eval)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -106,
                    "Error in commit transaction!\n" + newCursor.errorMessage, "1.776", snapshot.index);
        } else {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
        newCursor.freeTable();
    }

    /**
     * Same pattern as beginTransaction, using rollbackSavepoint and error -107.
     */
    void rollbackTransaction(StateSnapshot snapshot) {
        String eval = evaluateString(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.attachmentDatabase);

        if (!newCursor.rollbackSavepoint(eval)) {
            CDadosCarregados.setPrintCommand(getErrorState(snapshot), -107,
                    "Error in rollback transaction!\n" + newCursor.errorMessage, "1.777", snapshot.index);
        } else {
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
        }
        newCursor.freeTable();
    }

    /**
     * Saves the evaluated code under the "COD" key in the terminal database. Only on success is it
     * also cached in CDadosCarregados.terminalCode, so a failed save leaves the previous code for
     * applySelectedCode.
     */
    void selectByCode(StateSnapshot snapshot) {
        String terminalCode = evaluateText(getParameter(snapshot), getVars(snapshot));
        DbCursor newCursor = new DbCursor(CDadosCarregados.terminalDatabase);

        if (!CUtil.saveParameter(newCursor, "COD", terminalCode, true)) {
            CDadosCarregados.setPrintCommand(
                    getErrorState(snapshot), -103, newCursor.errorMessage, "1.797", snapshot.index);
            newCursor.freeTable();
        } else {
            CDadosCarregados.terminalCode = terminalCode;
            CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
            newCursor.freeTable();
        }
    }

    /**
     * The raw, unevaluated parameter is the target name. An empty parameter writes nothing, and
     * the error state is never changed.
     */
    void applySelectedCode(StateSnapshot snapshot) {
        if (!getParameter(snapshot).equals("")) {
            form.SetTarget(
                    getParameter(snapshot),
                    CDadosCarregados.terminalCode, true, true, getVars(snapshot));
        }
    }

    /**
     * Takes eight arguments: an address (string), then device id, expected data type and read
     * timeout (numbers), then point-count, data-array and data-length targets, and finally an
     * evaluated separator.
     */
    void readTrackPoints(StateSnapshot snapshot) {
        CMyToken token = new CMyToken(getParameter(snapshot), argSeparator);
        String address = evaluateString(token.GetNextToken(), getVars(snapshot));
        int deviceId = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        int expectedDataType = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        int readTimeout = CUtil.StringToInt(evaluateText(token.GetNextToken(), getVars(snapshot)));
        String targetPointCount = token.GetNextToken();
        String targetDataArray = token.GetNextToken();
        String targetDataLength = token.GetNextToken();
        String targetSeparator = evaluateString(token.GetNextToken(), getVars(snapshot));

        // Control-character escapes in the separator are unescaped, and an empty result falls back
        // to "\r".
        targetSeparator = CUtil.unescapeControlChars(targetSeparator);
        if (targetSeparator.equals(""))
            targetSeparator = "\r";

        // expectedDataType is raised to at least 8, and a non-positive timeout becomes 5000,
        // before both go into the builder with the address and device id.
        if (expectedDataType < 8)
            expectedDataType = 8;
        if (readTimeout <= 0)
            readTimeout = 5000;

        com.b.a.c coordinates = com.b.a.a_2.a(
                new com.b.a.b.a_2()
                        .a(address)
                        .a((long) readTimeout)
                        .a(deviceId)
                        .b(expectedDataType)
                        .a(),
                com.b.a.a_2.a_3.UNIX);
        // A null result counts as zero points.
        int qty = 0;
        if (coordinates != null) {
            qty = coordinates.a();
        }
        form.SetTarget(targetPointCount, CUtil.intToString(qty), true, false, getVars(snapshot));

        if (qty == 0) {
            form.SetTarget(targetDataArray, "", true, true, getVars(snapshot));
            form.SetTarget(targetDataLength, "0", true, false, getVars(snapshot));
        } else {
            // Joins the first qty floats, each truncated toward zero by the int cast, with the
            // separator. Values 1.7, 2.2 and -3.9 with separator "\r" give "1\r2\r-3".
            float[] data = coordinates.c();
            String dataResult = CUtil.intToString((int) data[0]);
            for (int i = 1; i < qty; i++) {
                dataResult = dataResult + targetSeparator + CUtil.intToString((int) data[i]);
            }
            form.SetTarget(targetDataArray, dataResult, true, true, getVars(snapshot));
            // The length target comes from coordinates.b(), which is separate from the point count
            // written above.
            form.SetTarget(targetDataLength, CUtil.intToString((int) coordinates.b()), true, false, getVars(snapshot));
        }
        // The error state is cleared on every path, including a null result with zero points.
        CDadosCarregados.clearPrintCommand(getErrorState(snapshot));
    }
}
