/*
 * Shows the user's browsing history as a grid. It loads the entries from a remote history service,
 * then fills in each entry's image path and item URL through the item search API in two passes.
 * refresh runs when the fragment starts and again whenever the home root fragment becomes visible.
 * It builds the same device id, visitor id and login flag that both delete paths use. The adapter
 * field holds the list, and its edit mode drives the header title, the edit button state and
 * whether taps open an item.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.timesale.ItemDetailActivity;
import jp.co.taltario.shoppingsearch.api.ItemSearchApi;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.WatchHistoryApiHelper;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.model.event.HomeRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.util.ItemUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.StringUtil;
import jp.co.taltario.shoppingsearch.view.WatchHistoryEditButtonView;
import jp.co.taltario.shoppingsearch.view.WatchHistoryGridAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WatchHistoryFragment extends BaseFragment {
    /**
     * Created only in customizeHeaderNavigationRightViews. setupHeaderMenu and both edit mode
     * methods dereference it, so the header views must be built before a load completes.
     */
    private WatchHistoryEditButtonView editButton = null;
    /**
     * Null until a load completes, or until a confirmed clear-all sets up an empty list. Uses
     * outside setUpListView and its callbacks check it for null first.
     */
    private WatchHistoryGridAdapter adapter;
    /**
     * Shared by single-entry deletes from the adapter and by the clear-all in onAlertResultEvent.
     * It is replaced each time setUpListView runs.
     */
    private WatchHistoryGridAdapter.OnItemRemovedCallback removedCallback;
    /**
     * Dialog id for the clear-all confirmation, so onAlertResultEvent can tell this dialog's
     * result apart from other dialog results posted on the event bus.
     */
    public static final String CONFIRM_CLEAR = "watch_history_confirm_clear";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_watch_history, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButtonEnabled(true);
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While editing, back only leaves edit mode; a further press is needed to
                // navigate.
                if (adapter != null &&
                        adapter.isEditMode()) {
                    displayEditModeOff();
                    return;
                }
                // With no back stack entry, back does nothing here.
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    dismissLoadingView();
                }
            }
        });
        // On first creation adapter is still null, so the plain title is used; the edit title
        // appears only if an adapter already in edit mode survives a view rebuild.
        setHeaderTitle(adapter != null && adapter.isEditMode() ? getString(R.string.watch_history_title_edit_mode) : getString(R.string.watch_history_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only inside ItemDetailActivity does this fragment fill the header's right area itself,
        // which is also where editButton gets created.
        if (getActivity() instanceof ItemDetailActivity) {
            initHeaderNavigationRightViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // The check avoids a second register for the same subscriber, which EventBus rejects
            // with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // Reloads the whole history each time the fragment starts while attached.
            refresh();
        }
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "checked_item_list");
        LeanplumAnalyiticsUtil.advanceTo("CheckedItemList");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            // Unregisters under the same attached condition that onStart uses to register.
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroyView() {
        // These header views belong to the activity and outlive this view, so they are hidden
        // before it is torn down.
        View rightIcon = findCommonViewById(R.id.header_right_icon);
        if (rightIcon != null) {
            rightIcon.setVisibility(View.GONE);
        }
        View rightText = findCommonViewById(R.id.header_right_text);
        if (rightText != null) {
            rightText.setVisibility(View.GONE);
        }

        super.onDestroyView();
    }

    @Subscribe
    public void onHomeRootFragmentHiddenChangedEvent(HomeRootFragmentHiddenChangedEvent homeRootFragmentHiddenChangedEvent) {
        // Only the shown transition triggers a reload; hiding the home root leaves the list as it
        // is.
        if (!homeRootFragmentHiddenChangedEvent.isHidden()) {
            refresh();
        }
    }

    @Subscribe
    public void onAlertResultEvent(CommonAlertDialog.CommonAlertDialogOnResultEvent event) {
        // Any other dialog id, or a non-OK result for this one, only closes the dialog.
        if (event.getId().equals(CONFIRM_CLEAR) && event.getResultCode() == Activity.RESULT_OK) {
            showLoadingView();

            // Identity is built as in refresh: the logged-in user's visitor id, or the stored
            // guest id when logged out.
            String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
            boolean isUserLogin = getShoppingSearchApplication().getGlobalData().isLogin();
            String visitorId = isUserLogin
                    ? getShoppingSearchApplication().getGlobalData().getUser().getVisitorId()
                    : PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest");

            // removedCallback is assigned in setUpListView. Before the first list load (or after a
            // failed one) an empty list is set up here, so onAllItemsRemoved can dismiss the
            // loading view shown above and rebuild the list.
            if (adapter == null) {
                adapter = new WatchHistoryGridAdapter(getContext(), new ArrayList<WatchHistoryItem>());
                setUpListView();
            }
            WatchHistoryItem.Companion.deleteAllWatchHistory(getContext(), duid, visitorId, isUserLogin, removedCallback);
            event.getDialog().dismiss();
        } else {
            event.getDialog().dismiss();
        }
    }

    /**
     * Reinstalls the same back handling as onViewCreated but leaves the title untouched.
     */
    @Override
    public void resetHeaderTitle() {
        setBackButtonEnabled(true);
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null &&
                        adapter.isEditMode()) {
                    displayEditModeOff();
                    return;
                }
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    dismissLoadingView();
                }
            }
        });
    }

    /**
     * Identity is read fresh on each call, so a login or logout between starts changes whose
     * history is fetched.
     */
    private void refresh() {
        //すべてのユーザの閲覧履歴をAPIで取得する
        String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
        boolean isUserLogin = getShoppingSearchApplication().getGlobalData().isLogin();
        String visitorId = isUserLogin
                ? getShoppingSearchApplication().getGlobalData().getUser().getVisitorId()
                : PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest");

        fetchWatchHistoryList(duid, visitorId, isUserLogin);
    }

    private void fetchWatchHistoryList(String duid, String visitorId, boolean isUserLogin) {
        // num caps how many entries the service returns, and the login flag is sent as 1 or 0.
        // Both ids are URL-encoded so characters such as & cannot split the query.
        final String url = String.format("https://browsing.shop.example/select?tan=%1$s&user=%2$s&loginflg=%3$d&num=%4$d",
                StringUtil.encodeUrl(duid),                                     //duid
                StringUtil.encodeUrl(visitorId),                                //visitorId
                isUserLogin ? 1 : 0,                                            //isUserLogin
                WatchHistoryApiHelper.INSTANCE.getMAX_HISTORY_COUNT());                       //MAX_HISTORY_COUNT

        GetJsonTask getJsonTask = new GetJsonTask(url, 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String json) {
                // On a failed request the grid and header keep whatever they showed before, and
                // only a log line records it.
                if (json == null) {
                    Log.w("NSSApp", "WatchHistoryFragment - callback: 閲覧履歴取得失敗");
                    return;
                }

                String dataJson = HttpUtil.jsonpToJson(json);
                final List<WatchHistoryItem> watchHistoryList = WatchHistoryApiHelper.INSTANCE.parseWatchHistory(dataJson);

                // Two item searches run in sequence over the same list: first with firstImageFlow
                // false, then true. Each pass overwrites image path and URL on the entries it
                // matches, so where both passes match, the second pass's values remain.
                fetchItems(watchHistoryList, false, new GetItemsCallback() {
                    @Override
                    public void callback(final List<WatchHistoryItem> watchHistoryList) {
                        fetchItems(watchHistoryList, true, new GetItemsCallback() {
                            @Override
                            public void callback(List<WatchHistoryItem> watchHistoryList) {
                                // 画面を離れた後に返ってきた結果は表示しない
                                if (getContext() == null) {
                                    return;
                                }
                                // setupHeaderMenu runs before setUpListView and needs editButton
                                // to exist already.
                                adapter = new WatchHistoryGridAdapter(WatchHistoryFragment.this.getContext(), watchHistoryList);

                                setupHeaderMenu();
                                setUpListView();
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancel() {

            }
        });
        getJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends one item search for all entries and copies image path and item URL onto the matching
     * WatchHistoryItem objects in place, then hands the same list to callback. firstImageFlow only
     * selects the areaid value.
     */
    private void fetchItems(final List<WatchHistoryItem> watchHistoryList, boolean firstImageFlow, final GetItemsCallback callback) {
        // もし firstImageFlow == true
        // areaid はspPL20WI137を指定
        // それ以外はすべて spPL19MI139 のエリアを指定する
        HashMap<String, String> param = new HashMap();
        if (firstImageFlow) {
            param.put("areaid", "spPL20WI137");
        } else {
            param.put("areaid", "spPL19MI139");
        }

        // limit は表示するアイテムの数
        int numOfItems = watchHistoryList.size();
        // limit equals the list size: 12 history entries ask for up to 12 items, and an empty list
        // sends 0 with no sicd.
        param.put("limit", String.valueOf(numOfItems));

        String recommended_itemcode = "";
        // Builds a comma-separated code list with each code prefixed; for example, codes A1 and B2
        // give NNNA1,NNNB2.
        for (WatchHistoryItem item : watchHistoryList) {
            String itemCode = item.getItemCode();
            if (recommended_itemcode.length() <= 0) {
                recommended_itemcode = "NNN" + itemCode;
            } else {
                recommended_itemcode = recommended_itemcode + ",NNN" + itemCode;
            }
        }

        if (recommended_itemcode.length() > 0) {
            param.put("sicd", recommended_itemcode);
        }

        ItemSearchApi itemSearchApi = ItemSearchApi.getSharedInstance();

        itemSearchApi.request(param, new ItemSearchApi.CallbackListener() {
            @Override
            public void success(ItemSearchApi.ItemSearchResponse res) {
                List<ItemSearchApi.ItemWrapper> retrievedList = res.getItemSearchInfoXML().getItemSearchInfo().getItL();
                // Matching is by item code, taking the first result found. Entries with no result
                // keep their previous image and URL.
                for (WatchHistoryItem recItem : watchHistoryList) {
                    for (ItemSearchApi.ItemWrapper itemWrapper : retrievedList) {
                        if (recItem.getItemCode().equals(itemWrapper.getIt().getItCd())) {
                            recItem.setItemImagePath(itemWrapper.getIt().getImg());
                            recItem.setItemUrl(itemWrapper.getIt().getItUrl());
                            break;
                        }
                    }
                }
                if (callback != null) {
                    callback.callback(watchHistoryList);
                }
            }

            @Override
            public void failed() {
                Log.d("NSSApp", "WatchHistoryFragment - callback: 商品取得失敗");
                // On failure the list is still passed on unchanged, so the grid is built even when
                // no images were fetched.
                callback.callback(watchHistoryList);
            }
        });
    }

    /**
     * With at least one entry, the edit button is shown and the current edit mode is reapplied.
     * With none, edit mode is forced off and the button is made invisible, which still keeps its
     * space in the header.
     */
    private void setupHeaderMenu() {
        setHeaderTitle(adapter != null && adapter.isEditMode() ? getString(R.string.watch_history_title_edit_mode) : getString(R.string.watch_history_title));
        if (adapter != null && adapter.getCount() > 0) {
            editButton.setVisibility(View.VISIBLE);
            if (adapter.isEditMode()) {
                displayEditModeOn();
            } else {
                displayEditModeOff();
            }
        } else {
            displayEditModeOff();
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Can run again on the same adapter to switch between the grid and the empty message, as both
     * remove callbacks do. Each call replaces the click listener, removedCallback and the remove
     * listener.
     */
    private void setUpListView() {
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(adapter);

        TextView noItemText = (TextView) findViewById(R.id.no_item_text);
        if (adapter.getCount() == 0) {
            noItemText.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            noItemText.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In edit mode taps do nothing, so an item cannot be opened while entries are
                // being deleted.
                if (adapter.isEditMode()) {
                    return;
                }
                WatchHistoryItem item = (WatchHistoryItem) adapter.getItem(position);
                ItemUtil.showItem(item, WatchHistoryFragment.this, "ref=app_search_history", "FROM_WATCH_HISTORY");

                //Google analytics
                String label = "checked_item_" + GoogleAnalyticsUtil.purgeProtocol(item.getItemUrl());
                GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "item", "watch", label);
            }
        });

        removedCallback = new WatchHistoryGridAdapter.OnItemRemovedCallback() {
            @Override
            public void onItemRemoved(WatchHistoryItem item) {
                // The entry is taken out of the adapter's own list. If that leaves 0 entries, the
                // grid gives way to the empty message and the edit button is hidden.
                adapter.getList().remove(item);
                adapter.notifyDataSetChanged();
                adapter.setProcessingFlag(false);

                Toast.makeText(getContext(), getString(R.string.msg_watch_history_delete_succeeded), Toast.LENGTH_SHORT).show();

                if (adapter.getCount() == 0) {
                    setUpListView();
                    setupHeaderMenu();
                }
            }

            @Override
            public void onAllItemsRemoved() {
                // Unlike single removal, this path also dismisses the loading view that
                // onAlertResultEvent showed, and it always rebuilds the list and header.
                adapter.clear();
                adapter.notifyDataSetChanged();
                adapter.setProcessingFlag(false);

                dismissLoadingView();

                Toast.makeText(getContext(), getString(R.string.msg_watch_history_delete_succeeded), Toast.LENGTH_SHORT).show();

                setUpListView();
                setupHeaderMenu();
            }
        };
        adapter.setOnItemRemovedCallback(removedCallback);
        adapter.setOnItemRemoveListener(new WatchHistoryGridAdapter.OnItemRemoveListener() {
            @Override
            public void onItemRemove(WatchHistoryItem targetItem) {
                String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
                boolean isUserLogin = getShoppingSearchApplication().getGlobalData().isLogin();
                String visitorId = isUserLogin
                        ? getShoppingSearchApplication().getGlobalData().getUser().getVisitorId()
                        : PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "visitor_id_guest");

                // Uses the same identity as refresh and passes removedCallback so that the grid
                // updates when the delete reports back.
                targetItem.deleteWatchHistory(gridView.getContext(), duid, visitorId, isUserLogin, targetItem, removedCallback);
            }
        });
    }

    /**
     * Edit mode is held in two places, the button's editable flag and the adapter. This method and
     * displayEditModeOff set both together and redraw the grid.
     */
    private void displayEditModeOn() {
        editButton.setEditable(true);
        setHeaderTitle(getString(R.string.watch_history_title_edit_mode));
        if (adapter != null) {
            adapter.setEditMode(true);
            adapter.notifyDataSetChanged();
        }
    }

    private void displayEditModeOff() {
        editButton.setEditable(false);
        setHeaderTitle(getString(R.string.watch_history_title));
        if (adapter != null) {
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setHeaderTitle(String title) {
        // Inside ItemDetailActivity the header title view is written directly instead of going
        // through the base class.
        if (getActivity() instanceof ItemDetailActivity) {
            View view = findCommonViewById(R.id.header_title);
            if (view != null) {
                ((TextView) view).setText(title);
            }
        } else {
            super.setHeaderTitle(title);
        }
    }

    private void initHeaderNavigationRightViews() {
        // The area is emptied first, so repeated resumes do not stack duplicate edit buttons.
        final LinearLayout headerRightLayout = (LinearLayout) findCommonViewById(R.id.header_navigation_right);
        if (headerRightLayout != null) {
            headerRightLayout.removeAllViews();
            List<View> views = customizeHeaderNavigationRightViews();
            if (views != null && views.size() > 0) {
                for (View view : views) {
                    headerRightLayout.addView(view);
                }
            }
        }
    }

    @Override
    public List<View> customizeHeaderNavigationRightViews() {
        List<View> views = new ArrayList<>();

        Context context = getContext();
        if (context != null) {
            // Each call creates a new button and replaces the field, so editButton refers to the
            // button most recently built here.
            editButton = new WatchHistoryEditButtonView(context);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap while not editable only enters edit mode; a tap while editable asks to
                    // clear all history. So the first tap switches modes and a second opens the
                    // confirmation.
                    if (view instanceof WatchHistoryEditButtonView) {
                        if (((WatchHistoryEditButtonView) view).isEditable()) {
                            CommonAlertDialog.newDefaultConfirm(CONFIRM_CLEAR, "", getString(R.string.msg_watch_history_confirm_clear))
                                    .show(getFragmentManager(), "CommonAlertDialog");
                        } else {
                            displayEditModeOn();
                        }
                    }
                }
            });
            views.add(editButton);
        }
        return views;
    }

    /**
     * Continuation for fetchItems. It receives the same list that was passed in, with images and
     * URLs filled in where matches were found.
     */
    private interface GetItemsCallback {
        void callback(List<WatchHistoryItem> itemList);
    }
}
