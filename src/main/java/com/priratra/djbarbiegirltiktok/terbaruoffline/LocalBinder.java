/*
 * Returned from a service's onBind so a client in the same process can call getService directly.
 */
package com.priratra.djbarbiegirltiktok.terbaruoffline;

import android.os.Binder;

/**
 * Hands a service running in this process to a client bound to it.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service){
		this.service = service;
	}

	public T getService(){
		return service;
	}
}
