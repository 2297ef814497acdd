package com.garvofen.flashcode.service;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garvofen.flashcode.model.RegieModel;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.utils.RalveniaConfigs;
import com.garvofen.ralvenia.utils.Utils;
import com.garvofen.switcher.AnalyticsLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad selection: asks the ad-selection service (AnalyticsLogger.getAdSelectionUrl) which ad
 * networks to try, in order, and how many minutes to leave between two ads (kept as the
 * "regie_delay" setting), then tells the handler. Without a network, or without an answer, the
 * selection is empty.
 */
public class WsSelectionRegie {

    private final RalveniaApplication application;
    private final Handler handler;
    private final List<RegieModel> regies = new ArrayList<RegieModel>();

    public WsSelectionRegie(RalveniaApplication application, Handler handler, Activity activity) {
        this.application = application;
        this.handler = handler;
    }

    public void start() {
        if (!Utils.isNetworkAvailable(application)) {
            handler.sendEmptyMessage(0);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("os", "android");
                    params.put("lang", Locale.getDefault().getLanguage());
                    HttpURLConnection connection = (HttpURLConnection) new URL(Utils.generateGetUrlFromMap(AnalyticsLogger.getAdSelectionUrl(), params))
                            .openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    JSONObject answer;
                    try {
                        InputStream in = connection.getInputStream();
                        try {
                            Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A");
                            answer = new JSONObject(text.hasNext() ? text.next() : "{}");
                        } finally {
                            in.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    new RalveniaConfigs(application).setConfig("regie_delay", answer.optInt("delay", 0));
                    JSONArray list = answer.optJSONArray("regies");
                    synchronized (regies) {
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject regie = list.getJSONObject(i);
                            regies.add(new RegieModel(regie.getString("name"), regie.optString("image", null), regie.optString("url", null)));
                        }
                    }
                } catch (Exception e) {
                    Log.w("WsSelectionRegie", "No ad selection: " + e);
                }
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /** The ad networks to try, in order. */
    public List<RegieModel> jsonReturned() {
        synchronized (regies) {
            return new ArrayList<RegieModel>(regies);
        }
    }
}
