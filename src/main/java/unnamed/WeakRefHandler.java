/*
 * Runs messages on the main looper and gives handling code its owner through getOwner(), which
 * reads the weak reference afresh on every call, so each use must check the result.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so pending messages do not keep a finished
 * service or activity alive. getOwner() is null once the owner is gone.
 */
public class WeakRefHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakRefHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}
