/*
 * Checks that RPServicePosition.hasPermission returns true only when location is on and fine
 * location is granted, toggling each in turn: granted but off gives false, granted and on gives
 * true, and on but denied gives false again.
 */
package ru.eldavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RPServicePositionTest
{
    @Test
    public void hasPermissionNeedsLocationOnAndFineLocationGranted()
    {
        Application context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setLocationEnabled(false);
        assertFalse(RPServicePosition.hasPermission(context));

        shadowOf(lm).setLocationEnabled(true);
        assertTrue(RPServicePosition.hasPermission(context));

        // Location stays on, so the false here comes from the denied permission alone.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(RPServicePosition.hasPermission(context));
    }
}
