// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager: broadcasts
// inside this process only, delivered on the main thread to each receiver whose IntentFilter
// matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// a new Application (a new process) gets a new manager
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			// The library keeps its first manager for the process; this stub replaces it, losing
			// registrations, when the application context changes.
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
			for (int i = registrations.size() - 1; i >= 0; i--) {
				if (registrations.get(i).receiver == receiver) {
					registrations.remove(i);
				}
			}
		}
	}

	/** Queues the intent for every matching receiver; true when at least one matched. */
	public boolean sendBroadcast(Intent intent) {
		final List<BroadcastReceiver> matched = new ArrayList<>();
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					matched.add(registration.receiver);
				}
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		final Intent delivered = new Intent(intent);
		mainHandler.post(new Runnable() {
			public void run() {
				for (BroadcastReceiver receiver : matched) {
					// a receiver unregistered since the broadcast was sent no longer gets it
					if (isRegistered(receiver)) {
						receiver.onReceive(appContext, delivered);
					}
				}
			}
		});
		return true;
	}

	private boolean isRegistered(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (Registration registration : registrations) {
				if (registration.receiver == receiver) {
					return true;
				}
			}
			return false;
		}
	}
}
