// Stand-in for the maker's telemetry client. See README.md, "Stand-ins".
package com.garrobex.ddt.telemetry;

import android.os.RemoteException;
import android.util.Log;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDT;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's telemetry client: builds one named event with its attributes and sends
 * it to the log under the tag "DDT", as "application version: name {attributes}".
 */
public class CustomEventBuilder {
    public static final String TAG = "DDT";

    private final ClientInfo mClientInfo;
    private final String mName;
    private final Map<String, String> mAttributes = new TreeMap<>();
    private String mEvent;

    public CustomEventBuilder(ClientInfo clientInfo, String name) {
        mClientInfo = clientInfo;
        mName = name;
    }

    public void setAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    /**
     * Fails when the client is not initialised, the event has no name or an attribute no key.
     */
    public void build() throws EventValidationException {
        if (!DDT.isInitialized()) {
            throw new EventValidationException(EventValidationException.ERROR_NOT_INITIALIZED);
        }
        if (mName == null || mName.isEmpty()) {
            throw new EventValidationException(EventValidationException.ERROR_INVALID_NAME);
        }
        for (String key : mAttributes.keySet()) {
            if (key.isEmpty()) {
                throw new EventValidationException(EventValidationException.ERROR_INVALID_ATTRIBUTE);
            }
        }
        mEvent = mClientInfo.mApplicationName + " " + mClientInfo.mVersion + ": " + mName + " "
                + mAttributes;
    }

    public void sendEvent() throws RemoteException {
        if (mEvent == null) {
            throw new RemoteException("event not built");
        }
        Log.i(TAG, mEvent);
    }
}
