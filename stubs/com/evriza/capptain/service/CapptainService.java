/*
 * Stand-in for the Capptain analytics service, a separate program the agent binds to and that is
 * not in the tree. It keeps every call it is sent, in order, so that a run can read them back.
 */
package com.evriza.capptain.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.evriza.capptain.ICapptainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CapptainService extends Service {

    /** One entry per call: the method's name followed by its arguments. */
    public static final List<List<Object>> RECEIVED = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static void keep(String method, Object... args) {
        List<Object> call = new ArrayList<Object>();
        call.add(method);
        call.addAll(Arrays.asList(args));
        RECEIVED.add(call);
    }

    private final ICapptainService.Stub binder = new ICapptainService.Stub() {
        @Override public void endActivity() { keep("endActivity"); }
        @Override public void endJob(String jobId) { keep("endJob", jobId); }
        @Override public String getDeviceId() { keep("getDeviceId"); return "stand-in-device"; }
        @Override public Bundle getInfo() {
            keep("getInfo");
            Bundle info = new Bundle();
            info.putInt("received", RECEIVED.size());
            return info;
        }
        @Override public void sendAppInfo(Bundle appInfo) { keep("sendAppInfo", appInfo); }
        @Override public void sendC2DMRegistrationId(String id, boolean unregistered) { keep("sendC2DMRegistrationId", id, unregistered); }
        @Override public void sendError(String errorId, Bundle info) { keep("sendError", errorId, info); }
        @Override public void sendEvent(String eventId, Bundle info) { keep("sendEvent", eventId, info); }
        @Override public void sendJobError(String jobId, String errorId, Bundle info) { keep("sendJobError", jobId, errorId, info); }
        @Override public void sendJobEvent(String jobId, String eventId, Bundle info) { keep("sendJobEvent", jobId, eventId, info); }
        @Override public void sendMessageToDevice(String target, String index, String content) { keep("sendMessageToDevice", target, index, content); }
        @Override public void sendReachFeedback(String type, String id, String text, Bundle info) { keep("sendReachFeedback", type, id, text, info); }
        @Override public void sendSessionError(String errorId, Bundle info) { keep("sendSessionError", errorId, info); }
        @Override public void sendSessionEvent(String eventId, Bundle info) { keep("sendSessionEvent", eventId, info); }
        @Override public void sendXMPPMessage(Bundle extras) { keep("sendXMPPMessage", extras); }
        @Override public void startActivity(String name, Bundle info) { keep("startActivity", name, info); }
        @Override public void startJob(String jobId, Bundle info) { keep("startJob", jobId, info); }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
