/*
 * Turns media-session transport callbacks and the like and dislike calls into native requests,
 * each carrying the pointer stored at construction. Constructing it registers it with the service
 * as both the service's player model and its session's callback, so later play, pause, stop or
 * skip events on that session land here.
 */
package com.elvoro.radiotemplate;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * The native player's Java side. Requests go to the native callbacks with m_cppPointer passed
 * through unchanged.
 */
public class RTPlayerModel extends MediaSessionCompat.Callback
{
    private RTService m_service;
    private long m_cppPointer = 0;
    /**
     * Only reported through hasLikeFeature; like() sends its request whatever this holds, and
     * likewise for dislike.
     */
    private boolean m_hasLikeFeature;
    private boolean m_hasDislikeFeature;

    public RTPlayerModel(RTService service, long cppPointer, boolean hasLikeFeature, boolean hasDislikeFeature)
    {
        m_service = service;
        m_cppPointer = cppPointer;
        m_hasLikeFeature = hasLikeFeature;
        m_hasDislikeFeature = hasDislikeFeature;
        m_service.playerModel = this;
        // The service's session must already exist, as it does after the service's onCreate;
        // otherwise this dereference throws NullPointerException.
        m_service.m_mediaSession.setCallback(this);
    }

    public boolean hasLikeFeature()
    {
        return m_hasLikeFeature;
    }

    public boolean hasDislikeFeature()
    {
        return m_hasDislikeFeature;
    }

    public void like()
    {
        likeRequest(m_cppPointer);
    }

    public void dislike()
    {
        dislikeRequest(m_cppPointer);
    }

    @Override
    public void onPlay()
    {
        playRequest(m_cppPointer);
    }

    @Override
    public void onPause()
    {
        pauseRequest(m_cppPointer);
    }

    @Override
    public void onStop()
    {
        stopRequest(m_cppPointer);
    }

    @Override
    public void onSkipToNext()
    {
        skipToNextRequest(m_cppPointer);
    }

    @Override
    public void onSkipToPrevious()
    {
        skipToPreviousRequest(m_cppPointer);
    }

    /**
     * The pointer argument is the value passed to the constructor.
     */
    public native void likeRequest(long pointer);
    public native void dislikeRequest(long pointer);
    public native void playRequest(long pointer);
    public native void pauseRequest(long pointer);
    public native void stopRequest(long pointer);
    public native void skipToNextRequest(long pointer);
    public native void skipToPreviousRequest(long pointer);
}
