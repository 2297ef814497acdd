/*
 * Handles a tag read over NFC. It makes sure the application context and the SDK exist, shows the
 * splash layout, and asks the SDK parser to parse each decoded tag. A parsed tag gets a default
 * title if it has none and is saved to the history asynchronously. Once the save completes,
 * ParsingResultCallback starts the tag's default action, or ScreenScanner when there is none or
 * the start fails, and finishes this activity. The SDK is created before super.onCreate runs.
 */
package com.garvofen.common.ralvenia.screen;

import android.content.Intent;
import android.os.Bundle;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.activity.NfcCapptainActivity;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.RemoteLookup;
import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.UserEditedModifications;
import com.garvofen.common.ralvenia.application.DefaultActionResolver;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AnalyticsLogger;

public class ScreenNFC extends NfcCapptainActivity implements IParserCallback {

    /**
     * Created in onCreate and used to save each parse result to the history.
     */
    private ApplicationParserCallback parserCallback;

    @Override
    /**
     * Called on creation of this screen. Initializes the application data holder and the SDK if needed.
     * 
     * @param savedInstanceState Bundle Original, unmodified Bundle passed in from the operating system
     */
    public void onCreate(Bundle savedInstanceState) {
        // On a cold start, this sets up the analytics logger and the application context, shuts
        // down any previous SDK instance, creates a new SDK with the context's configuration, and
        // only then completes initialization. If the context is ready but no SDK instance exists,
        // only the SDK is created.
        if (!AppContext.getInstance().isInitialized()) {
            // create Analytics plugin
            AnalyticsLogger.init(RalveniaApplication.getInstance());
            AnalyticsLogger.log("ScreenNFC", "info", "initializing ApplicationDataHolder");
            // initialize application data holder
            
            AppContext.getInstance().initialize(RalveniaApplication.getInstance());
            
            // Create new SDK 
            
            Sdk.shutdownSdk();
            Sdk.createSdk(getApplicationContext(), "YOUR_SDK_LICENSE_KEY", AppContext.getInstance().getSdkConfiguration());
            
            // continue with application context init
            AppContext.getInstance().completeInitialization();
        }
        else {
            if (Sdk.Instance() == null) {
                Sdk.createSdk(getApplicationContext(), "YOUR_SDK_LICENSE_KEY", AppContext.getInstance().getSdkConfiguration());
            }
        }
        Analytics.logEvent("screen_nfc", "on_create");
        // show splash screen while app gets initialized
        setContentView(R.layout.screen_splash);
        // initialize the host class
        super.onCreate(savedInstanceState);
        // create parser callback
        parserCallback = new ApplicationParserCallback();
        
    }

    @Override
    public void onDecodeComplete(Tag tag) {
        // The content type is reset to UNKNOWN before parsing. This screen receives the result.
        tag.setContentType(ContentType.UNKNOWN);
        Sdk.Instance().getParser().parse(tag, this, 1, this, null);
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.logEvent("screen_nfc", "on_destroy");
    }

    @SuppressWarnings({
            "unchecked"
    })
    @Override
    public void onParsingFinished(Tag result, SdkError error, Object extra) {

        // The default intent is resolved before the title is filled in and the tag saved. An empty
        // title is replaced by one HistoryUtils builds from the tag.
        RemoteLookup.prepareTag(result);
        Intent defaultIntent = DefaultActionResolver
                .prepareDefaultAction(this, result, error).intent;

        if (result.getTitle().length() == 0) {
            result.setTitle(HistoryUtils.createDefaultTitle(result));
        }

        // handle result
        parserCallback.saveTagAsync(result, HistoryUtils.getIcon(result
                .getContentType()),
            UserEditedModifications.NOT_EDITED_BY_USER, true, new ParsingResultCallback(ScreenNFC.this,
                defaultIntent), null);

    }

    @Override
    public void onParsingStarted(Tag tag, Object impressionData) {
    }


    /** The read tag is in the history: its action runs (the scanner opens when it has none), and this screen leaves. */
    static final class ParsingResultCallback implements ApplicationParserCallback.IDataBaseSaveCallback {
        private final ScreenNFC screen;
        private final Intent intent;

        ParsingResultCallback(ScreenNFC screen, Intent intent) {
            this.screen = screen;
            this.intent = intent;
        }

        public void onSaveToDataBaseComplete(long result, Tag tag, Object token) {
            screen.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // A null intent leads to the scanner, and so does a failed start of the
                        // resolved intent. The screen finishes after the start.
                        screen.startActivity(null != intent ? intent : new Intent(screen, ScreenScanner.class));
                    } catch (Throwable t) {
                        screen.startActivity(new Intent(screen, ScreenScanner.class));
                    }
                    screen.finish();
                }
            });
        }
    }
}
