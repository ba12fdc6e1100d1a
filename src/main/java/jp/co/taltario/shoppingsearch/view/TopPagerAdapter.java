/*
 * Holds the ordered fragments shown by a ViewPager. Pages 0 and 1 are fixed ("お気に入り" and
 * "チェックした商品"). Pages from index 2 on are my-search pages titled from mySearchList. Because every
 * page reports POSITION_NONE, changes to fragmentList only appear after notifyDataSetChanged,
 * which rebuilds all pages. destroyAllMySearch strips every page from index 2 onward.
 */
package jp.co.taltario.shoppingsearch.view;

import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;

public class TopPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragmentList;
	private List<SearchCondition> mySearchList = new ArrayList<>();

	private Fragment currentFragment;

    /**
     * Snapshot made by copyToOldList; a new list holding the same fragment objects.
     */
    private List<Fragment> oldFragmentList = new ArrayList<>();

	public TopPagerAdapter(FragmentManager fragmentManager) {

		super(fragmentManager);
		fragmentList = new ArrayList<>();
	}
	
	public void add(Fragment item){
		fragmentList.add(item);
	}

	public void add(int location, Fragment item){
		fragmentList.add(location, item);
	}

	public void addAll(List<Fragment> fragmentList) {
		this.fragmentList.addAll(fragmentList);
	}

	public List<Fragment> getFragmentList(){
		return fragmentList;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every existing page is treated as removed on notifyDataSetChanged, so pages are
		// recreated from fragmentList.
		return POSITION_NONE;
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
		String pageTitle = "";

		switch(idx) {
		case 0:
			pageTitle = "お気に入り";
			break;
		case 1:
			pageTitle = "チェックした商品";
			break;
		default:
			// Index 2 and up map to mySearchList[idx - 2]. For example, with two saved searches
			// idx 3 gives the second name, idx 4 falls back to "マイ検索", and an empty list always
			// gives "マイ検索".
			if(mySearchList.size() == 0){	// マイ検索が未登録
				pageTitle = "マイ検索";
			} else {	// マイ検索のPageTitleを設定
				int pos = idx - 2;
				if(mySearchList.size() > pos) {
					pageTitle = mySearchList.get(pos).getName();
				} else {
					pageTitle = "マイ検索";
				}
			}
			break;
		}

		return pageTitle;
	}

	public void setMySearchList(List<SearchCondition> mySearchList){
		this.mySearchList = mySearchList;
	}

	public List<SearchCondition> getMySearchList(){
		return this.mySearchList;
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(Fragment currentFragment) {

		this.currentFragment = currentFragment;
	}

	public void clear(){
		fragmentList.clear();
	}
	
	public void destroyAllMySearch(ViewPager viewPager){
		int count = getCount();
		if(count > 2){
			// Destruction starts one past the current page, clamped to the last index. If
			// currentFragment is not in the list, indexOf gives -1, so idx is 0 and no page is
			// destroyed. Example: count 5 with current at 2 destroys pages 3 and 2.
			int idx = fragmentList.indexOf(currentFragment) + 1;	// 現在位置の＋１から
			if(idx >= count){
				idx = count - 1;
			}
			for(int i=idx; i>1; i--){
				try{
					Object fragment = fragmentList.get(i);
					if(fragment != null) {
						destroyItem(viewPager, i, fragment);
					}
				}catch (Exception e){
					Log.d("NSSApp", TopPagerAdapter.class.getSimpleName() + " - destroyAllMySearch: " + e.getMessage());
				}
			}
			// Entries are removed from the end down to index 2, so the remaining indices stay
			// valid; pages 0 and 1 are always kept.
			for(int i=count-1; i>1; i--){
				fragmentList.remove(i);
			}
		}
	}
	
	public void copyToOldList() {
		oldFragmentList = new ArrayList<Fragment>(fragmentList);
	}
	public List<Fragment> getOldFragmentList() {
        return oldFragmentList;
    }
	public void setOldFragmentList(List<Fragment> oldFragmentList) {
        this.oldFragmentList = oldFragmentList;
    }

    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}

	@Override public Object instantiateItem(ViewGroup container, int position) 
	{
		Object obj = super.instantiateItem(container, position);
		return obj;
	}
}
