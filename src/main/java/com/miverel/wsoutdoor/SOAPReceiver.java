/*
 * Relays results sent to this ResultReceiver: Android calls onReceiveResult on the given Handler's
 * thread, and each result goes to whichever Receiver was set last, or is dropped while none is
 * set.
 */
package com.miverel.wsoutdoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries SOAPHelper's results back to the Handler's thread and hands each one to the Receiver that was set.
 */
public class SOAPReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public SOAPReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) mReceiver.onReceiveResult(resultCode, resultData);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
