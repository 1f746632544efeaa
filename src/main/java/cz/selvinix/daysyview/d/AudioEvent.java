package cz.selvinix.daysyview.d;

/**
 * Headset and audio focus events that DaysyPlaybackManager handles.
 */
public enum AudioEvent {
    /**
     * Plugged and unplugged pair up, as do focus lost and gained.
     */
    HEADSET_PLUGGED,
    HEADSET_UNPLUGGED,
    AUDIO_FOCUS_LOST,
    AUDIO_FOCUS_GAINED
}
