/*
 * Process-wide singleton holding one in-memory flag for whether the lion overlay service runs; a
 * new process starts with it false.
 */
package ethan.devs.funnyliononscreen.app;

/**
 * App-wide state. The overlay service sets whether it runs, and the settings screen reads it.
 */
public enum AppEnvironment {
    INSTANCE;

    private boolean mOverlayServiceRunning;

    public boolean isOverlayServiceRunning() {
        return mOverlayServiceRunning;
    }

    public void setOverlayServiceRunning(boolean overlayServiceRunning) {
        mOverlayServiceRunning = overlayServiceRunning;
    }
}
