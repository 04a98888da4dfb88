/*
 * A binder that keeps one service and returns that same object, so a client bound in the same
 * process can call the service directly.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself, in this process.
 */
public class LocalBinder extends Binder {

    private final Service service;

    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
