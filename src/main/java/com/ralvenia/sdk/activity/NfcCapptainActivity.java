package com.ralvenia.sdk.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.decoder.DecoderType;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;

import java.lang.reflect.Method;

/**
 * Activity started by NFC tag discovery. It handles
 * {@code android.nfc.action.TAG_DISCOVERED} and
 * {@code android.nfc.action.TECH_DISCOVERED} intents; any other intent is
 * logged and the activity is finished.
 */
public abstract class NfcCapptainActivity extends CapptainActivity {
    private final Handler handler = new NfcHandler(this);

    public abstract void onDecodeComplete(Tag ralveNia);

    /**
     * Parses a NFC intent and process the NDEF Messages contained with
     * {@link #handleMessages}
     */
    private final void handleIntent(Intent intent) {
        String action = intent.getAction();

        // Only tag and tech discovery intents are parsed. Any other action is logged and the
        // activity finishes without parsing.
        if ((NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED
                .equals(action))) {

            NdefMessage[] messages;

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // When the intent carries no NDEF messages, one record of unknown type with empty
            // type, id and payload stands in. The tag then still goes through the same parse and
            // callback path.
            if (rawMessages != null) {
                messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage) rawMessages[i];
                }
            } else {
                // assume an empty ndefMessage for no field
                byte[] empty = new byte[] {};
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                messages = new NdefMessage[] { new NdefMessage(new NdefRecord[] { record }) };
            }
            handleMessages(messages);
        } else {
            logFor(NfcActivity.class, "", "Unknown intent " + intent);
            finish();
        }
    }

    private final static void logFor(Class classe, String domain, String text) {
        logToSdk(classe.getSimpleName(), domain, text);
    }

    /*
     * prevent from linking to SDK classes and support SDK that do not have
     * logging capabilities
     */
    private final static void logToSdk(String classLabel, String domain, String text) {
        // The class is looked up by name at run time, so this class does not link against it. Any
        // failure, including a missing class or method, silently drops the log line.
        try {
            Class sdk = Class.forName("com.ralvenia.sdk.RalveniaSdk");
            Method log = sdk.getDeclaredMethod("log", new Class[] { String.class, String.class, String.class });
            log.setAccessible(true);
            log.invoke(null, classLabel, domain, text);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Parses a list of NDefMessage to extract useful content in them.
     */
    private final void handleMessages(NdefMessage[] messages) {
        if (messages == null || messages.length == 0) {
            return;
        }

        // parse
        String text = null;
        try {
            // Only the first message is parsed. An IllegalArgumentException is treated the same as
            // unreadable content.
            text = NfcUtils.NdefMessageParser.parse(messages[0]);
        } catch (IllegalArgumentException e) {
        }

        if (text != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = text;
            // Both outcomes reach the handler after TOASTTIME / 2, which is 1000 ms. What 1
            // carries the parsed text; what 0 has no payload.
            this.handler.sendMessageDelayed(msg, TOASTTIME / 2);
        } else {
            // The default implementation finishes the activity. The delayed message is posted
            // either way.
            onMalformedTag();
            Message msg = new Message();
            msg.what = 0;
            this.handler.sendMessageDelayed(msg, TOASTTIME / 2);
        }
    }

    public void onMalformedTag() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // if NFC decoder isn't enabled, just finish
        int decoderType = Sdk.Instance().getDecoder().getDecoderTypes();
        // The decoder types form a bit set; a zero result for the NFC bit means NFC decoding is
        // off.
        if ((decoderType & DecoderType.DECODER_NFC.getValue()) == 0) {
            finish();
            return;
        }
        this.handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Delay base in milliseconds; only half of it is used as the message delay.
     */
    protected static final int TOASTTIME = 2000;

    /**
     * The activity finishes in every case, including when starting the given intent throws.
     */
    public void onTagProcessed(Intent intent) {
        if (intent == null) {
            finish();
        } else {
            try {
                startActivity(intent);
                finish();
            } catch (Throwable e) {
                // in any case, close the NFC Activity
                finish();
            }
        }
    }

}
