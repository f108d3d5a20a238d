/*
 * Callback contract receiving either a DataEvent or a typed text message.
 */
package com.pelnotra.data.sdk.observer;

import com.pelnotra.data.sdk.data.DataEvent;

/**
 * 观察者
 */
public interface ObserverListener {
    void observerUpdata(DataEvent dataEvent);
    void observerUpdate(int type, String message);
}
