/*
 * Lists the stored codes of one type and opens a web lookup for a tapped code. The type comes from
 * the launching Intent's extras under codeType, and the type is also used to pick the screen
 * title. handleCodeClick loads the tapped record into codeItemDb before getSearchParams runs,
 * because the type parameter is read from that field. The parameter map is turned into a GET URL
 * on a fixed address and opened with ACTION_VIEW. The options menu toggles an edit mode in which a
 * delete action shows and the adapter removes checked items.
 */
package com.garvofen.flashcode.history;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garvofen.flashcode.adapter.HistoryListItemAdapter;
import com.garvofen.flashcode.db.CodeItem;
import com.garvofen.flashcode.db.DatabaseManager;
import com.garvofen.flashcode.utils.DeviceUuidFactory;
import com.garvofen.flashcode.utils.RalveniaConfigs;
import com.garvofen.flashcode.utils.Utils;
import com.garvofen.ralvenia.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HistoryItemsActivity extends AppCompatActivity {

    public static final String TAG = "MT_HISTORY_ITEM_ACTIVITY";
    /**
     * Base to which generateGetUrlFromMap appends the query parameters.
     */
    private static String address = "https://resolver.example/service?";

    private ListView historyList;
    private HistoryListItemAdapter listItemAdapter;
    private MenuItem deleteItem;
    private ActionBar actionBar;
    private DeviceUuidFactory deviceUuidFactory;
    private RalveniaConfigs configs;
    /**
     * Record last loaded by handleCodeClick; when it is null, getSearchParams sends an empty type.
     */
    private CodeItem codeItemDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_items);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Also used below as an index into history_menu_items, so it must lie within that array's
        // range.
        int type = bundle.getInt("codeType");

        historyList = (ListView) findViewById(R.id.history_items_list);
        listItemAdapter = new HistoryListItemAdapter(this, type);
        historyList.setAdapter(listItemAdapter);

        String[] titles = getResources().getStringArray(R.array.history_menu_items);
        setTitle(titles[type]);

        deviceUuidFactory = new DeviceUuidFactory(this);
        configs = new RalveniaConfigs(this);
    }

    /**
     * Without a network, a toast is shown and nothing opens. An id of -1 takes the second branch,
     * which sends a fixed EAN query and clears codeItemDb, so the type is sent empty.
     */
    public void handleCodeClick(CodeItem code){
        if(Utils.isNetworkAvailable(this)){
            if(code.getCodeId() != -1){
                // init does nothing once the manager exists, so this call only makes sure
                // getInstance is non-null.
                DatabaseManager.init(this);
                // Must run before getSearchParams, which reads codeItemDb.
                codeItemDb = DatabaseManager.getInstance().getCodeById(code.getCodeId());

                Uri uri = Uri.parse(
                        Utils.generateGetUrlFromMap(address, getSearchParams(code.getFormat(), code.getContent()))
                );
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                codeItemDb = null;
                Uri uri = Uri.parse(
                        Utils.generateGetUrlFromMap(address, getSearchParams("EAN", "9999999999999"))
                );
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } else {
            // The toast duration comes from an integer resource.
            Toast.makeText(this, R.string.no_internet_msg_history, getResources().getInteger(R.integer.msg_show_time)).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        deleteItem = menu.findItem(R.id.delete_history_items);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case R.id.edit_history_items:
                // Edit mode follows the delete action's visibility, and each tap flips both; a
                // hidden action becomes visible and turns editing on.
                boolean flag = !deleteItem.isVisible();
                deleteItem.setVisible(flag);
                listItemAdapter.setEditable(flag);
                break;
            case R.id.delete_history_items:
                listItemAdapter.removeCheckedItems();
                break;
            // The up arrow closes this activity.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Both 1d and BARCODE_1D are sent as EAN, and other formats pass through unchanged; format
     * must be non-null.
     */
    private Map<String, String> getSearchParams(String format, String scannedContent){
        String normalizedFormat = format;

        if(normalizedFormat.equals("1d") || normalizedFormat.equals("BARCODE_1D")){
            normalizedFormat = new String("EAN");
        }

        Map<String, String> searchParams = new HashMap<>();

        // Screen size is sent as width x height in pixels, for example 1080x1920.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        searchParams.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
        searchParams.put("format", normalizedFormat);
        searchParams.put("cont", scannedContent);
        searchParams.put("os", "ANDROID");
        searchParams.put("osvers", Build.VERSION.RELEASE);
        searchParams.put("brand", Build.BRAND);
        searchParams.put("model", Build.MODEL);
        searchParams.put("type", codeItemDb == null ? "" : codeItemDb.getTextType());//code type
        searchParams.put("country", Utils.getCountryIso(this));//country code
        searchParams.put("currency", configs.getWSCurrency());//user currency
        searchParams.put("locale", Locale.getDefault().toString());//device locale
        searchParams.put("flavor", "ralvenia");
        searchParams.put("version", Utils.getAppVersion(this));
        searchParams.put("build", Utils.getAppBuild(this));
        searchParams.put("size", width + "x" + height);

        //get GPS coords if we have any
        if(configs.getConfig("gps").equals(1)){
            String lo = "" + configs.getConfig("longitude");
            String la = "" + configs.getConfig("latitude");

            searchParams.put("lo", lo);//longitude
            searchParams.put("la", la);//latitude
        }

        return searchParams;
    }
}
