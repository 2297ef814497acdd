/*
 * Carries each ICapptainService call across a binder. A Proxy writes the interface token and then
 * each argument into a Parcel, and sends it with that method's transaction code. On the service
 * side, Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * real implementation. Strings travel as Parcel strings, booleans as ints of 0 or 1, and Bundles
 * behind a one-int null flag through the shared readBundle and writeBundle pair. Every reply
 * starts with an exception header, which the client's readException turns back into a thrown
 * exception, so both sides must agree on the descriptor, the codes and the field order.
 */
package com.evriza.capptain;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every call is a transact with flags 0, not a one-way call, so even the void methods block the
 * caller until the service has run and replied. Across processes any of them can throw
 * RemoteException, for example when the service's process has died.
 */
public interface ICapptainService extends IInterface {
    void endActivity() throws RemoteException;

    void endJob(String jobId) throws RemoteException;

    String getDeviceId() throws RemoteException;

    Bundle getInfo() throws RemoteException;

    void sendAppInfo(Bundle appInfo) throws RemoteException;

    void sendC2DMRegistrationId(String registrationId, boolean unregistered) throws RemoteException;

    void sendError(String errorId, Bundle errorInfo) throws RemoteException;

    void sendEvent(String eventId, Bundle eventInfo) throws RemoteException;

    void sendJobError(String jobId, String errorId, Bundle errorInfo) throws RemoteException;

    void sendJobEvent(String jobId, String eventId, Bundle eventInfo) throws RemoteException;

    void sendMessageToDevice(String messageTarget, String messageTargetIndex, String messageContent) throws RemoteException;

    void sendReachFeedback(String feedbackType, String feedbackId, String feedbackText, Bundle feedbackInfo) throws RemoteException;

    void sendSessionError(String errorId, Bundle errorInfo) throws RemoteException;

    void sendSessionEvent(String eventId, Bundle eventInfo) throws RemoteException;

    void sendXMPPMessage(Bundle extras) throws RemoteException;

    void startActivity(String activityName, Bundle activityInfo) throws RemoteException;

    void startJob(String jobId, Bundle jobInfo) throws RemoteException;

    /**
     * The binder side, in the shape aidl gives it: a service returns a subclass of Stub from onBind,
     * and a client turns the binder it is handed into the interface with asInterface (the object
     * itself in the same process, a Proxy across processes).
     */
    abstract class Stub extends Binder implements ICapptainService {
        /**
         * Written as the token at the head of every request by Proxy.start and checked by
         * enforceInterface; it is also the answer to INTERFACE_TRANSACTION. Client and service
         * must carry the same string, or every call fails the token check.
         */
        static final String DESCRIPTOR = "com.evriza.capptain.ICapptainService";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, one per method, and both sides look
         * them up by these names. onTransact treats TRANSACTION_startJob as the highest code, so a
         * new method needs the next number and an updated range check there.
         */
        static final int TRANSACTION_endActivity = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_endJob = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDeviceId = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendAppInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendC2DMRegistrationId = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendError = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendEvent = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_sendJobError = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_sendJobEvent = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendMessageToDevice = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_sendReachFeedback = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_sendSessionError = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendSessionEvent = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_sendXMPPMessage = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_startActivity = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_startJob = IBinder.FIRST_CALL_TRANSACTION + 16;

        /**
         * attachInterface registers this object under DESCRIPTOR, which is what lets
         * queryLocalInterface in asInterface find it when client and service share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. When the binder belongs to this process, queryLocalInterface
         * hands back the Stub itself and calls go straight to it with no parceling. Otherwise the
         * binder is wrapped in a Proxy that marshals every call.
         */
        public static ICapptainService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICapptainService) {
                return (ICapptainService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Answers the descriptor query without any token check, passes codes outside the
         * interface's range to Binder's default handling, and for the rest verifies the token
         * before decoding. For example, FIRST_CALL_TRANSACTION + 17 is above TRANSACTION_startJob
         * and goes to super.onTransact untouched.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < IBinder.FIRST_CALL_TRANSACTION || code > TRANSACTION_startJob) {
                return super.onTransact(code, data, reply, flags);
            }
            // Consumes the token that Proxy.start wrote; a request carrying another interface's
            // token throws SecurityException here, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // Each case reads fields in exactly the order its Proxy method wrote them.
            // sendJobError, for instance, reads jobId, then errorId, then the flagged Bundle;
            // swapping two reads on one side only would hand the wrong string to each parameter.
            switch (code) {
                case TRANSACTION_endActivity:
                    endActivity();
                    // The no-exception header always goes before any result, because Proxy.call
                    // runs readException first and only then reads the value.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_endJob:
                    endJob(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getDeviceId:
                    // The result is fetched before the header is written, so a failure inside
                    // getDeviceId leaves no success header in the reply.
                    String getDeviceIdResult = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(getDeviceIdResult);
                    return true;
                case TRANSACTION_getInfo:
                    Bundle getInfoResult = getInfo();
                    reply.writeNoException();
                    writeBundle(reply, getInfoResult);
                    return true;
                case TRANSACTION_sendAppInfo:
                    sendAppInfo(readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendC2DMRegistrationId:
                    // The boolean arrives as an int, and any non-zero value reads as true; Proxy
                    // writes 1 or 0.
                    sendC2DMRegistrationId(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendError:
                    sendError(data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendEvent:
                    sendEvent(data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendJobError:
                    sendJobError(data.readString(), data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendJobEvent:
                    sendJobEvent(data.readString(), data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendMessageToDevice:
                    sendMessageToDevice(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendReachFeedback:
                    sendReachFeedback(data.readString(), data.readString(), data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendSessionError:
                    sendSessionError(data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendSessionEvent:
                    sendSessionEvent(data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendXMPPMessage:
                    sendXMPPMessage(readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startActivity:
                    startActivity(data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startJob:
                    startJob(data.readString(), readBundle(data));
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Reads the one-int flag written by writeBundle: 0 means the sender passed null and no
         * Bundle bytes follow; anything else means a full Bundle comes next.
         */
        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        /**
         * A null Bundle costs a single int 0; a present one is an int 1 followed by the Bundle's
         * own parcel form. The flag is what lets readBundle return null without reading past the
         * end of the argument.
         */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        /** Sends each call through the binder of a service in another process. */
        static class Proxy implements ICapptainService {
            /**
             * The binder of the service in the other process; each transact goes through it and
             * asBinder returns it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the request and checks the reply's exception header; on success the caller
             * owns the returned reply and must recycle it. The request Parcel is recycled in every
             * case, so callers never touch data after this call. On failure the reply is recycled
             * before rethrowing, so no pooled Parcel leaks on that path either.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Throws the exception the service side recorded in the reply header, so
                    // remote failures surface from the caller's method call.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request begins with the interface token, which onTransact's enforceInterface
             * expects as the first thing in the Parcel.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void endActivity() throws RemoteException {
                Parcel data = start();
                // For void methods the reply carries nothing past the header that call already
                // checked, so it is recycled at once.
                call(TRANSACTION_endActivity, data).recycle();
            }

            @Override
            public void endJob(String jobId) throws RemoteException {
                Parcel data = start();
                data.writeString(jobId);
                call(TRANSACTION_endJob, data).recycle();
            }

            @Override
            public String getDeviceId() throws RemoteException {
                // getDeviceId sends no arguments, only the token.
                Parcel data = start();
                Parcel reply = call(TRANSACTION_getDeviceId, data);
                // The value is read inside try/finally so the reply returns to the pool even when
                // reading it throws.
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bundle getInfo() throws RemoteException {
                Parcel data = start();
                Parcel reply = call(TRANSACTION_getInfo, data);
                try {
                    // Returns null when the service wrote the 0 flag for a null result.
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void sendAppInfo(Bundle appInfo) throws RemoteException {
                Parcel data = start();
                writeBundle(data, appInfo);
                call(TRANSACTION_sendAppInfo, data).recycle();
            }

            @Override
            public void sendC2DMRegistrationId(String registrationId, boolean unregistered) throws RemoteException {
                Parcel data = start();
                data.writeString(registrationId);
                // Encodes the boolean as 1 or 0, matching the readInt() != 0 test in onTransact.
                data.writeInt(unregistered ? 1 : 0);
                call(TRANSACTION_sendC2DMRegistrationId, data).recycle();
            }

            @Override
            public void sendError(String errorId, Bundle errorInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(errorId);
                writeBundle(data, errorInfo);
                call(TRANSACTION_sendError, data).recycle();
            }

            @Override
            public void sendEvent(String eventId, Bundle eventInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(eventId);
                writeBundle(data, eventInfo);
                call(TRANSACTION_sendEvent, data).recycle();
            }

            @Override
            public void sendJobError(String jobId, String errorId, Bundle errorInfo) throws RemoteException {
                Parcel data = start();
                // jobId goes before errorId; onTransact reads the two strings in that same order.
                data.writeString(jobId);
                data.writeString(errorId);
                writeBundle(data, errorInfo);
                call(TRANSACTION_sendJobError, data).recycle();
            }

            @Override
            public void sendJobEvent(String jobId, String eventId, Bundle eventInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(jobId);
                data.writeString(eventId);
                writeBundle(data, eventInfo);
                call(TRANSACTION_sendJobEvent, data).recycle();
            }

            @Override
            public void sendMessageToDevice(String messageTarget, String messageTargetIndex, String messageContent) throws RemoteException {
                Parcel data = start();
                data.writeString(messageTarget);
                data.writeString(messageTargetIndex);
                data.writeString(messageContent);
                call(TRANSACTION_sendMessageToDevice, data).recycle();
            }

            @Override
            public void sendReachFeedback(String feedbackType, String feedbackId, String feedbackText, Bundle feedbackInfo) throws RemoteException {
                Parcel data = start();
                // The three strings are written before the Bundle, in parameter order, matching
                // the reads in onTransact's sendReachFeedback case.
                data.writeString(feedbackType);
                data.writeString(feedbackId);
                data.writeString(feedbackText);
                writeBundle(data, feedbackInfo);
                call(TRANSACTION_sendReachFeedback, data).recycle();
            }

            @Override
            public void sendSessionError(String errorId, Bundle errorInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(errorId);
                writeBundle(data, errorInfo);
                call(TRANSACTION_sendSessionError, data).recycle();
            }

            @Override
            public void sendSessionEvent(String eventId, Bundle eventInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(eventId);
                writeBundle(data, eventInfo);
                call(TRANSACTION_sendSessionEvent, data).recycle();
            }

            @Override
            public void sendXMPPMessage(Bundle extras) throws RemoteException {
                Parcel data = start();
                writeBundle(data, extras);
                call(TRANSACTION_sendXMPPMessage, data).recycle();
            }

            @Override
            public void startActivity(String activityName, Bundle activityInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(activityName);
                writeBundle(data, activityInfo);
                call(TRANSACTION_startActivity, data).recycle();
            }

            @Override
            public void startJob(String jobId, Bundle jobInfo) throws RemoteException {
                Parcel data = start();
                data.writeString(jobId);
                writeBundle(data, jobInfo);
                call(TRANSACTION_startJob, data).recycle();
            }
        }
    }
}
