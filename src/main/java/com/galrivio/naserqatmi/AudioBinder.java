package com.galrivio.naserqatmi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What the app's services return from onBind: a reference to the service itself, so a screen in
 * the same process calls it directly. It is weak, so a held binder does not keep the service.
 */
public class AudioBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
