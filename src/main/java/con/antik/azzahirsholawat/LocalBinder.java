/*
 * A bound client casts the IBinder it receives and calls getService to reach the service object
 * directly, as the test does with AudioCacheService.
 */
package con.antik.azzahirsholawat;

import android.os.Binder;

/**
 * The Binder handed to a client that binds to a service in this process: it gives the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
