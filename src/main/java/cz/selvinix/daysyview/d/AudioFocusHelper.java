/*
 * Claims audio focus for the music stream and reports focus gain or loss to the playback manager
 * as AudioEvent values. The constructor records the current music volume. After focus is granted,
 * requestFocus sets the stream to 60% of its maximum. abandonFocus releases focus and puts the
 * recorded volume back, so it undoes what a granted requestFocus changed.
 */
package cz.selvinix.daysyview.d;

import android.content.Context;
import android.media.AudioManager;

import cz.selvinix.daysyview.ttrs.DaysyPlaybackManager;

/**
 * Requests and abandons audio focus for the music stream and forwards focus changes
 * to the playback manager.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = DaysyLog.tag("AudioTools");

    private AudioManager audioManager  ;
    private final Context context;
    private final DaysyPlaybackManager listener;
    /**
     * Music volume read once in the constructor. It is what abandonFocus restores, not the volume
     * before the latest requestFocus.
     */
    private int savedVolume = 0;

    public AudioFocusHelper(Context context, DaysyPlaybackManager listener) {
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no audio service this stays 0, and requestFocus and abandonFocus then do nothing.
        if (audioManager!=null)        this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        DaysyLog.debug(TAG, "audio focus changed to", focusChange);
        // All three loss kinds, the duckable one included, are reported as a full loss. Gains are
        // not handled here because requestFocus reports its own gain.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.handleEvent(AudioEvent.AUDIO_FOCUS_LOST, context);
                break;
        }
    }

    public void requestFocus() {
        if (audioManager != null) {

            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // For example, a maximum of 15 gives (int)(15 * 0.6F) = 9. Flag 0 shows no volume
                // UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6F), 0);
                listener.handleEvent(AudioEvent.AUDIO_FOCUS_GAINED, context);
            } else {
                // A denied request is handed back and reported to the listener as a loss.
                this.audioManager.abandonAudioFocus(this);
                listener.handleEvent(AudioEvent.AUDIO_FOCUS_LOST, context);
            }
        }
    }

    public void abandonFocus() {
        if (this.audioManager != null) {
            this.audioManager.abandonAudioFocus(this);
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0);
        }
    }
}
