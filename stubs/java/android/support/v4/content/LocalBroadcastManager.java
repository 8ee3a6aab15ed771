package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's LocalBroadcastManager: broadcasts stay in the app and reach,
 * on the main thread, each registered receiver whose filter matches.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // Unlike the support library, which keeps its first instance for the whole process, this
        // stub replaces the instance, with no receivers, whenever a different application context
        // asks for it, as when a new test application is made.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Registration registration : new ArrayList<>(registrations)) {
                if (registration.receiver == receiver) {
                    registration.removed = true;
                    registrations.remove(registration);
                }
            }
        }
    }

    /** Delivers the intent later on the main thread; true when some receiver's filter matched. */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> matching = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matching.add(registration);
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matching) {
                    if (!registration.removed) {
                        registration.receiver.onReceive(context, intent);
                    }
                }
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean removed;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
