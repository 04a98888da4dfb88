/*
 * Stands in for the Android system in the Robolectric tests: it owns one instance per service
 * class, binds three service intents to them, and turns started-service intents into
 * onStartCommand calls. Tests act and then call settle(), which alternates main-looper idling,
 * delivery of one started intent and idling of the other loopers until a round finds nothing to
 * do. await() repeats settle() in real time for work on the app's own threads, such as downloads
 * from a test's HTTP server. The constructor already creates and binds the bound services, so
 * every test here builds its Host before any screen.
 */
package cloud.eltalio.kabeimamimahirmp3;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part under Robolectric, and no more: one instance per service class, the intents
 * that the app starts delivered to it in order (an IntentService's on its worker, which is waited
 * for), the binders registered for the intents that the screens and AudioService bind with, the
 * device's storage mounted, its player told about every data source (a track of TRACK_MILLIS),
 * AsyncTask work run where it is executed, and the main looper idled so that broadcasts and
 * posted work arrive. The start and the tests share it.
 */
public final class Host {

    /** How long the stand-in player takes for any track. */
    public static final int TRACK_MILLIS = 30_000;

    /**
     * The test's application; every started intent and service here goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    /**
     * Keyed by service class, so a later start or bind reaches the same instance and its state.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts every delivered start across all services, so each onStartCommand gets the next id:
     * 1, 2, 3 and on.
     */
    private int startId;

    public Host() {
        // The current playlist is static, so it is cleared here and no test sees another's.
        Podcast19624_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the thread that executes the task, before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // For each of these intents the service is created now and its onBind called once, and
        // that binder is handed out for every later bind with the intent.
        bindable(new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.START", null, app, AudioCacheService.class));
        bindable(new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.PLAY", null, app, AudioService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        system.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private Service service(ComponentName component) {
        try {
            // The intent's component names the class; a name that does not resolve becomes an
            // IllegalStateException.
            return service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service class, created on first use. */
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // IntentServices take Robolectric's IntentService builder; create() runs onCreate
            // before the instance is stored.
            service = IntentService.class.isAssignableFrom(serviceClass)
                    ? Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class)).create().get()
                    : Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Starts a service as the app would, and lets everything that follows happen. */
    public void start(Intent intent) {
        app.startService(intent);
        settle();
    }

    /** Delivers the started intents and runs the posted work until nothing is left to do now. */
    public void settle() {
        // Capped at 1000 rounds, so work that keeps posting more work fails with an exception
        // instead of hanging.
        for (int round = 0; round < 1000; round++) {
            shadowMainLooper().idle();
            Intent intent = system.getNextStartedService();
            if (intent != null) {
                // Only one started intent is delivered per round, with flags 0, so the work it
                // posts runs before the next intent.
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
            // Every other looper is idled too; what they post to the main looper keeps the round
            // from counting as idle.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // Done only when a round delivered nothing and the main looper has nothing due.
            if ((intent == null) && shadowMainLooper().isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    /** Settles until the condition holds, for work on threads of the app's own (ten seconds). */
    public void await(BooleanSupplier condition) {
        // A wall-clock deadline, since the awaited work runs on threads the loopers do not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // A short real sleep gives those threads time between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
