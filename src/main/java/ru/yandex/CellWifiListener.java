/*
 * Gathers the phone's current GSM cell identity, radio signal strength and a summary of nearby
 * Wi-Fi access points into a LocationInfo. The constructor registers this object with
 * TelephonyManager for cell-location and signal-strength callbacks. Those callbacks keep lac, cid,
 * signalStrength and hasSignal up to date, and the constructor also splits the network operator
 * code into mcc and mnc. collectInfo reads these fields together with the latest Wi-Fi scan
 * results and asks for a fresh scan at most every 30 seconds, using the static lastScanTime shared
 * by all instances. stop unregisters the callbacks.
 */
package ru.yandex;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public final class CellWifiListener extends PhoneStateListener {

  /**
   * When false, wifi is never fetched and stays null, so collectInfo adds no Wi-Fi data.
   */
  private final boolean wifiEnabled;

  private TelephonyManager telephony;
  private WifiManager wifi;

  private int signalStrength;
  private int lac, cid;
  private String mcc, mnc;
  private boolean hasSignal = false;

  /**
   * Set only as the constructor's last step, so it stays false if any step before it threw;
   * collectInfo returns null in that case.
   */
  private volatile boolean ready = false;
  // time of the last Wi-Fi scan request, in ms
  public static volatile long lastScanTime = 0;

  public CellWifiListener(final Context context, final boolean wifiEnabled) {
    // Resetting the shared timestamp makes the first collectInfo of a new listener request a scan
    // at once, because t - 0 exceeds 30000.
    lastScanTime = 0;
    this.wifiEnabled = wifiEnabled;
    try {
      telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      telephony.listen(CellWifiListener.this,
          PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);

      // The operator code is the three-character MCC followed by the MNC, e.g. "25001" gives mcc
      // "250" and mnc "01"; with three or fewer characters there is no MNC, so cell data is
      // dropped and the callbacks are unregistered again.
      String net = telephony.getNetworkOperator();
      if (net == null || net.length() <= 3) {
        mnc = mcc = null;
        telephony.listen(CellWifiListener.this, PhoneStateListener.LISTEN_NONE);
      } else {
        mcc = net.substring(0, 3);
        mnc = net.substring(3);
      }

      if (wifiEnabled)
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

      ready = true;

    } catch (Exception e) {
    }
  }

  public int getSignalStrength(final boolean raw) {
    if (raw)
      return signalStrength;
    // Converts ASU to dBm, e.g. asu 15 gives -113 + 30 = -83; the unknown value 99 would give 85,
    // which is why callers also get hasSignal.
    return -113 + 2 * signalStrength;
  }

  public void stop() {
    telephony.listen(CellWifiListener.this, PhoneStateListener.LISTEN_NONE);
    telephony = null;
  }

  public LocationInfo collectInfo() {

    // Gives a constructor still running on another thread one 300 ms grace period before giving up
    // with null.
    if (!ready) {
      try {
        Thread.sleep(300);
      } catch (Exception e) {
      }
      if (!ready)
        return null;
    }

    LocationInfo info = null;
    try {

      // Cell fields are reported only when the operator code was parsed.
      if (mcc != null && mnc != null) {
        info = new LocationInfo();
        info.cid = cid;
        info.lac = lac;
        info.mcc = mcc;
        info.mnc = mnc;
        info.signalStrength = getSignalStrength(false);
        info.hasSignal = hasSignal;
      }

      // A LocationInfo is created even without cell data, so Wi-Fi alone is enough for a result.
      if (wifi != null && wifi.isWifiEnabled()) {
        List<ScanResult> lastScan = wifi.getScanResults();
        if (info == null)
          info = new LocationInfo();

        if (lastScan != null && lastScan.size() > 0) {
          // Each entry is the upper-cased BSSID without colons, a colon and the level, joined by
          // commas, e.g. "00:1a:2b:3c:4d:5e" at -60 becomes "001A2B3C4D5E:-60".
          StringBuilder sb = new StringBuilder(200);
          int n = lastScan.size();
          for (int i = 0; i < n; i++) {
            ScanResult res = lastScan.get(i);
            for (char ch : res.BSSID.toUpperCase().toCharArray())
              if (ch != ':')
                sb.append(ch);
            sb.append(':');
            sb.append(res.level);
            if (i < n - 1)
              sb.append(',');
          }
          info.wifiScan = sb.toString();
        } else
          info.wifiScan = null;

        // a clock set back resets the timestamp; otherwise rescan at most every 30 s
        long t = System.currentTimeMillis();
        if (lastScanTime > t)
          lastScanTime = t;
        else if (t - lastScanTime > 30000)
          try {
            // The timestamp is stored before startScan, so even a failing call waits another 30 s
            // before the next attempt.
            lastScanTime = t;
            wifi.startScan();
          } catch (Throwable e) {
            try {
              Thread.sleep(300);
            } catch (Exception ee) {
            }
          }
      }

    } catch (Throwable tt) {
    }

    // Null when neither cell nor Wi-Fi data was available.
    return info;
  }

  @Override
  public void onCellLocationChanged(final CellLocation location) {
    // Only GSM locations update lac and cid; any other kind leaves the previous values in place.
    if (location != null && location instanceof GsmCellLocation) {
      GsmCellLocation cellLocation = (GsmCellLocation) location;
      lac = cellLocation.getLac();
      cid = cellLocation.getCid();
    }
  }

  @Override
  public void onSignalStrengthChanged(final int asu) {
    // hasSignal stays false until a strength report arrives, and is false while the radio
    // reports 99, the unknown value.
    hasSignal = asu != 99;
    signalStrength = asu;
  }
}
