package sleep;

/**
 * Receives the sleep dialog's choice.
 */
public interface SleepListener {
    void startSleepTimer(int minuts);

    void cancelSleepTimer();

    void syncSleepSwitch();
}
