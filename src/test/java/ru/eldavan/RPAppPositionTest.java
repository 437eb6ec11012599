/*
 * Robolectric tests for RPAppPosition, built on a set-up activity and subclassed so that its
 * result callbacks record "kind pointer value" strings into m_results. settingsCheck is expected
 * to report true straight away when location is on; otherwise it shows a dialog, where No reports
 * false and Yes opens the location settings and reports nothing. permissionRationaleCheck is
 * expected to show its dialog only when no rationale should be shown, with Yes opening the app's
 * details screen. The answer helper checks a dialog's title and message by string resource before
 * pressing the given button.
 */
package ru.eldavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RPAppPositionTest
{
    private final List<String> m_results = new ArrayList<>();
    private Activity m_activity;
    private RPAppPosition m_position;

    /** Does the native side's part: creates the checker and receives its results. */
    @Before
    public void setUp()
    {
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pointer 7 is what every recorded result carries, for example "settings 7 true".
        m_position = new RPAppPosition(m_activity, 7)
        {
            @Override
            public void settingsCheckResult(long pointer, boolean res)
            {
                m_results.add("settings " + pointer + " " + res);
            }

            @Override
            public void permissionRationaleCheckResult(long pointer, boolean res)
            {
                m_results.add("rationale " + pointer + " " + res);
            }
        };
    }

    private void setLocationEnabled(boolean enabled)
    {
        shadowOf((LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    /** Checks the shown dialog's texts and presses one of its buttons. */
    private void answer(int titleId, int messageId, int button)
    {
        // Reads the most recently shown dialog, so each call must follow the check that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_activity.getString(titleId), shadowOf(dialog).getTitle().toString());
        assertEquals(m_activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets the button's click work run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsCheckReportsLocationOrAsks()
    {
        setLocationEnabled(true);
        // With location on this reports true at once and shows no dialog.
        m_position.settingsCheck();
        setLocationEnabled(false);
        m_position.settingsCheck();
        // Answering No is what produces "settings 7 false".
        answer(R.string.open_position_settings, R.string.position_settings_description, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("settings 7 true", "settings 7 false"), m_results);
    }

    @Test
    public void settingsCheckYesOpensLocationSettings()
    {
        setLocationEnabled(false);
        m_position.settingsCheck();
        answer(R.string.open_position_settings, R.string.position_settings_description, DialogInterface.BUTTON_POSITIVE);
        // Yes is expected to open the location settings and send no result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());
        assertEquals(List.of(), m_results);
    }

    @Test
    public void permissionRationaleCheckAsksOnlyWithoutRationale()
    {
        m_position.permissionRationaleCheck();
        answer(R.string.permission_required, R.string.position_premission_description, DialogInterface.BUTTON_NEGATIVE);
        m_position.permissionRationaleCheck();
        answer(R.string.permission_required, R.string.position_premission_description, DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for the app's own package, through a package URI.
        assertEquals("package:ru.eldavan", details.getDataString());

        // Clears earlier dialogs, so the null check below can only pass if this call shows none.
        ShadowAlertDialog.reset();
        // With a rationale to show, no dialog is expected.
        shadowOf(m_activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        m_position.permissionRationaleCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Three rationale checks are expected to produce just two results, both false.
        assertEquals(List.of("rationale 7 false", "rationale 7 false"), m_results);
    }
}
