/*
 * Robolectric tests that create a fresh RTService for each test and attach an RTPlayerModel whose
 * overridden native methods record "name pointer" strings into m_requests. Helpers put a track and
 * a playback state on the session, ask the notification manager for a notification and read back
 * what was posted. Tests then check the notification's texts, art, action labels and compact
 * actions, follow its intents through to recorded requests or a self-stop, and check that the
 * service's receivers, channel and session are set up on create and undone on destroy.
 */
package com.elvoro.radiotemplate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTServiceTest
{
    /**
     * Only like, dislike and pause are overridden below, so only those three requests can ever
     * appear here.
     */
    private final List<String> m_requests = new ArrayList<>();
    private ServiceController<RTService> m_controller;
    private RTService m_service;

    /** Does the native side's part: creates the player model inside the started service. */
    @Before
    public void setUp()
    {
        m_controller = Robolectric.buildService(RTService.class).create();
        m_service = m_controller.get();
        // Pointer 42 is what every recorded string ends with, for example "pause 42".
        new RTPlayerModel(m_service, 42, true, true)
        {
            @Override
            public void likeRequest(long pointer)
            {
                m_requests.add("like " + pointer);
            }

            @Override
            public void dislikeRequest(long pointer)
            {
                m_requests.add("dislike " + pointer);
            }

            @Override
            public void pauseRequest(long pointer)
            {
                m_requests.add("pause " + pointer);
            }
        };
    }

    /** Puts a track and a state with these actions on the session, as the native player does. */
    private Notification play(long actions)
    {
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Band")
                .build();
        m_service.m_mediaSession.setMetadata(metadata);
        // Stands in for the system's session service, which hands the metadata to the controller.
        shadowOf((MediaController) m_service.m_mediaSession.getController().getMediaController())
                .setMetadata((MediaMetadata) metadata.getMediaMetadata());
        // The metadata is set first and the state second, matching the order the native player
        // uses, before the notification is built from both.
        setState(actions);
        // Returns the built notification; the tests also read the posted one back through shown().
        return m_service.m_notificationManager.updateNotification(true);
    }

    private void setState(long actions)
    {
        m_service.m_mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).setActions(actions).build());
    }

    private Notification shown()
    {
        NotificationManager manager = (NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing has been posted under this ID.
        return shadowOf(manager).getNotification(RTNotificationManager.NOTIFICATION_ID);
    }

    private static String[] labels(Notification notification)
    {
        // Keeps the notification's action order, so the arrays compared against it are position by
        // position.
        return Arrays.stream(notification.actions).map(action -> action.title.toString()).toArray(String[]::new);
    }

    private static void send(PendingIntent intent) throws Exception
    {
        intent.send();
        // Runs the work that the sent intent queued on the main looper, such as broadcast
        // delivery, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationFollowsSession()
    {
        setState(PlaybackStateCompat.ACTION_PAUSE);
        // With a playback state but no metadata on the controller, no notification is returned and
        // none is posted.
        assertNull(m_service.m_notificationManager.updateNotification(true));
        assertNull(shown());

        // PAUSE and SKIP_TO_NEXT give Pause and Next; Dislike and Like follow because the model
        // was built with both features on.
        play(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        Notification notification = shown();
        assertEquals("radiotemplate_playback", notification.getChannelId());
        assertEquals("Song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap art = notification.getLargeIcon().getBitmap();
        // The track carries no art, yet a large icon is expected whose centre pixel has this
        // colour.
        assertEquals(Color.rgb(70, 90, 110), art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
        assertEquals(ru.eldavan.R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertArrayEquals(new String[] {"Pause", "Next", "Dislike", "Like"}, labels(notification));
        // The compact view is expected to show the first two actions, here Pause and Next.
        assertArrayEquals(new int[] {0, 1}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // Posting the notification is expected to start RTService itself.
        assertEquals(RTService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void middleButtonIsPauseElseStopElsePlay()
    {
        // With SKIP_TO_PREVIOUS present, Previous takes the first slot and Pause the second, even
        // though STOP is offered too.
        play(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP);
        assertArrayEquals(new String[] {"Previous", "Pause", "Dislike", "Like"}, labels(shown()));
        assertArrayEquals(new int[] {0, 1}, shown().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        // Without PAUSE the first action becomes Stop; with only PLAY left, as set next, it
        // becomes Play.
        setState(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY);
        m_service.m_notificationManager.updateNotification();
        assertEquals("Stop", shown().actions[0].title.toString());

        setState(PlaybackStateCompat.ACTION_PLAY);
        m_service.m_notificationManager.updateNotification();
        assertEquals("Play", shown().actions[0].title.toString());
    }

    /**
     * Stands in for the system's session service: a media button sent through the session's
     * controller reaches the session's own dispatcher.
     */
    private void routeMediaButtons()
    {
        // Every binder call except sendMediaButton is passed through unchanged; sendMediaButton is
        // turned into a media-button intent dispatched straight to the session, as if sent by the
        // "android" package with uid and pid 0.
        Object controller = m_service.m_mediaSession.getController().getMediaController();
        Object binder = ReflectionHelpers.getField(controller, "mSessionBinder");
        // Proxies the binder's first interface, which must be the session interface the controller
        // calls through.
        Class<?> type = binder.getClass().getInterfaces()[0];
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) ->
                {
                    if (!method.getName().equals("sendMediaButton"))
                    {
                        return method.invoke(binder, args);
                    }
                    // The key event is the second argument of sendMediaButton.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                    ReflectionHelpers.callInstanceMethod(m_service.m_mediaSession.getMediaSession(), "dispatchMediaButton",
                            ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 0)),
                            ClassParameter.from(Intent.class, intent));
                    // Tells the controller the button was delivered.
                    return true;
                }));
    }

    @Test
    public void pauseButtonReachesPlayer() throws Exception
    {
        routeMediaButtons();
        // With only PAUSE offered, the first action is Pause.
        send(play(PlaybackStateCompat.ACTION_PAUSE).actions[0].actionIntent);
        // The first start is the notification's own; the next one is MediaButtonReceiver's.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Feeds MediaButtonReceiver's intent to onStartCommand, which hands it to the session;
        // through the proxied binder it reaches onPause and then pauseRequest.
        m_controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pause 42"), m_requests);
    }

    @Test
    public void thumbsReachPlayerAsLikeAndDislike() throws Exception
    {
        // With only PAUSE offered the actions are Pause, Dislike and Like, so Dislike is at index
        // 1 and Like at index 2.
        Notification notification = play(PlaybackStateCompat.ACTION_PAUSE);
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        assertTrue(shadowOf(notification.actions[1].actionIntent).isImmutable());
        assertTrue(shadowOf(notification.actions[2].actionIntent).isImmutable());
        // Like is sent before Dislike, which fixes the order expected in m_requests.
        send(notification.actions[2].actionIntent);
        send(notification.actions[1].actionIntent);
        assertEquals(List.of("like 42", "dislike 42"), m_requests);
    }

    @Test
    public void dismissStopsServiceOncePerPost() throws Exception
    {
        Notification notification = play(PlaybackStateCompat.ACTION_PAUSE);
        assertTrue(shadowOf(notification.deleteIntent).isImmutable());
        // Dismissing the notification is expected to make the service stop itself.
        send(notification.deleteIntent);
        assertTrue(shadowOf(m_service).isStoppedBySelf());

        // Clears the shadow's stop flag so that a second stop would show up.
        ReflectionHelpers.setField(shadowOf(m_service), "selfStopped", false);
        send(notification.deleteIntent);
        // A second send of the same delete intent is expected to leave the service running.
        assertFalse(shadowOf(m_service).isStoppedBySelf());
    }

    private List<String> receiverActions()
    {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
        {
            wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        }
        // Drops any receiver action that does not start with "RT_", keeping only the service's
        // own.
        actions.removeIf(action -> !action.startsWith("RT_"));
        return actions;
    }

    @Test
    public void serviceLifeSetsUpAndUndoes()
    {
        NotificationManager manager = (NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Playback", manager.getNotificationChannel("radiotemplate_playback").getName().toString());
        assertTrue(m_service.m_mediaSession.isActive());
        // Creation is expected to register exactly these three receiver actions.
        assertEquals(List.of("RT_NOTIFICATION_DELETED", "RT_THUMB_DOWN_ACTION", "RT_THUMB_UP_ACTION"), receiverActions());

        m_controller.destroy();
        // Destroying the service is expected to unregister all of them.
        assertEquals(List.of(), receiverActions());
        // A released session has dropped its callback.
        assertNull(ReflectionHelpers.getField(m_service.m_mediaSession.getMediaSession(), "mCallback"));
    }
}
