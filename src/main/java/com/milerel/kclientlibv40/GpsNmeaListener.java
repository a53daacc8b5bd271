/*
 * Collects NMEA sentences from the Android GPS status callback and turns each complete $GPRMC
 * cycle into position, speed, course, date and time strings, plus altitude and satellite count
 * from $GPGGA. onNmeaReceived parses on the callback thread under lock. waitForFix polls the same
 * fields from the caller's thread and can fall back to a GpsLocationListener. waitForFix starts
 * with reset, so only data arriving after the call can count.
 */
package com.milerel.kclientlibv40;

import android.location.GpsStatus;

public class GpsNmeaListener implements GpsStatus.NmeaListener {

  public GpsNmeaListener() {
    super();
    reset();
  }

  public void reset() {

    synchronized (lock) {
      buffer = "";
      latitude = "";
      longitude = "";
      altitude = "";
      speed = "";
      course = "";
      date = "";
      time = "";
      satellites = "";
      rmcSentence = "";
      ggaSentence = "";
      sentence = "";
      magneticVariation = "";
      valid = false;
    }
    
  } // end reset

  /**
   * onNmeaReceived, reset and waitForFix all lock on this object.
   */
  private final Object lock = new Object();
  /**
   * Raw text received since the last parse.
   */
  String buffer = "";
  String latitude = "";
  String longitude = "";
  String altitude = "";
  String speed = "";
  String course = "";
  String date = "";
  String time = "";
  String satellites = "";
  String rmcSentence = "";
  String ggaSentence = "";
  String sentence = "";
  String magneticVariation = "";
  /**
   * True only when the last parsed cycle had an RMC with a correct checksum, status A and both
   * coordinates.
   */
  boolean valid = false;
  
  /**
   * Appends each sentence and parses only once a second $GPRMC shows that the previous cycle is
   * complete; the text from the first $GPRMC up to the second is parsed. The whole buffer is then
   * cleared, including the second $GPRMC, so the next parse needs two new ones.
   */
  @Override
  public void onNmeaReceived(long timestamp, String nmeaSentence) {

    String s1;
    int p1;
    int p2;

    synchronized (lock) {
      buffer += nmeaSentence;
      if (CUtil.countOccurrences(buffer, "$GPRMC") > 1) {
        s1 = buffer;
        buffer = "";
        p1 = s1.indexOf("$GPRMC");
        if (p1 >= 0) {
          s1 = CUtil.substringFrom(s1, p1);
          p2 = s1.indexOf("$GPRMC", 6);
          if (p2 >= 0) {
            s1 = CUtil.left(s1, p2);
            parseSentence(s1);
          }
        }
      }
    }
    
  } // end onNmeaReceived

  /**
   * Each sentence is cut at its '\r', and an RMC or GGA line without '\r' counts as absent.
   * Position fields change only when the RMC passes every check; otherwise old values remain but
   * valid is false. altitude and satellites are always reset and refilled only from a GGA with a
   * correct checksum.
   */
  private void parseSentence(String s1) {
    
    String lat;
    String longit;
    String x1;
    
    valid = false;
    
    sentence = s1;
    
    int p = sentence.indexOf("$GPRMC");
    
    if (p >= 0) {
      
      rmcSentence = CUtil.substringFrom(sentence, p);
      int p1 = rmcSentence.indexOf('\r');
      if (p1 >= 0) rmcSentence = CUtil.left(rmcSentence, p1);
      else rmcSentence = "";
      
      p = sentence.indexOf("$GPGGA");
      
      if (p >= 0) {
        ggaSentence = CUtil.substringFrom(sentence, p);
        p = ggaSentence.indexOf('\r');
        if (p >= 0) ggaSentence = CUtil.left(ggaSentence, p);
        else ggaSentence = "";
      }
      else ggaSentence = "";
      
      if (
        !rmcSentence.equals("")
        && isChecksumValid(rmcSentence)
        && CUtil.getFieldBySeparator(rmcSentence, 2, ",").toUpperCase().equals("A")
      ) {
        
        // Field 0 is the sentence tag: 1 is time, 2 status, 3 and 4 latitude and hemisphere, 5 and
        // 6 longitude and hemisphere, 7 speed in knots, 8 course, and 9 date.
        longit = CUtil.getFieldBySeparator(rmcSentence, 5, ",");
        
        if (!longit.equals("")) {
          longit = convertToDegrees(longit);
          x1 = CUtil.getFieldBySeparator(rmcSentence, 6, ",").toUpperCase();
          if (x1.endsWith("W")) longit = "-"+longit;
        }
        
        lat = CUtil.getFieldBySeparator(rmcSentence, 3, ",");
        
        if (!lat.equals("")) {
          lat = convertToDegrees(lat);
          x1 = CUtil.getFieldBySeparator(rmcSentence, 4, ",").toUpperCase();
          if (x1.equals("S")) lat = "-"+lat;
        }

        if (
          !longit.equals("")
          && !lat.equals("")
        ) {
        
          longitude = longit;
          latitude = lat;

          speed = CUtil.getFieldBySeparator(rmcSentence, 7, ",");
          // Converts knots to km/h, so 10 knots gives 18.52.
          speed = CUtil.DoubleToString(
            CUtil.StringToDouble(speed)
            * 1.852,
            12,
            0
          );

          course = CUtil.getFieldBySeparator(rmcSentence, 8, ",");
          date = CUtil.getFieldBySeparator(rmcSentence, 9, ",");
          // Reorders ddmmyy into 20yymmdd, so "230394" becomes "20940323".
          date = "20"+CUtil.right(date, 2)+CUtil.mid(date, 2, 2)+CUtil.left(date, 2);
          time = CUtil.getFieldBySeparator(rmcSentence, 1, ",");
          // Keeps hhmmss and drops fractional seconds.
          time = CUtil.left(time, 6);

          magneticVariation = "";
          
          valid = true;

        }
    
      }
      
      altitude = "";
      satellites = "";
      
      if (
        !ggaSentence.equals("")
        && isChecksumValid(ggaSentence)
      ) {
          
          // GGA field 7 is satellites in use and field 9 is altitude.
          satellites = CUtil.getFieldBySeparator(ggaSentence, 7, ",");
          altitude = CUtil.getFieldBySeparator(ggaSentence, 9, ",");
          
      }
      
    }
    
  } // end parseSentence
  
  /**
   * Polls every 200 ms for up to timeout ms. Returns 1 with the NMEA values copied once a valid
   * fix exists and more text has arrived since the parse that produced it, because each parse
   * empties buffer. Returns 2 when listener.readLocation returns nonzero, leaving the position
   * holders to it and blanking the NMEA-only outputs. Returns 0 on timeout, copying satellites and
   * the raw sentences.
   */
  public int waitForFix(
    int timeout, 
    StringHolder longitude, 
    StringHolder latitude, 
    StringHolder altitude, 
    StringHolder speed, 
    StringHolder course, 
    StringHolder date, 
    StringHolder time, 
    StringHolder satellites, 
    StringHolder rmcSentence, 
    StringHolder ggaSentence, 
    StringHolder sentence, 
    StringHolder magneticVariation, 
    GpsLocationListener listener
  ) {
    
    reset();
    if (listener != null) listener.clearLocation();
    
    long t0 = CUtil.uptimeMillis();
    long t2 = CUtil.uptimeMillis();
    
    while (t2-t0 < timeout) {
      synchronized (lock) {
        if (
          !buffer.equals("")
          && valid
        ) { 
          longitude.value = this.longitude;
          latitude.value = this.latitude;
          altitude.value = this.altitude;
          speed.value = this.speed;
          course.value = this.course;
          date.value = this.date;
          time.value = this.time;
          satellites.value = this.satellites;
          rmcSentence.value = this.rmcSentence;
          ggaSentence.value = this.ggaSentence;
          sentence.value = this.sentence;
          return 1;
        }
      }
      if (listener != null) {      
        if (
          listener.readLocation(
            longitude, 
            latitude, 
            altitude, 
            speed, 
            course,
            magneticVariation
          ) != 0
        ) {
          date.value = "";
          time.value = "";
          satellites.value = "";
          rmcSentence.value = "";
          ggaSentence.value = "";
          sentence.value = "";
          return 2;
        }
      }
      CUtil.sleepMillis(200);
      t2 = CUtil.uptimeMillis();
    }
      
    synchronized (lock) {
      satellites.value = this.satellites;
      rmcSentence.value = this.rmcSentence;
      ggaSentence.value = this.ggaSentence;
      sentence.value = this.sentence;
    }
    
    return 0;
    
  } // end waitForFix
  
  /**
   * XORs every character after the last '$' and before '*', then compares the last two hex digits
   * with the text after '*', ignoring case. The "00" prefix lets a one-digit value such as A match
   * a sent "0A".
   */
  private boolean isChecksumValid(String statement) {
    String checksum = "";
    boolean starFound = false;
    int sum = 0;
    int p = 0;
    while (p < statement.length()) {
      char ch = statement.charAt(p);
      if (starFound) checksum += String.valueOf(ch);
      else if (ch == '$') sum = 0;
      else if (ch == '*') starFound = true;
      else sum ^= ch;
      p++;
    }
    return CUtil.right("00"+checksum.toUpperCase(), 2).equals(
      CUtil.right("00"+CUtil.intToHex(sum).toUpperCase(), 2)
    );
  } // end isChecksumValid  
  
  // NMEA (d)ddmm.mmmm value to degrees
  private String convertToDegrees(String s1) {
    String s2;
    double d1;
    double d2;
    // The two digits before the point start the minutes: "4807.038" splits into 48 and 07.038,
    // giving 48 + 7.038/60 = 48.1173 before both parts are scaled by CDadosCarregados.gpsAccuracy.
    // Without a point the result is "", which parseSentence treats as no coordinate.
    int p1 = s1.indexOf('.');
    if (p1 < 0) s2 = "";
    else {
      d1 = CUtil.StringToDouble(CUtil.left(s1, p1-2));
      d2 = CUtil.StringToDouble(CUtil.substringFrom(s1, p1-2));
      d2 = d2 / 60;
      d1 = d1 * CDadosCarregados.gpsAccuracy;
      s2 = CUtil.DoubleToString(
        d2 * CDadosCarregados.gpsAccuracy + d1,
        12,
        10
      );
    }
    return s2;
  } // end convertToDegrees
  
}
