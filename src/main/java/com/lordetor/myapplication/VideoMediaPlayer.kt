/*
 * Extends MediaPlayer as a lifecycle observer, so an owner that registers it pauses playback on
 * ON_PAUSE and restarts it on ON_RESUME.
 */
package com.lordetor.myapplication

import android.media.MediaPlayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class VideoMediaPlayer : MediaPlayer(),LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pausePlayer() {
        this.pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumePlayer() {
        this.start()
    }

}
