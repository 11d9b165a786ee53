/*
 * Stand-in for Motorola's FM radio service interface (com.motorola.android.fmradio.IFMRadioService, the AIDL
 * interface of the system FM service that RadioMotorolaAdapter binds with the action
 * "com.motorola.android.fmradio.FMRADIO_SERVICE"). It has the calls RadioMotorolaAdapter makes. The tuner is a device
 * and is not rebuilt, so this is the interface only. Stub.asInterface gives back a service that lives in the same
 * process (a Stub); for any other binder it answers null, because no cross-process proxy is rebuilt.
 * The service reports the outcome of each command through IFMRadioServiceCallback.onCommandComplete.
 */
package com.motorola.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFMRadioService extends IInterface {

    abstract class Stub extends Binder implements IFMRadioService {

        private static final String DESCRIPTOR = "com.motorola.android.fmradio.IFMRadioService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFMRadioService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike the AIDL-generated Stub, which
            // wraps it in a proxy.
            return local instanceof IFMRadioService ? (IFMRadioService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Turns the tuner on (band 0).
     */
    void enable(int band) throws RemoteException;

    void disable() throws RemoteException;

    boolean isFmOn() throws RemoteException;

    /**
     * Tunes to a frequency in kHz.
     */
    void tune(int frequency) throws RemoteException;

    /**
     * 1 mutes, 0 unmutes.
     */
    void setMute(int mode) throws RemoteException;

    /**
     * Sends the sound to the headset (0) or the speaker (1).
     */
    void setFMRouting(int routing) throws RemoteException;

    void notifyFMStatus(boolean on) throws RemoteException;

    void registerCallback(IFMRadioServiceCallback callback) throws RemoteException;

    void unregisterCallback(IFMRadioServiceCallback callback) throws RemoteException;
}
