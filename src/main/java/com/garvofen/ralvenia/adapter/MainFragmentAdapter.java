/*
 * Feeds a view pager seven pages. Positions 1 to 5 hold history, creation, scanner, history and
 * creation fragments, and positions 0 and 6 get a FakeFrag. Each of pages 1 to 5 is created on
 * first request and cached in fragments at index position minus 1, so later calls return the same
 * instance.
 */
package com.garvofen.ralvenia.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.garvofen.ralvenia.FakeFrag;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.history.HistoryFragment;
import com.garvofen.ralvenia.qrCreation.QrCreationFragment;
import com.garvofen.ralvenia.scanner.ScannerFragment;

public class MainFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Positions 1 and 4 each get their own HistoryFragment, and positions 2 and 5 each get their
     * own QrCreationFragment.
     */
    public static final int FAKE_HISTORY_FRAGMENT_POS = 1;
    public static final int QRCREATION_FRAGMENT_POS = 2;
    public static final int SCANNER_FRAGMENT_POS = 3;
    public static final int HISTORY_FRAGMENT_POS = 4;
    public static final int FAKE_QRCREATION_FRAGMENT_POS = 5;
    private static final String TAG = "MT_MAIN_FRAGMENT_ADAPTER";
    protected String[] tabsTitle;
    /**
     * Seven pages: the five cached fragments plus the two outer positions.
     */
    private final int fragmentsCount = 5 + 2;
    private SherlockFragment fragments[];

    public MainFragmentAdapter(FragmentManager fm, Resources res) {
        super(fm);
        // getPageTitle indexes this array by position, so it needs at least seven titles.
        tabsTitle = res.getStringArray(R.array.main_pager_titles);
        // One slot for each of positions 1 to 5.
        fragments = new SherlockFragment[5];
    }

    @Override
    public Fragment getItem(final int position) {
        SherlockFragment f;

        switch (position) {
            case FAKE_HISTORY_FRAGMENT_POS:
                if (fragments[0] == null) {
                    fragments[0] = new HistoryFragment();
                }
                f = fragments[0];
                break;
            case QRCREATION_FRAGMENT_POS:
                if (fragments[1] == null) {
                    fragments[1] = new QrCreationFragment();
                }
                f = fragments[1];
                break;
            case SCANNER_FRAGMENT_POS:
                if (fragments[2] == null) {
                    fragments[2] = new ScannerFragment();
                }
                f = fragments[2];
                break;
            case HISTORY_FRAGMENT_POS:
                if (fragments[3] == null) {
                    fragments[3] = new HistoryFragment();
                }
                f = fragments[3];
                break;
            case FAKE_QRCREATION_FRAGMENT_POS:
                if (fragments[4] == null) {
                    fragments[4] = new QrCreationFragment();
                }
                f = fragments[4];
                break;
            default:
                // Positions 0 and 6, and any other value, fall here and get a new, uncached
                // FakeFrag on each call.
                f = new FakeFrag();
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return fragmentsCount;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Position 3, for example, returns the fourth title.
        return tabsTitle[position];
    }
}
