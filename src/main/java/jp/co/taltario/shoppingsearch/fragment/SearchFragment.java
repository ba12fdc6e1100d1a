/*
 * Builds and shows the search tab's start list: the shops from the app's global data, surrounded
 * by fixed entries for condition, my search, history, category and sale, in one of two orders
 * chosen by the FROM_CATEGORY_SEARCH_BUTTON argument. onViewCreated sets up the header and keyword
 * search, builds the list once per fragment instance, and wires two sticky section headers whose
 * visibility follows the scroll position against section2Position. Taps on a shop or the sale
 * entry open a CategoryFragment, and history opens SearchHistoryFragment. The keyword search is
 * reloaded in onStart and cancelled in onStop or when the root fragment is hidden, which it hears
 * about over EventBus.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.entity.ListItemSimple;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.SearchRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.SearchTopListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SearchFragment extends BaseFragment {

	/**
	 * These tags are matched in the item click handler; TAG_MY_SEARCH is set on an entry but has
	 * no branch there, so tapping it does nothing in this class.
	 */
	public final static String TAG_MY_SEARCH = "my_search";
	public final static String TAG_SEARCH_HISTORY = "search_history";
	public final static String TAG_SALE = "sale";

	private SearchTopListAdapter adapter;
	private String stickySection1Text;
	private String stickySection2Text;
	private View stickySection1;
	private View stickySection2;
	private boolean fromSearchCategoryLink;
	private boolean fromHomeMySearch;
	private KeywordSearch keywordSearch;
	/**
	 * Index of the entry that starts the second section; onScroll compares the first visible row
	 * against it to pick which sticky header to show.
	 */
	private int section2Position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_search, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without arguments both flags stay false, giving the default list order and no back
		// button.
		fromSearchCategoryLink = (getArguments() != null && getArguments().getBoolean(
				"FROM_CATEGORY_SEARCH_BUTTON"));
		fromHomeMySearch = (getArguments() != null && getArguments().getBoolean("FROM_HOME_MY_SEARCH"));

		// The keyword search layout goes into a container looked up with findCommonViewById rather
		// than inside rootView.
		ViewGroup container = (ViewGroup) findCommonViewById(R.id.keyword_search_layout);
		getLayoutInflater().inflate(R.layout.keyword_search_ptn_b, container);

		// resetHeaderTitle also creates keywordSearch, which onStart and onStop dereference, so
		// this call has to come before them.
		resetHeaderTitle();
		showHeaderIconsArea();

		// メニューボタンを×表示に変更
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).changeMenuIconToClose();
		}

		EventBus.getDefault().post(new HideTabEvent(false));

		// The adapter and section texts are fields that outlive the view, so when the view is
		// rebuilt the first list and its order are kept.
		if (adapter == null || stickySection1Text == null || stickySection2Text == null) {
			createList();
		}

		// Stickyリスト
		stickySection1 = findViewById(R.id.sticky_section_1);
		stickySection2 = findViewById(R.id.sticky_section_2);
		TextView text1 = (TextView) stickySection1.findViewById(R.id.list_text);
		TextView text2 = (TextView) stickySection2.findViewById(R.id.list_text);
		text1.setText(stickySection1Text);
		text2.setText(stickySection2Text);
		stickySection1.setVisibility(View.VISIBLE);
		stickySection2.setVisibility(View.VISIBLE);

		// リスト設定
		setUpListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "category_search");
		LeanplumAnalyiticsUtil.advanceTo("CategorySearch");

		keywordSearch.reload();

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		keywordSearch.requestCancel();
		EventBus.getDefault().unregister(this);
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onSearchRootFragmentenChangedEvent(SearchRootFragmentHiddenChangedEvent e) {
		// 非表示になった場合はキーワード検索をキャンセル
		if (e.isHidden()) {
			keywordSearch.requestCancel();
		}
	}

	@Override
	public void resetHeaderTitle() {
		setHeaderTitle(getString(R.string.header_title_search_2));

		if (fromSearchCategoryLink || fromHomeMySearch) {
			setBackButtonEnabled(true);
		} else {
			setBackButtonEnabled(false);
		}

		// Keyword Search
		initKeywordSearch();
	}

	// private

	private void createList() {
		// Shop list
		List<Shop> shopList = ShoppingSearchApplication.getApp().getGlobalData().getShopList();
		// Shops form the middle of the list, and the fixed entries are inserted before and after
		// them below.
		List<Object> listItemList = new ArrayList<>();
		listItemList.addAll(shopList);

		// Header and Footer
		ListItemSimple condition = new ListItemSimple(getString(R.string.search_by_condition), true);
		ListItemSimple mySearch = new ListItemSimple(getString(R.string.search_by_my_search), false, R.drawable.icon_like);
		ListItemSimple history = new ListItemSimple(getString(R.string.search_by_history), false, R.drawable.icon_clock);
		ListItemSimple category = new ListItemSimple(getString(R.string.search_by_category), true);
		ListItemSimple sale = new ListItemSimple(getString(R.string.category_sale), false, R.drawable.category_sale);
		mySearch.setTag(TAG_MY_SEARCH);
		history.setTag(TAG_SEARCH_HISTORY);
		sale.setTag(TAG_SALE);

		// With 3 shops this gives category(0), shops(1-3), sale(4), condition(5), my search(6),
		// history(7), so section2Position is 5.
		if (fromSearchCategoryLink) {
			listItemList.add(0, category);
			listItemList.add(sale);
			listItemList.add(condition);
			section2Position = listItemList.size() - 1;
			listItemList.add(mySearch);
			listItemList.add(history);
			stickySection1Text = getString(R.string.search_by_category);
			stickySection2Text = getString(R.string.search_by_condition);
		} else {
			listItemList.add(0, condition);
			listItemList.add(1, history);
			listItemList.add(2, category);
			// Default order is condition(0), history(1), category(2), shops, sale, so the second
			// section starts at the category entry.
			section2Position = 2;
			listItemList.add(sale);
			stickySection1Text = getString(R.string.search_by_condition);
			stickySection2Text = getString(R.string.search_by_category);
		}

		// Adapter
		adapter = new SearchTopListAdapter(getContext(), listItemList);
	}

	private void setUpListView() {

		ListView list = (ListView) rootView.findViewById(R.id.list);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				// Positions match listItemList directly because the adapter was built from that
				// list.
				Object item = adapter.getItem(position);

				if (item instanceof Shop) {
					// 店舗の場合
					SearchCondition condition = SearchCondition.createShopSearchCondition((Shop) item);
					replaceFragment(CategoryFragment.newInstance(condition));
				} else {
					// 文字列リストアイテムの場合、タグに合わせた画面へ遷移
					ListItemSimple simpleItem = (ListItemSimple) item;
					// Entries with any other tag or none, such as the section headings, fall
					// through and do nothing.
					if (TAG_SEARCH_HISTORY.equals(simpleItem.getTag())) {

						replaceFragment(new SearchHistoryFragment());

					} else if (TAG_SALE.equals(simpleItem.getTag())) {

						SearchCondition condition = SearchCondition.createSaleSearchCondition();
						replaceFragment(CategoryFragment.newInstance(condition));
					}
				}
			}
		});

		setOnScroll(list);
		setListViewOnTouch(list);
	}

	private void setOnScroll(final ListView list) {

		getResources().getDimensionPixelSize(R.dimen.list_section_height);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// do nothing
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// With section2Position 2: first visible row 0 shows header 1, row 1 hides both so
				// the real category row can scroll up into place, and row 2 or later shows header
				// 2.
				if (view.getFirstVisiblePosition() == section2Position - 1) {

					stickySection1.setVisibility(View.GONE);
					stickySection2.setVisibility(View.GONE);

				} else if (view.getFirstVisiblePosition() < section2Position - 1) {

					stickySection1.setVisibility(View.VISIBLE);
					stickySection2.setVisibility(View.GONE);

				} else {

					stickySection1.setVisibility(View.GONE);
					stickySection2.setVisibility(View.VISIBLE);

				}
			}
		});
	}

	private void setListViewOnTouch(final ListView listView) {
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Both branches return false so the ListView still scrolls and handles clicks; the
				// keyboard is hidden only on a touch while the list is not focused.
				if (listView.hasFocus()) {
					return false;
				}

				Util.hideKeyboard(ShoppingSearchApplication.getContext(), listView);
				listView.requestFocus();
				return false;
			}
		});
	}

	private void initKeywordSearch() {
		// A new KeywordSearch replaces the old one each time the header is reset.
		keywordSearch = newKeywordSearch(null, null);
		keywordSearch.init();
		keywordSearch.setHint("キーワードや商品番号から探す");
	}
}
