/*
 * Runs the location checks an activity needs before using position, showing dialogs that send the
 * user to system settings. Outcomes go to native code through settingsCheckResult and
 * permissionRationaleCheckResult, together with the pointer given at construction. settingsCheck()
 * tests whether location services are on, and permissionRationaleCheck() handles the fine-location
 * permission. Both rely on the constructor having read the app metadata, since otherwise
 * m_activity stays null.
 */
package ru.eldavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

public class RPAppPosition
{
    private Activity m_activity = null;
    private Bundle m_bundle;
    /**
     * Opaque native handle passed back unchanged in every result callback; it stays 0 when
     * construction fails.
     */
    private long m_cppPointer = 0;
    private static final String LOG_TAG = RPAppPosition.class.getSimpleName();
    /**
     * Static, and overwritten by each new instance with its activity's package name.
     */
    private static String PACKAGE_NAME;

    public RPAppPosition(Activity activity, long cppPointer)
    {
        PACKAGE_NAME = activity.getPackageName();
        // If the metadata lookup throws, the constructor prints the stack trace and returns early,
        // leaving m_activity null and m_cppPointer 0.
        try
        {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
            m_bundle = appInfo.metaData;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        m_activity = activity;
        m_cppPointer = cppPointer;
    }

    public void settingsCheck()
    {
        Log.d(LOG_TAG, "App position: settings check");
        LocationManager lm = (LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service, the check reports false at once.
        if (lm == null)
        {
            Log.d(LOG_TAG, "App position: settings check lm is null");
            settingsCheckResult(m_cppPointer, false);
            return;
        }
        if (!LocationManagerCompat.isLocationEnabled(lm))
        {
            // With location disabled, yes opens the location source settings and reports nothing
            // from here, while no reports false. With location enabled, true is reported without a
            // dialog.
            new AlertDialog.Builder(m_activity)
                    .setTitle(R.string.open_position_settings)
                    .setMessage(R.string.position_settings_description)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            m_activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            settingsCheckResult(m_cppPointer, false);
                        }
                    }).show();
        }
        else
        {
           settingsCheckResult(m_cppPointer, true);
        }
    }

    public void permissionRationaleCheck()
    {
        Log.d(LOG_TAG, "App position: permission rationale check");
        // When the system would not show a rationale, the dialog offers the app details settings
        // page, where the permission can be granted by hand; yes reports nothing, and no reports
        // false.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(m_activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(m_activity)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.position_premission_description)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    m_activity.getPackageName(), null);
                            intent.setData(uri);
                            m_activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            permissionRationaleCheckResult(m_cppPointer, false);
                        }
                    }).show();
        }
        else
        {
            // When a rationale would be shown, false is reported without a dialog.
            permissionRationaleCheckResult(m_cppPointer, false);
        }
    }

    /**
     * Implemented in native code; pointer is m_cppPointer, and res is the check outcome.
     */
    public native void settingsCheckResult(long pointer, boolean res);
    public native void permissionRationaleCheckResult(long pointer, boolean res);
}
