/*
 * A FragmentStatePagerAdapter over a list that the caller fills with addAll. Pages and titles are
 * matched by index, so fragments must be added in the order of PAGE_TITLES.
 */
package jp.co.taltario.shoppingsearch.view.timesale;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * タイムセール画面のページャーアダプター
 * Pages are in the order now, soon, watch list; the tab titles follow that order.
 */
public class TimeSalePagerAdapter extends FragmentStatePagerAdapter {

    private static final String[] PAGE_TITLES = {"開催中", "開催前", "ウォッチリスト"};

    private List<Fragment> fragmentList = new ArrayList<>();

    public TimeSalePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addAll(List<? extends Fragment> fragmentList) {
        // Appends to the list, so a second call adds its fragments after those already held.
        this.fragmentList.addAll(fragmentList);
    }

    @Override
    public Fragment getItem(int idx) {
        return fragmentList.get(idx);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int idx) {
        // Titles come only from PAGE_TITLES, so only the first three pages have one.
        return PAGE_TITLES[idx];
    }
}
