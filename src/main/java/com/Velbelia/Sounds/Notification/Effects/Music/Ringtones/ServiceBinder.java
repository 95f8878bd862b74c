/*
 * Holds one reference for its whole life. getService returns it unchanged, and the caller casts
 * it, as the tests cast it to CacheApi.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/**
 * The binder onBind returns: a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
