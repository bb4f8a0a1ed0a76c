package com.elvalia.facearlib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvalia.facearlib.R;

/**
 * The change log, shown once for each version of the app.
 */
public class ChangeLog {
  private static final String PREFS = "changelog";
  private static final String KEY_VERSION = "shown_version";
  private final Context mContext;
  private final SharedPreferences mPrefs;
  private int mVersionCode;

  public ChangeLog(Context context) {
    mContext = context;
    mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      mVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (Exception e) {
      mVersionCode = 0;
    }
  }

  /** True until this version's log has been shown. */
  public boolean firstRun() {
    return mPrefs.getInt(KEY_VERSION, -1) != mVersionCode;
  }

  /** The log dialog; this version's log then counts as shown. */
  public AlertDialog getLogDialog() {
    mPrefs.edit().putInt(KEY_VERSION, mVersionCode).apply();
    return new AlertDialog.Builder(mContext)
            .setTitle(R.string.changelog_title)
            .setMessage(R.string.changelog)
            .setPositiveButton(R.string.ok, null)
            .create();
  }
}
