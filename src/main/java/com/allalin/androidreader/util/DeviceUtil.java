/*
 * Gathers device facts for the rest of the app: a per-install identifier kept in the "UUID_DB"
 * preferences, model and form-factor names, GPS and SIM presence, external storage sizes and the
 * largest EGL pbuffer width. The methods are static and independent; getUUID is the one that
 * writes state, and askGeolocationPermission routes a WebView location request through a dialog to
 * its callback.
 */
package com.allalin.androidreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.GeolocationPermissions;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class DeviceUtil {

  private static int statusBarHeight = -1;
  private static int navigationBarHeight = -1;

  private static String mDeviceType;

  /**
   * Returns the stored identifier; the first call builds it as the MD5 hex of ANDROID_ID joined
   * with the package name, so it stays the same for one device and app, and records the install
   * time in seconds.
   */
  public static String getUUID(Context mContext) {
    SharedPreferences uuidSettings = mContext.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
    String res = uuidSettings.getString("uuid", "");

    if (res.equals("")) {
      SharedPreferences.Editor uuideditor = uuidSettings.edit();
      String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
      res = md5(androidId + mContext.getPackageName());
      uuideditor.putString("uuid", res);
      uuideditor.putLong("install_date", System.currentTimeMillis() / 1000);
      uuideditor.commit();
    }
    return res;
  }

  private static String md5(String inp) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
      // Each digest byte becomes two hex digits, so the 16-byte MD5 gives 32 characters,
      // lowercased at the end.
      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest(inp.getBytes()))
        sb.append(String.format("%02X", Byte.valueOf(b)));
      return sb.toString().toLowerCase();
    } catch (NoSuchAlgorithmException e) {
      TMLog.e(DeviceUtil.class, e);
      // Callers get null when the MD5 algorithm is unavailable.
      return null;
    }
  }

  public static String getDeviceType() {
    // Maps the best-fitting publication layout for this screen to a name such as "android10" or
    // "phone_m".
    return PublicationUtil.getDeviceType();
  }

  public static String getDeviceModel() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  public static boolean hasGPSSupport(Context mContext) {
    // Checks that a GPS provider exists, not that it is switched on.
    return ((LocationManager) mContext.getSystemService("location")).getAllProviders().contains("gps");
  }

  /** Asks the user whether the web page of origin may use the device location. */
  public static void askGeolocationPermission(Context mContext, final String origin, final GeolocationPermissions.Callback callback) {
    // The dialog cannot be cancelled, so only its two buttons answer the callback; the final false
    // asks WebView not to remember the choice.
    new AlertDialog.Builder(mContext)
        .setMessage(mContext.getString(R.string.geolocationPrompt, origin))
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            callback.invoke(origin, true, false);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            callback.invoke(origin, false, false);
          }
        })
        .show();
  }

  public static boolean externalMemoryAvailable() {
    return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
  }

  public static long getTotalDiskSpace() {
    // Returns 0 when external storage is not mounted; the int block count is multiplied by a long
    // block size, so the product is computed in long.
    long totalBlocks = 0;
    if (externalMemoryAvailable()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      totalBlocks = stat.getBlockCount() * blockSize;

    }
    return totalBlocks;
  }

  public static long getFreeDiskSpace() {
    long freeBlocks = 0;
    if (externalMemoryAvailable()) {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      freeBlocks = stat.getAvailableBlocks() * blockSize;

    }
    return freeBlocks;
  }

  public static long getUsedDiskSpace() {
    // Reads the volume twice, so a change in free space between the calls shows up in the result.
    return getTotalDiskSpace() - getFreeDiskSpace();
  }

  @SuppressWarnings("deprecation")
  public static int getMaxTextureSize() {
    EGL10 egl = (EGL10) EGLContext.getEGL();
    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    int[] version = new int[2];
    egl.eglInitialize(display, version);

    int[] totalConfigurations = new int[1];
    // The first call passes no array to learn how many configurations exist, which sizes the array
    // for the second call.
    egl.eglGetConfigs(display, null, 0, totalConfigurations);

    EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
    egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

    int[] textureSize = new int[1];
    int maximumTextureSize = 0;

    for (int i = 0; i < totalConfigurations[0]; i++) {
      // The largest maximum pbuffer width over all configurations is taken as the texture limit.
      egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

      if (maximumTextureSize < textureSize[0])
        maximumTextureSize = textureSize[0];

    }

    egl.eglTerminate(display);
    // Never reports less than 2048: configs reporting 1024 still give 2048, while 4096 gives 4096.
    return Math.max(maximumTextureSize, 2048);
  }

  public static boolean isTelephonyEnabled(final Context context) {
    TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    // True only when a telephony service exists and the SIM is in the ready state.
    return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
  }
}
