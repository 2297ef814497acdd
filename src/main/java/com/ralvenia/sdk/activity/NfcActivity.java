/*
 * Base activity for NFC launches. On creation it finishes unless the SDK decoder has the NFC type
 * enabled. Otherwise it reads the NDEF messages of a tag intent, parses the first message to text,
 * and one second later posts the text (what 1) or a malformed marker (what 0) to NfcHandler. Other
 * intents are logged and finish the activity.
 */
package com.ralvenia.sdk.activity;

import android.app.Activity;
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

import java.lang.reflect.Method;

/**
 * 
 * Base class for NFC processing activities.
 *
 */
public abstract class NfcActivity extends Activity
{
    /**
     * Same reflective SDK log call as in the other classes; any failure drops the message.
     */
    private final static void logToSdk(final String tag, final String method, final String text)
    {
        try
        {
            Class ralveniaSdk = Class.forName("com.ralvenia.sdk.RalveniaSdk");
            Method methodToPatch = ralveniaSdk.getDeclaredMethod("log", String.class, String.class, String.class);
            methodToPatch.setAccessible(true);
            methodToPatch.invoke(null, tag, method, text);
        }
        catch (Throwable throwable)
        {
        }
    }
    
    private final static void logWithClass(final Class clazz, final String method, final String text)
    {
        logToSdk(clazz.getSimpleName(), method, text);
    }
   
    protected static final int TOASTTIME = 2000;
    
    /**
     * Bound to this activity and receives the delayed messages posted by handleMessages.
     */
    private final Handler handler = new NfcHandler(this);
    
    private final void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
        {
            Parcelable[] rawMessages =
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] messages;
            // Without NDEF data, a single message holding one empty record of unknown type is
            // built, so parsing still gets a message.
            if (rawMessages != null)
            {
                messages = new NdefMessage[rawMessages.length];
                for (int i = 0; i < rawMessages.length; i++)
                {
                    messages[i] = (NdefMessage) rawMessages[i];
                }
            }
            else
            {
                // Dummy it, pattern match able
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[]
                { record });
                messages = new NdefMessage[]
                    { msg };
            }
            
            handleMessages(messages);
        }
        else
        {
            logWithClass(NfcActivity.class, "", "Unknown intent " + intent);
            finish();
        }
    }
    
    /**
     * Only the first message is parsed. An IllegalArgumentException from the parser counts as a
     * malformed tag. onMalformedTag runs before the message is posted, and by default it finishes
     * the activity.
     */
    private final void handleMessages(NdefMessage[] messages)
    {
        if (messages == null || messages.length == 0)
        {
            return;
        }
        
        String data = null;
        try
        {
            data = NfcUtils.NdefMessageParser.parse(messages[0]);
        }
        catch (IllegalArgumentException e)
        {
        }
        
        if (data == null)
        {
            onMalformedTag();
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessageDelayed(msg, 1000);
        }
        else
        {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = data;
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    public abstract void onDecodeComplete(Tag tag);
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // finish() does not return from onCreate, so the return keeps handleIntent from running.
        if ((Sdk.Instance().getDecoder().getDecoderTypes() & DecoderType.DECODER_NFC.getValue()) == 0)
        {
            finish();
            return;
        }
        
        handleIntent(getIntent());
    }
    
    /**
     * Subclasses override this to react to an unreadable tag; the default finishes at once.
     */
    public void onMalformedTag()
    {
        finish();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A null intent only finishes. Otherwise the intent is started, and the activity finishes
     * whether or not the start throws.
     */
    public void onTagProcessed(Intent intent)
    {
        if (intent == null)
        {
            finish();
        }
        else
        {
            try
            {
                startActivity(intent);
                finish();
            }
            catch (Throwable t)
            {
                finish();
            }
        }
    }
}
