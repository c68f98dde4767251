package com.acme.android.powermanagerpro.service;

/** Specific messages for server communication (the compiled class is IRemoteServiceCallback.java) */
oneway interface IRemoteServiceCallback {
    /** Send the specified message to PowerManager */
    void sendMessage(int msgType, String message);
}
