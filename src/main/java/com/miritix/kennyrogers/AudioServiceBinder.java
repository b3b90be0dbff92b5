package com.miritix.kennyrogers;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak, so a binder the
 * system still holds does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder {
	/**
	 * Null from get() once the service has been collected, so a client must check the result each
	 * time.
	 */
	public final WeakReference<T> serviceReference;

	public AudioServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
