package com.lorveria.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's permissions: those its manifest asks for, and the grant of each, as last seen. */
public final class PermissionsHelper {

    private PermissionsHelper() {
    }

    /** The permissions of the app's manifest; null when it names none or cannot be read. */
    public static String[] getRequestedPermissions(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Records whether the permission is granted now. */
    public static void updatePermission(Context context, String permission) {
        boolean granted = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        context.getApplicationContext().getSharedPreferences("lorveria_permissions", Context.MODE_PRIVATE).edit()
                .putBoolean(permission, granted).apply();
    }

    /** Each permission recorded, with its grant. */
    public static JSONObject getRecordedPermissions(Context context) {
        JSONObject permissions = new JSONObject();
        for (java.util.Map.Entry<String, ?> entry : context.getApplicationContext()
                .getSharedPreferences("lorveria_permissions", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                permissions.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                LogManager.error("PermissionsHelper", e.toString());
            }
        }
        return permissions;
    }
}
