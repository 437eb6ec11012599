package com.elvoro.radiotemplate;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.session.MediaButtonReceiver;

/**
 * Hosts the player's media session and its notification. The native side creates the
 * RTPlayerModel inside this service once it is created.
 */
public class RTService extends Service
{
    public Bundle m_bundle;
    public MediaSessionCompat m_mediaSession;
    public RTPlayerModel playerModel;
    public RTNotificationManager m_notificationManager;
    private static final String LOG_TAG = "RTService";

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            m_bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        m_mediaSession = new MediaSessionCompat(this, LOG_TAG);
        m_mediaSession.setActive(true);
        m_notificationManager = new RTNotificationManager(this);
        m_notificationManager.register();
    }

    /**
     * Media buttons from the notification reach here through MediaButtonReceiver and go on to the
     * session's callback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        MediaButtonReceiver.handleIntent(m_mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        m_notificationManager.unregister();
        m_mediaSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
