/*
 * Keeps one process-wide list of ObserverListener objects and passes each notification to them in
 * the order they were added. A type and message pair goes to observerUpdate, and a DataEvent goes
 * to observerUpdata.
 */
package com.pelnotra.data.sdk.observer;

import com.pelnotra.data.sdk.data.DataEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * common observer
 */
public class ObserverSubject implements SubjectListener {
    //全局变量
    private static volatile ObserverSubject mInstance = null;

    /**
     * A plain list that keeps duplicates, so a listener added twice is called twice per
     * notification; null entries are skipped when notifying.
     */
    private List<ObserverListener> listeners = new ArrayList<>();

    //单例的核心部分双重检验锁
    public static ObserverSubject getInstance() {
        // The volatile field lets this unlocked check see a fully built instance, and the second
        // check inside the lock stops two threads from each creating one.
        if (mInstance == null) {
            synchronized (ObserverSubject.class) {
                if (mInstance == null) {
                    mInstance = new ObserverSubject();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void add(ObserverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void notifyObserver(int type, String message) {
        for (ObserverListener observer : listeners) {
            if (observer != null) {
                observer.observerUpdate(type, message);
            }
        }
    }

    @Override
    public void notifyObserver(DataEvent dataEvent) {
        for (ObserverListener observer : listeners) {
            if (observer != null) {
                observer.observerUpdata(dataEvent);
            }
        }
    }

    @Override
    public void remove(ObserverListener listener) {
        if (listener != null) {
            // Only the first matching entry is removed, so a listener added twice stays registered
            // once; a null argument is ignored.
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }
}
