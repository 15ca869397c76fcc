/*
 * Reads the serving cell once, at construction, from the system TelephonyManager. Cell id and area
 * code are taken only when the location is a GsmCellLocation. The operator string is split into
 * its first three chars and the rest. Fields keep -1 or an empty string when the data is missing.
 */
package ru.yandex;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public final class CellInfo {
  public int cid;
  public int lac;
  public String networkCode;
  public String countryCode;

  CellInfo(Context context) {
    cid = -1;
    lac = -1;
    networkCode = "";
    countryCode = "";

    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    final CellLocation cellLocation = tm.getCellLocation();
    if (cellLocation instanceof GsmCellLocation) {
      final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
      cid = gsmCellLocation.getCid();
      lac = gsmCellLocation.getLac();
    }

    final String sim = tm.getNetworkOperator();
    // E.g. "25001" gives country "250" and network "01"; a string shorter than three chars leaves
    // both empty.
    if (sim != null && sim.length() >= 3) {
      countryCode = sim.substring(0, 3);
      networkCode = sim.substring(3);
    }
  }

  public static CellInfo create(Context context) {
    return new CellInfo(context);
  }
}
