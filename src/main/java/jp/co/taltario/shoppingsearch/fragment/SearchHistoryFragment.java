/*
 * Shows the saved search history, loaded off the main thread through SearchHistoryHelper, with a
 * total count, an empty-state text and an edit mode for deleting entries. The header holds a
 * keyword search and an edit button, created in customizeHeaderNavigationRightViews, which toggles
 * the button and the adapter together and relayouts the visible rows. The list reloads in onStart
 * and whenever the search root fragment becomes visible again, but EventBus registration and the
 * onStart reload only happen while the tab that hosts this fragment is selected. Back first leaves
 * edit mode, and only otherwise pops the back stack.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.MainActivity;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemSearchEventLabelImpl;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.SearchHistoryHelper;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.event.SearchRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.view.SearchHistoryEditButtonView;
import jp.co.taltario.shoppingsearch.view.SearchHistoryListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment of Search history.
 */
public class SearchHistoryFragment extends BaseFragment {

	/**
	 * Null until the first load finishes, so the click handlers check it before use.
	 */
	private SearchHistoryListAdapter adapter;
	/**
	 * Assigned when the header views are built; the back handler and edit toggle both use it.
	 */
	private SearchHistoryEditButtonView editButton = null;

	private KeywordSearch keywordSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_search_history, null);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resetHeaderTitle();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "search_history");
		LeanplumAnalyiticsUtil.advanceTo("SearchHistory");

		// 選択状態の場合のみの処理
		if (isOwnTabSelected()) {

			// Reloads from storage every start, so entries added from other screens appear.
			refresh();

			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();

		// 選択状態の場合のみの処理
		if (isOwnTabSelected()) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 他のタブ選択中に停止した場合は登録が残るので、ここで解除する
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroyView() {
		// 画面破棄時に履歴画面の編集アイコン・テキストは非表示にする
		View headerRightIconLayout = findCommonViewById(jp.co.taltario.R.id.header_right_icon);
		if (headerRightIconLayout != null) {
			headerRightIconLayout.setVisibility(View.GONE);
		}
		View headerRightTextLayout = findCommonViewById(jp.co.taltario.R.id.header_right_text);
		if (headerRightTextLayout != null) {
			headerRightTextLayout.setVisibility(View.GONE);
		}
		super.onDestroyView();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onSearchRootFragmentHiddenChangedEvent(SearchRootFragmentHiddenChangedEvent event) {

		// 非表示の場合は何もしない
		if (event.isHidden()) {
			return;
		}

		// A root shown again after being hidden reloads the history to pick up changes made while
		// it was away.
		refresh();
	}

	@Override
	public void resetHeaderTitle() {
		setHeaderTitle(getString(R.string.header_title_search_history));

		// Keyword Search表示制御
		ViewGroup container = (ViewGroup) findCommonViewById(R.id.keyword_search_layout);

		// The shared container is cleared before the search layout is inflated into it.
		if (container != null) {
			container.removeAllViews();
		}
		getLayoutInflater().inflate(R.layout.keyword_search_ptn_b, container);

		initKeywordSearch();

		setBackButtonEnabled(true);

		// 履歴削除中にBackボタンを押下した場合の処理
		setOnBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// In edit mode back only leaves edit mode; it keeps the user on this screen.
				if (adapter != null && adapter.isEditMode()) {
					// 履歴削除中の場合

					// 編集状態を解除
					editButton.setEditable(false);
					adapter.setEditMode(false);

					// 履歴削除リスト各項目のレイアウト変更
					changeListLayoutOnMode();

				} else if (getFragmentManager().getBackStackEntryCount() > 0) {

					// With an empty back stack nothing happens on back here.
					getFragmentManager().popBackStack();
					dismissLoadingView();
				}
			}
		});

		showHeaderIconsArea();
	}

	// private
	private boolean isOwnTabSelected() {
		// 選択中のアクティビティからselectedTab を取得
		MainActivity.BottomNavigationTabIndex selectedTab = null;
		if (getActivity() != null) {
			// The cast assumes the host activity is a MainActivity whenever one is attached.
			MainActivity mainActivity = (MainActivity) getActivity();
			selectedTab = mainActivity.getSelectedTab();
		}

		// True only when the parent root matches the selected tab: SearchRootFragment with SEARCH,
		// or HomeRootFragment with HOME; with no activity selectedTab is null and this returns
		// false.
		return (getParentFragment() instanceof SearchRootFragment && selectedTab == MainActivity.BottomNavigationTabIndex.SEARCH)
				|| (getParentFragment() instanceof HomeRootFragment && selectedTab == MainActivity.BottomNavigationTabIndex.HOME);
	}

	private void refresh() {
		// The header's right text is reset to the edit label on each reload.
		TextView editText = (TextView) findCommonViewById(jp.co.taltario.R.id.header_right_text);
		editText.setText(R.string.header_menu_edit);

		showLoadingView();

		new AsyncTask<Void, Void, List<SearchCondition>>() {

			@Override
			protected List<SearchCondition> doInBackground(Void... params) {
				return SearchHistoryHelper.getList(ShoppingSearchApplication.getContext());
			}

			@Override
			protected void onPostExecute(List<SearchCondition> conditionList) {

				dismissLoadingView();

				// Each load builds a new adapter, so the previous adapter's edit mode is not
				// carried over.
				adapter = new SearchHistoryListAdapter(getContext(), conditionList);
				setUpListView();
				updateListCountText();
			}
		}.execute();
	}

	private void setUpListView() {

		// リスト設定
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);

		TextView noItemText = (TextView) findViewById(R.id.no_item_text);

		// An empty history swaps the list out for the no-item text.
		if (adapter.getCount() == 0) {
			noItemText.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			noItemText.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

				SearchCondition item = (SearchCondition) adapter.getItem(position);

				// In edit mode a tap opens nothing; deletions go through the adapter, which
				// reports them via the callback below.
				if (!adapter.isEditMode()) {
					String label = new GenerateItemSearchEventLabelImpl("history", item).execute();
					GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "search", "item_search", label);
					ThumbnailFragment fragment = ThumbnailFragment.newInstance(item, SearchHistoryFragment.class.getSimpleName());
					replaceFragment(fragment);
				}
			}
		});

		// Each removal refreshes the count label and shows a success toast.
		adapter.setOnItemRemovedCallback(new SearchHistoryListAdapter.OnItemRemovedCallback() {

			@Override
			public void onItemRemoved() {
				updateListCountText();
				Toast.makeText(getContext(), getString(R.string.msg_search_history_delete_succeeded), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void changeListLayoutOnMode() {

		ListView list = (ListView) rootView.findViewById(R.id.list);

		// Only rows currently attached as children of the ListView are changed here.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			ImageView arrowIcon = (ImageView) row.findViewById(R.id.list_arrow);
			adapter.changeArrowIconOnEditMode(arrowIcon, 300);
		}
	}

	private void updateListCountText() {
		View section = findViewById(R.id.section);
		TextView listCount = (TextView) section.findViewById(R.id.list_text);
		// The label reads the total, for example 3 entries give "全3件".
		listCount.setText("全" + adapter.getCount() + "件");
	}

	private void initKeywordSearch() {
		keywordSearch = newKeywordSearch(null, null);
		keywordSearch.init();
		keywordSearch.setHint("キーワードや商品番号から探す");
	}

	@Override
	public List<View> customizeHeaderNavigationRightViews() {

		// ヘッダーの右側に編集アイコン・編集テキストを表示する
		ArrayList<View> views = new ArrayList<>();
		Context context = getContext();

		// Without a context the header gets no right-hand views and editButton stays as it was.
		if (context == null) {
			return views;
		}

		editButton = new SearchHistoryEditButtonView(context);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Taps before the first load, while adapter is null, are ignored.
				if (view instanceof SearchHistoryEditButtonView && adapter != null) {
					SearchHistoryEditButtonView button = (SearchHistoryEditButtonView) view;

					if (button.isEditable()) {
						editButton.setEditable(false);
						adapter.setEditMode(false);

					} else {

						editButton.setEditable(true);
						adapter.setEditMode(true);
					}

					// The visible rows are relaid out after every toggle so their arrow icons
					// follow the new mode.
					changeListLayoutOnMode();
				}
			}
		});
		views.add(editButton);

		return views;
	}
}
