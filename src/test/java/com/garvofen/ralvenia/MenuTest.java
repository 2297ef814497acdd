package com.garvofen.ralvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.garvofen.ralvenia.menu.InfoActionsActivity;
import com.garvofen.ralvenia.menu.MenuConfigActivity;
import com.garvofen.ralvenia.menu.MenuInformationActivity;
import com.garvofen.ralvenia.utils.RalveniaConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void settingsOpenFromTheMainMenuAndAreKeptForTheNextVisit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_options);
        assertEquals(MenuConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MenuConfigActivity settings = Robolectric.buildActivity(MenuConfigActivity.class).setup().get();
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_volume)).isChecked());
        ((CompoundButton) settings.findViewById(R.id.switch_volume)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.switch_gps)).setChecked(false);
        ((Spinner) settings.findViewById(R.id.spinner_currency)).setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        MenuConfigActivity again = Robolectric.buildActivity(MenuConfigActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_volume)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_vibrate)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_gps)).isChecked());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinner_currency)).getSelectedItemPosition());
        RalveniaConfigs configs = new RalveniaConfigs(RuntimeEnvironment.getApplication());
        assertEquals(0, configs.getConfig(RalveniaConfigs.SOUND));
        assertEquals("GBP", configs.getWSCurrency());
    }

    @Test
    public void informationRowsOpenTheirPagesAndTheCredits() {
        MenuInformationActivity info = Robolectric.buildActivity(MenuInformationActivity.class).setup().get();
        ListView rows = (ListView) info.findViewById(R.id.info_menu_list);
        assertEquals(5, rows.getAdapter().getCount());
        rows.performItemClick(null, InfoActionsActivity.ACTION_CGU, 0);
        Intent terms = shadowOf(info).getNextStartedActivity();
        assertEquals("Terms of use", terms.getStringExtra("title"));

        InfoActionsActivity page = Robolectric.buildActivity(InfoActionsActivity.class, terms).setup().get();
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://info.example/terms.pdf",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.info_webview)).getLastLoadedUrl());

        rows.performItemClick(null, InfoActionsActivity.ACTION_CREDITS, 0);
        InfoActionsActivity credits = Robolectric.buildActivity(InfoActionsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        credits.findViewById(R.id.design_site_lnk).performClick();
        assertEquals("http://www.design.example", shadowOf(credits).getNextStartedActivity().getDataString());
    }
}
