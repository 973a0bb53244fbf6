package playback;

/**
 * What the player service calls back on the activity: button states and exit.
 */
public interface PlaybackListener {
    void updatePlaybackButtons(boolean rotatingBoolean, boolean pausaBoolean);

    void stopPlaybackAndExit();
}
