package com.lorveria.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ErrorResponse;
import com.lorveria.metadata.ErrorStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's requests to its backend (DeviceConfig's API URL, with its key and the device id as
 * headers): JSON posts, one at a time on a worker thread; the callback hears on the main thread of
 * the JSON answer (onSuccess), of an error status (onError) or of no answer at all (onFailure).
 */
public class NetworkClient {

    public interface ResponseCallback {
        void onSuccess(Context context, JSONObject response);

        void onFailure(Context context);

        void onError(Context context, ErrorResponse error);
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Context context;
    private final String apiUrl;
    private final String apiKey;
    private final String deviceId;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final ErrorsApi errorsApi = new ErrorsApi();

    public NetworkClient(Context context, String apiUrl, String apiKey, String deviceId) {
        if (apiUrl == null || apiUrl.length() == 0) {
            throw new IllegalStateException("No backend address: the app's manifest lacks the com.lorveria.API_URL meta-data");
        }
        this.context = context.getApplicationContext();
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl : apiUrl + "/";
        this.apiKey = apiKey;
        this.deviceId = deviceId;
    }

    public void postDeviceData(JSONObject deviceData, ResponseCallback callback) {
        post("device", deviceData, callback);
    }

    public void fetchCmpConfig(Context context, JSONObject payload, ResponseCallback callback) {
        post("cmp/config", payload, callback);
    }

    /** The consent audit, for the given consent pages; force asks the backend to keep it even unchanged. */
    public void sendCmpData(Context context, JSONObject payload, String[] vendorFilters, boolean force, ResponseCallback callback) {
        StringBuilder filters = new StringBuilder();
        for (String filter : vendorFilters) {
            filters.append(filters.length() == 0 ? "" : ",").append(filter == null ? "" : filter);
        }
        try {
            post("cmp/data?filter=" + URLEncoder.encode(filters.toString(), "UTF-8") + "&force=" + force, payload, callback);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendGeoData(JSONObject payload, ResponseCallback callback) {
        post("geodata", payload, callback);
    }

    public ErrorsApi getErrorsApi() {
        return errorsApi;
    }

    /** Sends the errors the ErrorStore keeps; those the backend took are dropped from it. */
    public static final class ErrorsApi {
        public void postErrors(final Context context, String gaid, String deviceId, NetworkClient client) {
            final ErrorStore store = new ErrorStore(context);
            final JSONArray errors = store.getErrors();
            if (errors.length() == 0) {
                return;
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("gaid", gaid).put("deviceId", deviceId).put("errors", errors);
            } catch (JSONException e) {
                return;
            }
            client.post("errors", payload, new ResponseCallback() {
                public void onSuccess(Context context, JSONObject response) {
                    store.remove(errors.length());
                }

                public void onFailure(Context context) {
                }

                public void onError(Context context, ErrorResponse error) {
                }
            });
        }
    }

    void post(final String path, final JSONObject body, final ResponseCallback callback) {
        WORKER.execute(new Runnable() {
            public void run() {
                final JSONObject[] answer = new JSONObject[1];
                final ErrorResponse[] error = new ErrorResponse[1];
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("X-Api-Key", apiKey == null ? "" : apiKey);
                    connection.setRequestProperty("X-Device-Id", deviceId);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write((body == null ? "{}" : body.toString()).getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    Scanner scanner = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
                    String text;
                    try {
                        text = scanner.hasNext() ? scanner.next() : "";
                    } finally {
                        scanner.close();
                    }
                    if (status < 400) {
                        answer[0] = text.trim().length() == 0 ? new JSONObject() : new JSONObject(text);
                    } else {
                        error[0] = new ErrorResponse("backend " + path, "HTTP " + status, text, status);
                    }
                } catch (IOException | JSONException e) {
                    LogManager.warn("NetworkClient", path + ": " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                mainThread.post(new Runnable() {
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (answer[0] != null) {
                            callback.onSuccess(context, answer[0]);
                        } else if (error[0] != null) {
                            callback.onError(context, error[0]);
                        } else {
                            callback.onFailure(context);
                        }
                    }
                });
            }
        });
    }
}
