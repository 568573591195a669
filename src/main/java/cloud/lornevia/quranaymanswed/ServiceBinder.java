package cloud.lornevia.quranaymanswed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so that a client that keeps the
 * binder does not keep a destroyed service alive; clients must allow for get() returning null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients call get() each time and check for null rather than keeping the service.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
