package tomtom.platform;

import android.content.Context;

/**
 * System API for controlling DreamService.
 * <p/>
 * Applications can use this API to control the state of active dreams
 * and configure whether dreams should be activated automatically every
 * time the device goes to sleep or is docked.
 */
public class DreamManager {
    /**
     * Built from a Context. Every method throws RuntimeException as shown.
     */
    public DreamManager(Context context) { throw new RuntimeException("stub"); }

    /**
     * startDreaming and stopDreaming act on the current dream. isDreaming reports it.
     */
    public void startDreaming() { throw new RuntimeException("stub"); }

    public void stopDreaming() { throw new RuntimeException("stub"); }

    public boolean isDreaming() { throw new RuntimeException("stub"); }

    public boolean isEnabled() { throw new RuntimeException("stub"); }

    /**
     * setEnabled pairs with isEnabled.
     */
    public void setEnabled(boolean enabled) { throw new RuntimeException("stub"); }

    /** true when dreaming is activated on sleep */
    public boolean isActivatedOnSleep() { throw new RuntimeException("stub"); }

    /**
     * Pairs with isActivatedOnSleep, independent of the dock setting.
     */
    public void setActivatedOnSleep(boolean enabled) { throw new RuntimeException("stub"); }

    /** true when dreaming is activated on dock */
    public boolean isActivatedOnDock() { throw new RuntimeException("stub"); }

    /**
     * Pairs with isActivatedOnDock.
     */
    public void setActivatedOnDock(boolean enabled) { throw new RuntimeException("stub"); }

}
