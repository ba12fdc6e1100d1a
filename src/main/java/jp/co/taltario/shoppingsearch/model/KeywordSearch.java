/*
 * Drives a keyword input field. Touching or typing in it fetches suggestions from an autocomplete
 * endpoint in a background GetJsonTask and shows them in a ListView placed under the root fragment
 * layout. Choosing a suggestion or pressing the IME search action builds a SearchCondition and
 * passes it to OnKeywordSearchCallback. Listeners are attached only in init, so it has to run
 * before the field does anything. cancelFlag is shared between the UI handlers and the task
 * callback: requestCancel makes a late response be thrown away, and a touch on the field clears
 * the flag. The shop and category given at construction scope the suggestion request and carry
 * over into the search condition.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.SearchKeyword;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.entity.Suggest;
import jp.co.taltario.shoppingsearch.model.parser.SuggestParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.util.HttpUtil;
import jp.co.taltario.shoppingsearch.view.KeywordAutoCompleteTextView;
import jp.co.taltario.shoppingsearch.view.SuggestAdapter;

public class KeywordSearch {

    /**
     * Category code meaning all categories. It is sent when no specific shop applies, and
     * suggestSuggestShopCodeToShopId hands it back unchanged.
     */
    public static final String CATEGORY_ALL_VALUE = "CAT00";

    /**
     * Value of the reqCnt query parameter in every suggestion request.
     */
    public static final int SUGGEST_REQUEST_COUNT = 10;

    /**
     * The list last found or created by showListView. It stays referenced after removeListView
     * detaches it from the layout, which is why clearAdapter can still reach it.
     */
    private ListView listView;

    /**
     * Set by requestCancel or setCancel and cleared by a touch, by reload and by task onCancel.
     * While it is true, loadKeywordSuggestList sends nothing, and a response that still arrives is
     * discarded through cancel().
     */
    private boolean cancelFlag;
    /**
     * True from the start of a suggestion request until its callback or onCancel runs.
     */
    private boolean loadingFlag;
    private List<SearchKeyword> keywordList = new ArrayList<>();
    private boolean keywordStartEdit = false;
    /**
     * While true, afterTextChanged requests no suggestions. Text set after picking a suggestion,
     * or the clearing of a lone space, therefore starts no new request. The next touch resets it.
     */
    private boolean keywordSelectedFlag = false;
    /**
     * Text of the last suggestion request. It lets the watcher skip a change that leaves the text
     * the same, and lets a touch re-show the current list.
     */
    private String lastInputString = "";

    private KeywordAutoCompleteTextView keywordView;
    private Shop shop;
    private Category category;
    private OnKeywordSearchCallback onKeywordSearchCallback;
    private View.OnClickListener onSearchHistoryClickListener;
    private ShoppingSearchApplication shoppingSearchApplication;

    /**
     * Only stores the collaborators. Nothing is attached to the view until init runs.
     */
    public KeywordSearch(KeywordAutoCompleteTextView keywordView, Shop shop, Category category,
                         OnKeywordSearchCallback onKeywordSearchCallback,
                         View.OnClickListener onSearchHistoryClickListener,
                         ShoppingSearchApplication shoppingSearchApplication) {

        this.keywordView = keywordView;
        this.shop = shop;
        this.category = category;
        this.onKeywordSearchCallback = onKeywordSearchCallback;
        this.onSearchHistoryClickListener = onSearchHistoryClickListener;
        this.shoppingSearchApplication = shoppingSearchApplication;
    }

    
    public void init() {


        // The cursor stays hidden until a touch turns it on. cancel() hides it again.
        keywordView.setCursorVisible(false);

        keywordView.setHintTextColor(ContextCompat.getColor(ShoppingSearchApplication.getContext(), R.color.search_text_placeholder));
        
        keywordView.setOnTouchListener(
                createKeywordOnTouchListener()
        );

        //キーワード検索のサジェストを読み込み

        if (keywordView.getTextWatcher() != null) {
            // The watcher the view reports is removed first, so that a repeated init does not
            // leave an older watcher firing next to the new one.
            keywordView.removeTextChangedListener(keywordView.getTextWatcher());
        }
        keywordView.addTextChangedListener(
                createKeywordTextWatcher()
        );


        // The AutoCompleteTextView starts its own filtering only after 10 characters. The
        // suggestions shown here come from the separate ListView.
        keywordView.setThreshold(10);

        keywordView.setOnEditorActionListener(
                createKeywordOnEditorActionListener()
        );

        // The dropdown sits 1 pixel below the field and is as wide as the default display, in
        // pixels.
        keywordView.setDropDownVerticalOffset(1);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) keywordView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(dm);
        keywordView.setDropDownWidth(dm.widthPixels);

        keywordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the cancel button and the keyboard but leaves any suggestion
                // list in place. Only close() or cancel() remove the list.
                if(!hasFocus){
                    hideCancelButton();
                    hideKeyboard();

                }
            }
        });
        // Start in the closed state: no list, header icons visible, keyboard down.
        removeListView();
        hideCancelButton();
        hideKeyboard();
    }

    /**
     * リロード時の処理
     */
    public void reload(){
        // cancel() resets the list, the adapter, the cursor and the edit flags. cancelFlag is
        // cleared afterwards so that typing can request suggestions again.
        cancel();
        cancelFlag = false;
    }
    
    /**
     * Also runs from the task callback when a response arrives after requestCancel. Unlike close,
     * it clears the adapter and flags but leaves the keyboard and cancel button alone.
     */
    private void cancel() {

        keywordView.setIgnoreDismissFlag(false);
        
        removeListView();

        clearAdapter();

        keywordView.setCursorVisible(false);

        keywordStartEdit = false;
        keywordSelectedFlag = false;

    }

    public void setHint(String hint) {
        keywordView.setHint(hint);
    }

    /**
     * Used by the cancel button, by a history click and before every search. Unlike cancel, it
     * keeps the list's adapter and the flags.
     */
    public void close(){
        hideKeyboard();

        keywordView.setIgnoreDismissFlag(false);

        removeListView();

        hideCancelButton();
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) ShoppingSearchApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The result is only logged. False means the input method did not accept the request.
        boolean is = inputMethodManager.showSoftInput(keywordView, 0);
        if(is){
            Log.d("InputMethodManager", "ShowSoftInput Success");
        }else{
            Log.d("InputMethodManager", "ShowSoftInput False");
        }

    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) ShoppingSearchApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the field's window token. The result is only logged.
        boolean is = inputMethodManager.hideSoftInputFromWindow(keywordView.getWindowToken(), 0);
        if(is){
            Log.d("InputMethodManager", "HideSoftInputFromWindow Success");
        }else{
            Log.d("InputMethodManager", "HideSoftInputFromWindow False");
        }

    }

    /**
     * Returns null for null input. replace swaps every occurrence, not just a prefix: "SH123"
     * becomes "CAT123".
     */
    public String shopIdToSuggestShopCode(String shopId) {
        if (shopId == null) {
            return null;
        }
        return shopId.replace("SH", "CAT");
    }

    /**
     * The inverse of shopIdToSuggestShopCode, except for the all-categories code. "CAT123" becomes
     * "SH123", but "CAT00" stays "CAT00" rather than becoming "SH00".
     */
    public String suggestShopCodeToShopId(String suggestShopCode) {
        if (suggestShopCode == null) {
            return null;
        }
        if (CATEGORY_ALL_VALUE.equals(suggestShopCode)) {
            return CATEGORY_ALL_VALUE;
        }
        return suggestShopCode.replace("CAT", "SH");
    }

    /**
     * キャンセルリクエストを行う。loading中にキャンセルする場合はrequestCancelを使うこと。
     */
    public void requestCancel() {
        // Only sets the flag. A request already running still completes, and its callback then
        // discards the result through cancel().
        cancelFlag = true;
    }

    /**
     * キャンセルフラグを設定する。
     */
    public void setCancel(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public boolean isLoading() {
        return loadingFlag;
    }

    /**
     * Builds a JSONP request URL that carries the device id stored in preferences and, when the
     * user is logged in, the visitor id. Neither value is URL-encoded.
     */
    public static String getShareKeywordHistoryUrl(ShoppingSearchApplication shoppingSearchApplication) {
        StringBuilder url = new StringBuilder("https://keyword.shop.example/dev_share_dev?");
        String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
        url.append("tanid=")
                .append(duid)
                .append("&API_KEY=YOUR_API_KEY");

        url.append("&callback=callback_share");

        if (shoppingSearchApplication.getGlobalData().isLogin()) {
            String userid = shoppingSearchApplication.getGlobalData().getUser().getVisitorId();
            url.append("&userid=")
                    .append(userid);
        }
        return url.toString();

    }

    /**
     * Acts only on ACTION_UP. Returning false lets the view's own touch handling, such as focus
     * and cursor placement, still run.
     */
    private View.OnTouchListener createKeywordOnTouchListener() {

        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A touch always re-enables suggestions, even after requestCancel.
                    cancelFlag = false;

                    // キーワードのカーソルを表示
                    keywordView.setCursorVisible(true);

                    //キーワードにフォーカスを当て、キーボードを表示させる
                    keywordView.requestFocus();
                    showKeyboard();

                    // Cleared so that later typing is watched again.
                    keywordSelectedFlag = false;

                    // サジェスト処理
                    String inputString = keywordView.getText().toString();
                    // When the text is unchanged and non-empty and the view has an adapter, the
                    // existing list adapter is shown again without a network call. Otherwise a new
                    // request is sent, even for an empty field.
                    if (inputString.equals(lastInputString) && (keywordView.getAdapter() != null && !inputString.isEmpty())) {
                        showListView((SuggestAdapter) listView.getAdapter());
                    } else {
                        loadKeywordSuggestList(inputString);
                    }
                    // Recorded so that afterTextChanged does not request the same text again.
                    lastInputString = inputString;

                    showCancelButton();
                }

                return false;
            }
        };
    }

    /**
     * Looks up siblings through the field's parent: it hides the header icons, and shows the
     * cancel button wired to close(). It does nothing when the field has no parent.
     */
    private void showCancelButton() {

        View parentView = (View) keywordView.getParent();
        if (parentView == null) {
            return;
        }

        View headerIconLayout = parentView.findViewById(R.id.header_icon_layout);
        if (headerIconLayout != null) {
            headerIconLayout.setVisibility(View.GONE);
        }

        View cancelButton = parentView.findViewById(R.id.cancel_keyword_search);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Mirror of showCancelButton. It also removes the click listener from the cancel button.
     */
    private void hideCancelButton() {

        View parentView = (View) keywordView.getParent();
        if (parentView == null) {
            return;
        }

        View headerIconLayout = parentView.findViewById(R.id.header_icon_layout);
        if (headerIconLayout != null) {
            headerIconLayout.setVisibility(View.VISIBLE);
        }

        View cancelButton = parentView.findViewById(R.id.cancel_keyword_search);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(null);
        }

    }

    private TextWatcher createKeywordTextWatcher() {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // The view's ignore-dismiss flag stays raised for the span of each edit, from
                // beforeTextChanged until afterTextChanged lowers it.
                keywordView.setIgnoreDismissFlag(true);

                if (!keywordStartEdit) {
                    // Set on the first change after cancel() reset it.
                    keywordStartEdit = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                keywordView.setIgnoreDismissFlag(false);

                // Only changes made while the field has focus drive suggestions.
                if (keywordView.isFocused()) {

                    if (!keywordSelectedFlag) {
                        // A text of exactly one space sets the flag and clears the field. The
                        // second pass with "" then sees the flag and sends no request. The flag
                        // stays set until the next touch.
                        if (" ".equals(s.toString())) {
                            keywordSelectedFlag = true;
                            keywordView.setText("");
                        } else {
                            // The watcher can fire without a real change, so only new text starts
                            // a request.
                            if (!lastInputString.equals(s.toString())) {
                                loadKeywordSuggestList(s.toString());
                            }
                            lastInputString = s.toString();
                        }
                    }
                }
            }
        };
    }

    private TextView.OnEditorActionListener createKeywordOnEditorActionListener() {

        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME search action is consumed. Every other action returns false and
                // goes to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return keywordSearch();
                }

                return false;
            }
        };
    }

    /**
     * Searches with the typed text and the shop and category given at construction. A sale shop
     * puts "spsale" on the condition. For any other shop, the looked-up area id is written onto
     * the held shop object.
     */
    private boolean keywordSearch() {

        String dipsKeyword = keywordView.getText().toString();

        SearchCondition condition = new SearchCondition();

        condition.setKeyword(dipsKeyword);

        if (shop != null) {
            condition.setShop(shop);

            // 広域を設定
            String areaId = getAreaIdFromShop(shop);
            if ("spsale".equals(areaId)) {
                condition.setAreaId(areaId);
            } else {
                this.shop.setAreaId(areaId);
            }
        }
        if (category != null) {
            condition.setCategory(category);
            condition.addCategoryToBreadcrumbList(category);
        }


        return keywordSearch(condition);
    }

    /**
     * A suggestion with a shop id searches in that shop, named from its display category name, and
     * drops the current category. One without a shop id copies the current shop's id, name and
     * sale flag into a new Shop and keeps the current category. A null suggestion falls back to
     * searching the typed text.
     */
    private boolean keywordSearch(Suggest suggest) {

        if (suggest != null) {

            SearchCondition condition = new SearchCondition();

            condition.setKeyword(suggest.getDipsKeyword());

            // ショップ情報を設定
            Shop shop = null;
            String shopId = suggest.getShopId();
            if (!shopId.isEmpty()) {
                shop = new Shop();
                shop.setId(shopId);
                shop.setName(suggest.getDispCategoryName());
            } else {
                // 現在のショップとカテゴリを引き継ぐ
                if (this.shop != null) {
                    // A fresh Shop, so the setAreaId below does not change this.shop.
                    shop = new Shop();
                    shop.setId(this.shop.getId());
                    shop.setName(this.shop.getName());
                    shop.setSale(this.shop.isSale());
                }
                if (this.category != null) {
                    condition.setCategory(this.category);
                    condition.addCategoryToBreadcrumbList(this.category);
                }
            }
            if (shop != null) {

                // The same area rule as keywordSearch(): "spsale" goes on the condition, and any
                // other area id goes on the shop.
                String areaId = getAreaIdFromShop(shop);
                if ("spsale".equals(areaId)) {
                    // セールの場合は検索条件にspsaleを指定する
                    condition.setAreaId(areaId);
                } else {
                    // それ以外はショップにエリアIDをセットする
                    shop.setAreaId(areaId);
                }
                condition.setShop(shop);
            }

            return keywordSearch(condition);
        }

        return keywordSearch();


    }

    /**
     * Common end of every search path. It resets the loupe icon, closes the suggestion UI, drops
     * the last keywordList entry if there is one, and hands the condition to the callback. It
     * always returns true, so the editor action counts as handled.
     */
    private boolean keywordSearch(SearchCondition condition) {

        keywordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.keyword_loupe, 0, 0, 0);

        this.close();

        // 末尾のキーワードを削除しておく
        if (keywordList.size() > 0) {
            keywordList.remove(keywordList.size() - 1);
        }

        onKeywordSearchCallback.onKeywordAdded(condition);




        return true;
    }

    private void loadKeywordSuggestList(String inputString) {

        // No request is sent while a cancel is requested.
        if (cancelFlag) {
            return;
        }

        StringBuilder url = new StringBuilder("https://keyword.shop.example/autocomplete_dev?");
        String duid = PreferencesHelper.getString(ShoppingSearchApplication.getContext(), "duid");
        url.append("tanid=")
                .append(duid)
                .append("&bkbn=99")
                .append("&reqCnt=")
                .append(SUGGEST_REQUEST_COUNT)
                .append("&API_KEY=YOUR_API_KEY");

        // The current time in milliseconds gives each JSONP response a distinct callback name.
        url.append("&callback=callback_autocomp_")
                .append(System.currentTimeMillis());

        // The all-categories code is used with no shop, a root or sale-root shop, or a sale shop.
        // Any other shop converts its id, so "SH123" gives category=CAT123.
        if ((shop == null) || ("SHSaleRoot".equals(shop.getId()) || shop.isSale() || "SHRoot".equals(shop.getId()))) {
            // カテゴリ指定なしの場合は「CAT00:すべてのカテゴリ」
            url.append("&category=").append(KeywordSearch.CATEGORY_ALL_VALUE);
        } else {
            url.append("&category=").append(shopIdToSuggestShopCode(shop.getId()));
        }

        // A logged-in user adds userid and one loginkbn value. Otherwise only the other loginkbn
        // value is sent.
        if (shoppingSearchApplication.getGlobalData().isLogin()) {
            String userid = shoppingSearchApplication.getGlobalData().getUser().getVisitorId();
            url.append("&userid=")
                    .append(userid)
                    .append("&loginkbn=0");
        } else {
            url.append("&loginkbn=1");
        }

        String word = inputString.toString();
        try {
            // UTF-8 URL encoding keeps spaces and non-ASCII input intact in the query. For
            // example, "a b" becomes "a+b".
            word = URLEncoder.encode(inputString.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        url.append("&word=").append(word);

        // Set before the task starts. Both callback paths clear it again.
        loadingFlag = true;
        new GetJsonTask(url.toString(), 180000, new GetJsonTask.GetJsonTaskCallback() {
            @Override
            public void callback(String data) {

                // Null data is treated as a failed fetch: the list is emptied and removed.
                if (data == null) {
                    // サジェスト取得失敗時
                    Log.e("NSSApp", "KeywordSearch - callback: サジェスト取得失敗");
                    clearAdapter();
                    removeListView();
                } else {

                    // A cancel requested after the request started discards the response.
                    if (cancelFlag) {
                        //フラグ更新後の場合はキャンセル
                        KeywordSearch.this.cancel();
                    } else {
                        //フラグ更新前の場合はリストビュー更新
                        String json = HttpUtil.jsonpToJson(data);
                        List<Suggest> suggestList = SuggestParser.parse(json);
                        // The blank entry shifts the parsed suggestions to positions 1 and up in
                        // the adapter.
                        suggestList.add(0, new Suggest());   //エントリ枠のために空のSuggestをリストに追加

                        SuggestAdapter adapter = new SuggestAdapter(keywordView.getContext(), suggestList, onSearchHistoryClickListener, keywordView);
                        showListView(adapter);
                        // The click listener is set after showListView so that it belongs to the
                        // list now on screen. It captures suggestList so the history row can be
                        // located.
                        if (listView != null) {
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    onItemSelectedProcess(parent, view, position, suggestList);
                                }
                            });
                        }
                    }
                }
                loadingFlag = false;
            }

            @Override
            public void onCancel() {
                // On task cancel the list is removed and both flags are reset.
                clearAdapter();
                removeListView();
                cancelFlag = false;
                loadingFlag = false;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * SuggestAdapter computes the history row's position from the list size, and clicking that row
     * forwards to the history listener and then closes. Any other row holding a Suggest fills the
     * field with its keyword and searches.
     */
    private void onItemSelectedProcess(AdapterView<?> parent, View view, int position, List<Suggest> suggestList) {

        keywordView.setIgnoreDismissFlag(false);
        Object obj = parent.getAdapter().getItem(position);

        if (position == SuggestAdapter.getSearchHistoryItemIndex(suggestList.size())) {
            if (onSearchHistoryClickListener != null) {
                onSearchHistoryClickListener.onClick(view);
                close();
            }
        } else if (obj instanceof Suggest) {
            // Set before setText so that the watcher does not request suggestions for the chosen
            // text.
            keywordSelectedFlag = true;
            Suggest suggest = (Suggest) obj;
            keywordView.setText(suggest.getDipsKeyword());
            keywordSearch(suggest);
        }
    }

    /**
     * Returns null for a null shop, and "spsale" for the sale root or any sale shop. Otherwise it
     * takes the area id from the application's global shop tree, and falls back to the shop's own
     * area id when that list is null.
     */
    public String getAreaIdFromShop(Shop shop) {

        if (shop == null) {
            return null;
        }

        if ("SHSaleRoot".equals(shop.getId()) || shop.isSale()) {
            // SHSaleの場合は、areaIdにspsaleを指定する
            return "spsale";
        }

        Context context = keywordView.getContext();

        // A local that shadows the field, read from the view's application context.
        ShoppingSearchApplication shoppingSearchApplication = (ShoppingSearchApplication) context.getApplicationContext();

        if (shoppingSearchApplication != null) {
            List<Shop> shopList = shoppingSearchApplication.getGlobalData().getShopList();

            if (shopList != null) {
                //ショップツリーからエリアIDを取得
                return Shop.shopIdToAreaId(shopList, shop.getId());
            }
        }

        return shop.getAreaId();
    }

    /**
     * Finds the list by id under root_fragment_layout, or creates one with a white background that
     * fills the parent. Reusing it by id means repeated calls never add a second list. A null
     * adapter is set without notifying.
     */
    private void showListView(SuggestAdapter adapter) {

        View view = keywordView.getRootView();
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.root_fragment_layout);
        listView = (ListView) viewGroup.findViewById(R.id.keyword_search_list_view);
        if (listView == null) {
            listView = new ListView(keywordView.getContext());
            listView.setId(R.id.keyword_search_list_view);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(layoutParams);
            listView.setBackgroundColor(0xFFFFFFFF);
            viewGroup.addView(listView);
        }

        listView.setAdapter(adapter);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Detaches the list from the layout by id. It does nothing if the root fragment layout is
     * absent.
     */
    private void removeListView() {

        View view = keywordView.getRootView();
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.root_fragment_layout);
        if (viewGroup == null) {
            return;
        }

        View listView = viewGroup.findViewById(R.id.keyword_search_list_view);
        if (listView != null) {
            viewGroup.removeView(listView);
        }
    }

    /**
     * Empties the list that the listView field holds, even one already detached by removeListView.
     */
    private void clearAdapter() {
        if (listView != null) {
            listView.setAdapter((SuggestAdapter) null);
        }
    }

    /**
     * Receives the finished condition from every search path.
     */
    public interface OnKeywordSearchCallback {
        void onKeywordAdded(SearchCondition condition);
    }
}
