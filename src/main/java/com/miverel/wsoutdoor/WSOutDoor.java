/*
 * Holds one request's arguments and, on each send, starts SOAPHelper with a fresh SOAPReceiver
 * whose callback routes result code 1 to handleData and code 2 to handleError, which pass the text
 * on to the Receiver.
 */
package com.miverel.wsoutdoor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;

/**
 * Wraps SOAPHelper calls: adds the current token to the parameters and dispatches the results to a Receiver.
 */
public class WSOutDoor {

    private final Context context;
    private final String server;
    private final String function;
    private final HashMap<String,String> params;
    private final Receiver receiver;

    public WSOutDoor(Context context, String server, String function, HashMap<String,String> params, Receiver receiver) {
        this.context = context;
        this.server = server;
        this.function = function;
        this.params = params;
        this.receiver = receiver;
    }

    /**
     * new Handler() needs a Looper on the calling thread, so send must be called from such a
     * thread, for example the main thread.
     */
    public void send() {

        // Writes sJeton into the caller's own map; SOAPHelper replaces this value with its current
        // token when it builds the request.
        params.put("sJeton", SOAPHelper.getToken());

        SOAPReceiver soapReceiver = new SOAPReceiver(new Handler());
        soapReceiver.setReceiver(new SOAPReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Code 1 carries the reply under "data" and code 2 the error text under
                // "response"; any other code is ignored.
                switch (resultCode) {
                    case 1:
                        handleData(resultData);
                        break;
                    case 2:
                        handleError(resultData);
                        break;
                }
            }
        });

        SOAPHelper.startService(context, server, function, params, soapReceiver);
    }

    private void handleData(Bundle bundle) {
        // A null bundle or a null receiver drops the result without any callback.
        if (bundle != null) {
            String data = bundle.getString("data");
            if (receiver != null) receiver.onDataReceived(data);
        }
    }

    private void handleError(Bundle bundle) {
        if (bundle != null) {
            String error = bundle.getString("response");
            if (receiver != null) receiver.onErrorReceived(error);
        }
    }

    public interface Receiver {
        void onDataReceived(String data);
        void onErrorReceived(String error);
    }
}
