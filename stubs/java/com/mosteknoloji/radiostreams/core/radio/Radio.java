/*
 * Stand-in for the radiostreams library's Radio, which no registry serves: a small replacement
 * that hands a station's stream URL to android.media.MediaPlayer.
 */
package com.mosteknoloji.radiostreams.core.radio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class Radio {

    /** Marks a listener that RadioService keeps for the radio's changes. */
    public interface RadioChangeListener {
    }

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final String mUrl;
    private boolean mPrepared = false;

    public Radio(String url) {
        mUrl = url;
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /** Blocks until the stream plays; throws when it cannot be opened. */
    public void play() throws IOException {
        if (!mPrepared) {
            mPlayer.setDataSource(mUrl);
            mPlayer.prepare();
            mPrepared = true;
        }
        mPlayer.start();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void pause() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void setVolume(float volume) {
        mPlayer.setVolume(volume, volume);
    }

    public void release() {
        mPlayer.release();
    }
}
