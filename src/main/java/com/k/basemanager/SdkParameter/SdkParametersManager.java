/*
 * Stores SDK parameters fetched from a server in the "k_sp" SharedPreferences file, each under a
 * key prefixed with com_k_sdk_parameters_. insert converts each typed entry to the matching
 * preference type. shouldUpdate decides from a stored timestamp and interval whether a refresh is
 * due, and records that a refresh happened. update starts SdkParametersUpdateTask on a new thread
 * when a refresh is due. flush clears every prefixed key, debug logs the whole preferences file.
 */
package com.k.basemanager.SdkParameter;

import android.content.Context;
import android.content.SharedPreferences;

import com.k.basemanager.Logger;
import com.k.basemanager.OkHttp.Client.SdkParametersHttpClient;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkParametersManager extends ParametersInterface{

    SdkParametersHttpClient mClient;
    private Logger mLogger;

    public SdkParametersManager(SdkParametersHttpClient pClient, Logger pLogger){
        mClient = pClient;
        mLogger = pLogger;
    }

    /**
     * Removes every key that contains the prefix, including the stored last-update time and update
     * interval. After a flush, shouldUpdate sees -1 and returns true. Each removal is applied
     * separately.
     */
    final void flush(Context pContext) {
        SharedPreferences vPref = pContext.getSharedPreferences("k_sp", 0);
        Map<String, ?> vPrefMap = vPref.getAll();
        for (Map.Entry<String, ?> vPrefEntry : vPrefMap.entrySet()) {
            String vKey = vPrefEntry.getKey();
            if (vKey.contains("com_k_sdk_parameters_")) {
                vPref.edit().remove(vKey).apply();
            }
        }
    }

    /**
     * A refresh is due when no last-update time is stored or when the stored interval has passed
     * since it. Returning true also writes the current time, so a second call right after returns
     * false.
     */
    public static boolean shouldUpdate(Context pContext) {
        boolean vReturnValue = false;
        SharedPreferences vPref = pContext.getSharedPreferences("k_sp", 0);
        // A server parameter named config_update_interval inserted with type "long" lands under
        // this key and replaces the default.
        long vUpdateInterval = vPref.getLong("com_k_sdk_parameters_config_update_interval", 604800000L);
        long vLastUpdateTimestamp = vPref.getLong("com_k_sdk_parameters_last_update", -1);
        Date vNow = new Date();
        if (vLastUpdateTimestamp == -1 || (vNow.getTime() - vLastUpdateTimestamp) >= vUpdateInterval) {
            vReturnValue = true;
        }
        if (vReturnValue) {
            vPref.edit().putLong("com_k_sdk_parameters_last_update", new Date().getTime()).apply();
        }
        return vReturnValue;
    }

    /**
     * Logs every entry of the preferences file at error level, not only the SDK parameter keys.
     */
    public void debug(Context pContext) {
        mLogger.e("current parameters");
        SharedPreferences vSharedPref = pContext.getSharedPreferences("k_sp", 0);
        Map<String, ?> vPrefMap = vSharedPref.getAll();
        for (Map.Entry<String, ?> vEntry : vPrefMap.entrySet()) {
            mLogger.e("Key = " + vEntry.getKey() + ", Value = " + vEntry.getValue().toString());
        }
        mLogger.e("######################");
    }

    public void insert(Context pContext, SdkParameters pSdkParameters) {
        SharedPreferences vPref = pContext.getSharedPreferences("k_sp", 0);
        // Entries are applied one at a time. If a number fails to parse, the exception escapes and
        // entries before it stay stored.
        for (int vIndex = 0; vIndex != pSdkParameters.size(); ++vIndex) {
            SdkParameters.SdkParameterEntry vSdkParameter = pSdkParameters.get(vIndex);
            switch (vSdkParameter.getType()) {
                case "bool":
                    // Boolean.parseBoolean does not throw; any text other than "true" (ignoring
                    // case) is stored as false.
                    vPref.edit().putBoolean("com_k_sdk_parameters_" + vSdkParameter.getKey(), Boolean.parseBoolean(vSdkParameter.getValue())).apply();
                    break;
                case "int":
                    vPref.edit().putInt("com_k_sdk_parameters_" + vSdkParameter.getKey(), Integer.parseInt(vSdkParameter.getValue())).apply();
                    break;
                case "long":
                    vPref.edit().putLong("com_k_sdk_parameters_" + vSdkParameter.getKey(), Long.parseLong(vSdkParameter.getValue())).apply();
                    break;
                case "float":
                    vPref.edit().putFloat("com_k_sdk_parameters_" + vSdkParameter.getKey(), Float.parseFloat(vSdkParameter.getValue())).apply();
                    break;
                case "string":
                    vPref.edit().putString("com_k_sdk_parameters_" + vSdkParameter.getKey(), vSdkParameter.getValue()).apply();
                    break;
                case "string_dictionary":
                    try {
                        // Stores the value of the first key of each object in the array.
                        Set<String> vSet = new HashSet<String>();
                        // Example: [{"a":"x"},{},{"b":"x"},{"c":"y"}] is stored as the set {x, y].
                        // The empty object is skipped, and the duplicate x collapses in the set.
                        JSONArray vRawJSONArray = new JSONArray(vSdkParameter.getValue());
                        for (int vIndex_ = 0; vIndex_ != vRawJSONArray.length(); ++vIndex_) {
                            JSONObject vFirstElement = vRawJSONArray.getJSONObject(vIndex_);
                            if (vFirstElement.length() == 0) {
                                continue;
                            }
                            String vKey = vFirstElement.keys().next();
                            vSet.add(vFirstElement.getString(vKey));
                        }
                        vPref.edit().putStringSet("com_k_sdk_parameters_" + vSdkParameter.getKey(), vSet).apply();
                    } catch (JSONException je) {
                        // On malformed JSON this parameter is not stored, but the loop goes on
                        // with the remaining entries.
                        mLogger.e("Malformed JSON for string_dictionary. " + je.getMessage());
                    }
                    break;
                default:
                    // Unknown types are logged and skipped; nothing is written for them.
                    mLogger.e("Unknown SDK Parameter type");
                    break;
            }
        }
    }

    public void update(Context pContext) {
        // shouldUpdate stamps the time before the task runs, so the next attempt waits a full
        // interval whatever the task's outcome.
        if (shouldUpdate(pContext)) {
            (new Thread(new SdkParametersUpdateTask(this, pContext))).start();
        }
    }
}
