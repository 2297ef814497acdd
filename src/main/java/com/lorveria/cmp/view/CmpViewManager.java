package com.lorveria.cmp.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.iabtcf.encoder.TCStringEncoder;
import com.lorveria.LorveRia;
import com.lorveria.cmp.model.SPTCmpServerConfig;
import com.lorveria.helper.LogManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consent screen: the backend's consent page over the app, with "Accept all", "Refuse all"
 * and "Settings", where each purpose and vendor of the consent list has its box ("Save" keeps
 * them). The answer gives every entry of the list its consent and a new IAB consent string (the
 * consented purposes and vendors that have an IAB id), told to the listener; the handler hears
 * of the display, of the settings shown and closed, and of the completion.
 */
public class CmpViewManager {

    public interface CmpViewListener {
        void onConsentsUpdated(String consentList, String iabConsentString, String finalAction, String consentPageId, boolean isOnDemand);
    }

    /** The SDK's id as a consent manager in the consent strings it makes. */
    static final int CMP_ID = 1;

    private static CmpViewManager instance;

    private Dialog dialog;
    private CmpViewListener listener;

    public static synchronized CmpViewManager getInstance() {
        if (instance == null) {
            instance = new CmpViewManager();
        }
        return instance;
    }

    public void setListener(CmpViewListener listener) {
        this.listener = listener;
    }

    public boolean isDisplaying() {
        return dialog != null && dialog.isShowing();
    }

    /** An entry of the consent list and its box. */
    static final class Choice {
        final JSONObject entry;
        final CheckBox box;

        Choice(JSONObject entry, CheckBox box) {
            this.entry = entry;
            this.box = box;
        }
    }

    private static void collect(Activity activity, JSONArray entries, LinearLayout boxes, List<Choice> choices) {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            if (entry.has("storage_key")) {
                CheckBox box = new CheckBox(activity);
                box.setText(entry.optString("name", entry.optString("storage_key")));
                box.setChecked(entry.optBoolean("consent"));
                boxes.addView(box);
                choices.add(new Choice(entry, box));
            }
            collect(activity, entry.optJSONArray("mapped_purposes"), boxes, choices);
        }
    }

    public void show(final Activity activity, final boolean isOnDemand, String consentList, final SPTCmpServerConfig config,
            final LorveRia.CMPEventsHandler handler) {
        JSONObject parsed;
        try {
            parsed = consentList == null ? new JSONObject() : new JSONObject(consentList);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        final JSONObject consents = parsed;
        final List<Choice> choices = new ArrayList<Choice>();
        final boolean[] settingsShown = { isOnDemand };

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        WebView page = new WebView(activity);
        if (!"null".equals(config.getConsentPageContent())) {
            page.loadDataWithBaseURL("null".equals(config.getConsentPageUrl()) ? null : config.getConsentPageUrl(),
                    config.getConsentPageContent(), "text/html", "utf-8", null);
        } else {
            page.loadUrl(config.getConsentPageUrl());
        }
        screen.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        final ScrollView settings = new ScrollView(activity);
        LinearLayout boxes = new LinearLayout(activity);
        boxes.setOrientation(LinearLayout.VERTICAL);
        collect(activity, consents.optJSONArray("purposes"), boxes, choices);
        collect(activity, consents.optJSONArray("vendors"), boxes, choices);
        settings.addView(boxes);
        settings.setVisibility(isOnDemand ? View.VISIBLE : View.GONE);
        screen.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(activity);
        final Button accept = new Button(activity);
        accept.setText("Accept all");
        final Button refuse = new Button(activity);
        refuse.setText("Refuse all");
        final Button settingsButton = new Button(activity);
        settingsButton.setText(isOnDemand ? "Save" : "Settings");
        for (Button button : new Button[] { refuse, settingsButton, accept }) {
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        screen.addView(buttons);

        final Answer answer = new Answer() {
            public void give(String action, Boolean all) {
                for (Choice choice : choices) {
                    try {
                        choice.entry.put("consent", all != null ? all : choice.box.isChecked());
                    } catch (JSONException e) {
                        LogManager.error("CmpViewManager", e.toString());
                    }
                }
                String consentString = encode(consents);
                dialog.dismiss();
                dialog = null;
                if (settingsShown[0] && handler != null) {
                    handler.onCMPSettingsClose();
                }
                if (listener != null) {
                    listener.onConsentsUpdated(consents.toString(), consentString, action, config.getConsentPageId(), isOnDemand);
                }
                if (handler != null) {
                    handler.onCMPCompletion(true, null);
                }
            }
        };
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                answer.give("acceptAll", true);
            }
        });
        refuse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                answer.give("refuseAll", false);
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (settingsShown[0]) {
                    answer.give("save", null);
                    return;
                }
                settingsShown[0] = true;
                settings.setVisibility(View.VISIBLE);
                settingsButton.setText("Save");
                if (handler != null) {
                    handler.onCMPSettingsDisplay();
                }
            }
        });

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(screen);
        dialog.show();
        if (handler != null) {
            if (isOnDemand) {
                handler.onCMPSettingsDisplay();
            } else {
                handler.onCMPDisplay();
            }
        }
    }

    interface Answer {
        void give(String action, Boolean all);
    }

    private static void addConsented(TCStringEncoder.Builder builder, JSONArray entries, boolean vendors) {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            if (entry.optBoolean("consent") && entry.has("iab_id") && !entry.has("mapped_purposes")) {
                if (vendors) {
                    builder.addVendorConsent(entry.optInt("iab_id"));
                } else {
                    builder.addPurposesConsent(entry.optInt("iab_id"));
                }
            }
            addConsented(builder, entry.optJSONArray("mapped_purposes"), vendors);
        }
    }

    /** The IAB TCF v2 consent string of the list's consented purposes and vendors. */
    static String encode(JSONObject consents) {
        Instant now = Instant.now();
        TCStringEncoder.Builder builder = TCStringEncoder.newBuilder().version(2).created(now).lastUpdated(now).cmpId(CMP_ID)
                .cmpVersion(1).consentScreen(1).consentLanguage("EN").vendorListVersion(1).tcfPolicyVersion(2).isServiceSpecific(true);
        addConsented(builder, consents.optJSONArray("purposes"), false);
        addConsented(builder, consents.optJSONArray("vendors"), true);
        return builder.encode();
    }
}
