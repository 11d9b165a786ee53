/*
 * Stand-in for Motorola's FM radio service callback interface (com.motorola.android.fmradio, AIDL). Through it
 * IFMRadioService reports the outcome of its commands to RadioMotorolaAdapter. The adapter handles these
 * command codes: 0 enable, 1 tune, 4 rssi, 5 start seek, 6 stop seek, 10 disable, 25 parameter info; value is
 * the frequency in kHz. This is the interface only, plus the Stub that the adapter extends.
 */
package com.motorola.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFMRadioServiceCallback extends IInterface {

    /**
     * Without onTransact, calls from another process never reach onCommandComplete, unlike an
     * AIDL-generated Stub.
     */
    abstract class Stub extends Binder implements IFMRadioServiceCallback {

        private static final String DESCRIPTOR = "com.motorola.android.fmradio.IFMRadioServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onCommandComplete(int command, int status, String value) throws RemoteException;
}
