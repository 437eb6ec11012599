/*
 * Runs with Robolectric and plays the native side's part, printing what comes back at each step.
 * It creates the service, attaches a player model with pointer 1001 whose like request prints,
 * puts a playing track on the session and prints the notification's title, text and action labels.
 * It then sends the last action, runs a location settings check through an RPAppPosition whose
 * result prints, grants fine location and prints whether the service now counts as having location
 * permission.
 */
package com.elvoro.radiotemplate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.location.LocationManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.eldavan.RPAppPosition;
import ru.eldavan.RPServicePosition;

/**
 * The example: does the native side's part and prints what comes back.
 * Run it with `mvn -B test -Dtest=RadioExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioExample
{
    @Test
    public void run() throws Exception
    {
        RTService service = Robolectric.buildService(RTService.class).create().get();
        // Only likeRequest is overridden, so only the like request prints.
        new RTPlayerModel(service, 1001, true, true)
        {
            @Override
            public void likeRequest(long pointer)
            {
                System.out.println("native side: like for player " + pointer);
            }
        };
        MediaMetadataCompat track = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Morning Show")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Radio One")
                .build();
        service.m_mediaSession.setMetadata(track);
        // Robolectric has no session service to hand the metadata to the controller: do its part.
        shadowOf((MediaController) service.m_mediaSession.getController().getMediaController())
                .setMetadata((MediaMetadata) track.getMediaMetadata());
        service.m_mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                .setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT).build());

        // PAUSE and SKIP_TO_NEXT give the actions Pause, Next, Dislike and Like, as RTServiceTest
        // expects.
        Notification notification = service.m_notificationManager.updateNotification(true);
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions)
        {
            System.out.println("  action: " + action.title);
        }
        // The last action is Like, so this prints "native side: like for player 1001" once the
        // main looper runs.
        notification.actions[notification.actions.length - 1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Location is on, so settingsCheck is expected to report true at once, without a dialog.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        new RPAppPosition(activity, 2002)
        {
            @Override
            public void settingsCheckResult(long pointer, boolean res)
            {
                System.out.println("native side: location settings for " + pointer + ": " + res);
            }
        }.settingsCheck();
        // The user grants fine location.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Expected to print true, as location was switched on above and fine location is now
        // granted.
        System.out.println("service has location permission: " + RPServicePosition.hasPermission(service));
    }
}
