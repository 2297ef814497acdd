package com.evriza.capptain;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * This is a Binder interface: any call can throw RemoteException if the remote process dies, so
 * each caller must handle it.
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
}
