package mkc.drivelinq;

import java.util.Observable;

/**
 * Tells the app's observers of application events: 1 is low memory.
 */
public class AppNotifier extends Observable {
    public void setValue(int value) {
        setChanged();
        notifyObservers(value);
    }
}
