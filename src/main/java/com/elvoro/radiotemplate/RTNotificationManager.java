/*
 * Builds and posts the single ongoing media-style notification for RTService from its media
 * session's current metadata and playback state, and turns taps on its buttons into playback or
 * rating commands. The constructor prepares every action button and, on API 26+, the notification
 * channel. register() must run before the notification is shown so the delete and thumb broadcasts
 * reach their receivers, and unregister() undoes it. updateNotification() rebuilds the
 * notification through getNotification() and records in m_isDisplayed whether it is showing; the
 * delete receiver clears that flag and stops the service when the user dismisses it.
 */
package com.elvoro.radiotemplate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.Arrays;
import java.util.Objects;

public class RTNotificationManager
{
    protected RTService m_service;
    protected NotificationManagerCompat m_notificationManager = null;
    /**
     * Last notification built by updateNotification; null until metadata and playback state are
     * both available, and set back to null when a rebuild finds either missing.
     */
    protected Notification m_notification = null;
    /**
     * True once the notification has been posted and the service started; it gates non-forced
     * updates and lets the delete receiver act only once per display.
     */
    protected boolean m_isDisplayed = false;
    private static final String LOG_TAG = "RTNotificationManager";

    /**
     * Single fixed id, so each notify() replaces the previous notification instead of adding
     * another.
     */
    protected static final int NOTIFICATION_ID = 3565;

    /**
     * Shared by the delete intent and the cancel button, so both ways of dismissing land in
     * m_deletedReceiver.
     */
    protected static final String RT_NOTIFICATION_DELETED_ACTION = "RT_NOTIFICATION_DELETED";

    protected NotificationCompat.Action m_pauseAction = null;
    protected NotificationCompat.Action m_playAction = null;
    protected NotificationCompat.Action m_skipNextAction = null;
    protected NotificationCompat.Action m_skipPreviousAction = null;
    protected NotificationCompat.Action m_stopAction = null;
    protected NotificationCompat.Action m_thumbDownAction = null;
    protected NotificationCompat.Action m_thumbUpAction = null;

    protected final BroadcastReceiver m_deletedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The flag check turns repeated delete broadcasts into no-ops, so stopSelf() runs once
            // per shown notification.
            if (m_isDisplayed)
            {
                m_isDisplayed = false;
                m_service.stopSelf();
            }
        }
    };

    /**
     * Receives the thumb-down button broadcast built in the constructor; the intent carries no
     * data, so the receiver simply forwards to the player model.
     */
    protected final BroadcastReceiver m_thumbDownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_service.playerModel.dislike();
        }
    };

    protected final BroadcastReceiver m_thumbUpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            m_service.playerModel.like();
        }
    };

    RTNotificationManager(RTService service)
    {
        m_service = service;

        // Transport buttons send media-button intents through MediaButtonReceiver, so they reach
        // the media session as PAUSE, PLAY, skip or STOP commands rather than passing through
        // receivers in this class. Icon ids and labels come from the service's bundle, where a
        // missing key yields 0 or null.
        m_pauseAction = new NotificationCompat.Action(
                m_service.m_bundle.getInt("radiotemplate.ic_pause"), m_service.m_bundle.getString("radiotemplate.label_pause"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_PAUSE));

        m_playAction = new NotificationCompat.Action(m_service.m_bundle.getInt("radiotemplate.ic_play"), m_service.m_bundle.getString("radiotemplate.label_play"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_PLAY));

        m_skipNextAction = new NotificationCompat.Action(m_service.m_bundle.getInt("radiotemplate.ic_skip_next"), m_service.m_bundle.getString("radiotemplate.label_skip_next"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        m_skipPreviousAction = new NotificationCompat.Action(m_service.m_bundle.getInt("radiotemplate.ic_skip_previous"), m_service.m_bundle.getString("radiotemplate.label_skip_previous"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        m_stopAction = new NotificationCompat.Action(m_service.m_bundle.getInt("radiotemplate.ic_stop"), m_service.m_bundle.getString("radiotemplate.label_stop"),
                MediaButtonReceiver.buildMediaButtonPendingIntent(m_service, PlaybackStateCompat.ACTION_STOP));

        // Thumb buttons use plain broadcasts limited to this package by setPackage, and they only
        // arrive once register() has run. They share request code 0 and no flags with the delete
        // broadcast, but their distinct actions keep the PendingIntents separate.
        Intent thumbDownIntent = new Intent("RT_THUMB_DOWN_ACTION");
        thumbDownIntent.setPackage(m_service.getPackageName());
        PendingIntent thumbDownPendingIntent =
                PendingIntentCompat.getBroadcast(m_service, 0, thumbDownIntent, 0, false);

        m_thumbDownAction = new NotificationCompat.Action(m_service.m_bundle.getInt("radiotemplate.ic_thumb_down"), m_service.m_bundle.getString("radiotemplate.label_thumb_down"),
                thumbDownPendingIntent);

        Intent thumbUpIntent = new Intent("RT_THUMB_UP_ACTION");
        thumbUpIntent.setPackage(m_service.getPackageName());
        PendingIntent thumbUpPendingIntent =
                PendingIntentCompat.getBroadcast(m_service, 0, thumbUpIntent, 0, false);

        m_thumbUpAction = new NotificationCompat.Action(m_service.m_bundle.getInt("radiotemplate.ic_thumb_up"), m_service.m_bundle.getString("radiotemplate.label_thumb_up"),
                thumbUpPendingIntent);

        m_notificationManager = NotificationManagerCompat.from(m_service);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            NotificationChannel channel = new NotificationChannel(m_service.m_bundle.getString("radiotemplate.channel_id"),
                    m_service.m_bundle.getString("radiotemplate.channel_name"), NotificationManager.IMPORTANCE_LOW);
            // Low importance means no sound, and no badge leaves the launcher icon unmarked.
            channel.setShowBadge(false);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) m_service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void register()
    {
        // All three receivers are registered as not exported; the intents aimed at them name this
        // app's package, so they are still delivered.
        ContextCompat.registerReceiver(m_service, m_deletedReceiver, new IntentFilter(RT_NOTIFICATION_DELETED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(m_service, m_thumbDownReceiver, new IntentFilter("RT_THUMB_DOWN_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(m_service, m_thumbUpReceiver, new IntentFilter("RT_THUMB_UP_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregister()
    {
        // Runs in reverse order of register(); each receiver must already be registered, or
        // unregisterReceiver throws IllegalArgumentException.
        m_service.unregisterReceiver(m_thumbUpReceiver);
        m_service.unregisterReceiver(m_thumbDownReceiver);
        m_service.unregisterReceiver(m_deletedReceiver);
    }

    public Notification updateNotification()
    {
        return updateNotification(false);
    }

    /**
     * isForce posts even when nothing is shown yet; otherwise the call only refreshes a
     * notification already on screen and does nothing after the user has dismissed it.
     */
    public Notification updateNotification(boolean isForce)
    {
        if (isForce || m_isDisplayed)
        {
            m_notification = getNotification();
            if (m_notification != null)
            {
                m_notificationManager.notify(NOTIFICATION_ID, m_notification);
                if (!m_isDisplayed)
                {
                    // The first posting also starts the service, so it stays started until the
                    // delete receiver calls stopSelf(); setting m_isDisplayed afterwards makes
                    // later calls skip this.
                    m_service.startService(new Intent(m_service.getApplicationContext(), RTService.class));
                    m_isDisplayed = true;
                }
            }
        }
        // Returns the notification just built, or null when getNotification found no metadata or
        // state; when neither forced nor displayed, it returns whatever was built last.
        return m_notification;
    }

    private Notification getNotification()
    {
        MediaControllerCompat controller = m_service.m_mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        PlaybackStateCompat playbackState = controller.getPlaybackState();

        // Without both metadata and playback state there is nothing to show, so null tells
        // updateNotification not to post.
        if (mediaMetadata == null || playbackState == null)
        {
            return null;
        }

        MediaDescriptionCompat description = mediaMetadata.getDescription();
        Bitmap art = description.getIconBitmap();
        // Falls back to the bundle's default art resource when the session supplies no bitmap.
        if (art == null)
        {
            art = BitmapFactory.decodeResource(m_service.getResources(), m_service.m_bundle.getInt("radiotemplate.ic_default_art"));
        }

        // requireNonNull throws if the bundle has no channel id, instead of building against a
        // null channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_service, Objects.requireNonNull(m_service.m_bundle.getString("radiotemplate.channel_id")));

        // The compact view shows the transport buttons only. The middle play, pause or stop button
        // is always added, hence a count starting at 1, and each supported skip adds one. Example:
        // with previous and next supported, the actions are prev 0, pause 1, next 2, giving
        // indexes {0,1,2}; with only next, they are pause 0, next 1, giving {0,1}. Thumb buttons
        // are added after these, so their indexes never fall in the copied prefix.
        int[] compactActionIndexes = {0, 1, 2};
        int compactActionsCnt = 1;
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        {
            builder.addAction(m_skipPreviousAction);
            compactActionsCnt++;
        }
        // The middle button shows pause when the state allows pausing, otherwise stop if that is
        // allowed, otherwise play; exactly one of them is added.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) == PlaybackStateCompat.ACTION_PAUSE)
        {
            builder.addAction(m_pauseAction);
        }
        else
        {
            if ((playbackState.getActions() & PlaybackStateCompat.ACTION_STOP) == PlaybackStateCompat.ACTION_STOP)
            {
                builder.addAction(m_stopAction);
            }
            else
            {
                builder.addAction(m_playAction);
            }
        }
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        {
            builder.addAction(m_skipNextAction);
            compactActionsCnt++;
        }

        // Thumb buttons appear only in the expanded view, and only when the player model reports
        // the feature.
        if (m_service.playerModel.hasDislikeFeature())
        {
            builder.addAction(this.m_thumbDownAction);
        }

        if (m_service.playerModel.hasLikeFeature())
        {
            builder.addAction(this.m_thumbUpAction);
        }

        // One PendingIntent serves as both the swipe-away delete intent and the MediaStyle cancel
        // button.
        Intent intent = new Intent(RT_NOTIFICATION_DELETED_ACTION);
        intent.setPackage(m_service.getPackageName());
        PendingIntent pendingIntent =
                PendingIntentCompat.getBroadcast(m_service, 0, intent, 0, false);

        final androidx.media.app.NotificationCompat.MediaStyle notificationStyle =
                new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(Arrays.copyOf(compactActionIndexes, compactActionsCnt))
                    .setMediaSession(m_service.m_mediaSession.getSessionToken())
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(pendingIntent);

        builder.setStyle(notificationStyle);

        // HIGH priority matters only on versions without channels; on API 26+ the channel's LOW
        // importance applies instead. Public visibility shows the title and artist on the lock
        // screen.
        return builder
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDeleteIntent(pendingIntent)
                .setSmallIcon(m_service.m_bundle.getInt("radiotemplate.ic_notification"))
                .setContentIntent(controller.getSessionActivity())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }
}
