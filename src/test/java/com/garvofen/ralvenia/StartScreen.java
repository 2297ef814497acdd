package com.garvofen.ralvenia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvofen.switcher.AnalyticsLogger;
import com.lorveria.LorveRiaTest;
import com.lorveria.backend.BackendService;
import com.ralvenia.account.AccountService;
import com.ralvenia.ads.AdSelectionService;
import com.ralvenia.oauth.TwitterOAuthService;
import com.ralvenia.tagservice.TagService;
import com.ralvenia.webapp.WebAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command, not a test of a job: runs the manifest's launcher, or the activity named by
 * -Dstart=<class>, under Robolectric, prints the texts on its screen and writes a PNG of it to
 * target/start.png (and of a dialog over it to target/start-dialog.png). Surefire runs it only
 * when asked: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every server's stand-in runs on this machine, and the program's settings point at them.
        TagService tags = new TagService(new HashMap<String, TagService.Code>());
        AccountService account = new AccountService();
        WebAppService web = new WebAppService();
        BackendService backend = new BackendService(context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.lorveria.API_KEY"));
        AdSelectionService ads = new AdSelectionService();
        TwitterOAuthService twitter = new TwitterOAuthService("YOUR_TWITTER_CONSUMER_KEY");
        context.getSharedPreferences(AnalyticsLogger.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("tag_service_url", tags.getRedirectUrl()).putString("login_url", account.url("/login"))
                .putString("email_login_url", account.url("/login?known=1")).putString("sync_url", account.url("/sync"))
                .putString("webapp_url", web.url("/")).putString("lottery_result_url", web.url("/lottery/result"))
                .putString("lottery_terms_url", web.url("/lottery/terms")).putString("ad_selection_url", ads.url("/selectionRegieV2.php"))
                .putString("twitter_oauth_url", twitter.url()).commit();
        LorveRiaTest.pointAt(backend.url());
        try {
            show(context);
        } finally {
            tags.stop();
            account.stop();
            web.stop();
            backend.stop();
            ads.stop();
            twitter.stop();
        }
    }

    private static void show(Context context) throws Exception {
        String name = System.getProperty("start", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // In steps, so that the answers of the stand-ins (other threads) come in as on a device.
        for (long step = 0; step < Long.getLong("start.seconds", 3L) * 20; step++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }

        System.out.println("Started " + type.getName() + ", titled: " + activity.getTitle());
        // Drawing first lets scrolls still under way (a pager's) end, as on a device.
        writePng(activity.getWindow().getDecorView(), "target/start.png");
        System.out.println("Screen texts:");
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            writePng(dialog.getWindow().getDecorView(), "target/start-dialog.png");
            System.out.println("A dialog is showing over it:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void writePng(View screen, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(path);
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    private static void printTexts(View root) {
        printTexts(root, 0, 0, root.getWidth(), root.getHeight());
    }

    // Prints the texts of the views that lie on the screen; x and y are where view sits on it.
    private static void printTexts(View view, int x, int y, int width, int height) {
        if (view.getVisibility() != View.VISIBLE || x >= width || y >= height || x + view.getWidth() <= 0 || y + view.getHeight() <= 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                printTexts(child, x + child.getLeft() - group.getScrollX(), y + child.getTop() - group.getScrollY(), width, height);
            }
        }
    }

}
