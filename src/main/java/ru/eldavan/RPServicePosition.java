/*
 * Static check, usable from any Context such as a service, that position can be read: it returns
 * true only when a location manager exists, location services are enabled and ACCESS_FINE_LOCATION
 * is granted.
 */
package ru.eldavan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

public class RPServicePosition
{
    private static final String LOG_TAG = RPServicePosition.class.getSimpleName();

    public static boolean hasPermission(Context context)
    {
        Log.d(LOG_TAG, "Position: Has permission request");
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(lm == null)
        {
            Log.d(LOG_TAG, "Position: Has permission lm is null");
            return false;
        }
        // A disabled location setting returns false before the permission is checked.
        if (!LocationManagerCompat.isLocationEnabled(lm))
        {
            Log.d(LOG_TAG, "Position: Has permission location is disabled");
            return false;
        }
        else
        {
            return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
