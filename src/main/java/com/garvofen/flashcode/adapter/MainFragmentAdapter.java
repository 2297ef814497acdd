/*
 * Supplies the seven pages of the main ViewPager. Five fixed positions lazily create and cache a
 * history, creation or scanner fragment in a five-slot array. Every other position gets a fresh
 * FakeFrag on each request, and the titles come from a string-array resource indexed by position.
 * The history and creation screens each have a second position, marked FAKE_, that is backed by
 * its own separate instance.
 */
package com.garvofen.flashcode.adapter;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garvofen.flashcode.FakeFrag;
import com.garvofen.flashcode.history.HistoryFragment;
import com.garvofen.flashcode.qrCreation.QrCreationFragment;
import com.garvofen.flashcode.scanner.ScannerFragment;
import com.garvofen.ralvenia.R;

public class MainFragmentAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "MT_MAIN_FRAGMENT_ADAPTER";

    private final int fragmentsCount = 7;
    /**
     * Page positions: 1 and 4 are history, 2 and 5 are creation, 3 is the scanner, and 0 and 6
     * fall to the default branch.
     */
    public static final int FAKE_HISTORY_FRAGMENT_POS = 1;
    public static final int FAKE_QRCREATION_FRAGMENT_POS = 5;
    public static final int HISTORY_FRAGMENT_POS = 4;
    public static final int QRCREATION_FRAGMENT_POS = 2;
    public static final int SCANNER_FRAGMENT_POS = 3;

    protected String[] tabsTitle;

    /**
     * Slot order is 0 for page 1, 1 for page 2, 2 for page 3, 3 for page 4 and 4 for page 5, which
     * differs from the page positions.
     */
    private Fragment[] fragments;

    public MainFragmentAdapter(FragmentManager fm, Resources resources) {
        super(fm);
        // getPageTitle indexes this array by page position, so it needs at least seven entries.
        tabsTitle = resources.getStringArray(R.array.main_pager_titles);
        fragments = new Fragment[5];
    }

    @Override
    public Fragment getItem(int i) {
        // Each cached slot is created once on first request and returned on later calls, so pages
        // 1 and 4 hold two separate HistoryFragment objects.
        switch (i){
            case FAKE_HISTORY_FRAGMENT_POS:
                if(fragments[0] == null)
                    fragments[0] = new HistoryFragment();
                return fragments[0];
            case QRCREATION_FRAGMENT_POS:
                if(fragments[1] == null)
                    fragments[1] = new QrCreationFragment();
                return fragments[1];
            case SCANNER_FRAGMENT_POS:
                if(fragments[2] == null)
                    fragments[2] = new ScannerFragment();
                return fragments[2];
            case HISTORY_FRAGMENT_POS:
                if(fragments[3] == null)
                    fragments[3] = new HistoryFragment();
                return fragments[3];
            case FAKE_QRCREATION_FRAGMENT_POS:
                if(fragments[4] == null)
                    fragments[4] = new QrCreationFragment();
                return fragments[4];
            default:
                // Pages 0 and 6 are not cached, so each call builds a new FakeFrag.
                return new FakeFrag();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabsTitle[position];
    }

    @Override
    public int getCount() {
        // Hardcoded to 7, which matches the range of page positions handled above.
        return 7;
    }
}
