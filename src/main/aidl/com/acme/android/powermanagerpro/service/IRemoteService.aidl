package com.acme.android.powermanagerpro.service;

import com.acme.android.powermanagerpro.service.IRemoteServiceCallback;

/** Calls from the screens to the background service */
interface IRemoteService {
    void registerCallback(IRemoteServiceCallback cb);
    void unregisterCallback(IRemoteServiceCallback cb);
    long getState();
    long getEventCount();
    int getBatteryLevel();
    int getBatteryVoltage();
    int getBatteryHealth();
    long getActiveProfile();
    void resetActiveProfile();
    boolean getMonitorEnabled();
    void setMonitorEnabled(boolean enable);
    boolean toggleMonitorEnabled();
    void writeToCSV(String path);
    void clearEventsTable();
}
