/*
 * Contract for a subject that registers observers and broadcasts DataEvents or typed messages.
 */
package com.pelnotra.data.sdk.observer;

import com.pelnotra.data.sdk.data.DataEvent;

/**
 * 被观察者
 */
public interface SubjectListener {
    void add(ObserverListener listener);
    void notifyObserver(int type, String message);
    void notifyObserver(DataEvent dataEvent);
    void remove(ObserverListener listener);
}
