/*
 * Shows one level of a category or shop hierarchy as a list and lets the user drill down from it.
 * onViewCreated reads the SearchCondition from the arguments and picks target: the condition's
 * category, else its shop, else null for the sale listing. It then fills the adapter from target's
 * own children, from an asynchronous facet fetch, or from the application's stored sale shops,
 * with an "all" entry at index 0 each time. Tapping a row builds a cloned condition with the
 * selection applied and opens another CategoryFragment or a ThumbnailFragment. The category
 * breadcrumb in searchCondition is popped on back and on a REQUEST_CODE_THUMBNAIL result, and
 * keywordSearch is built in resetHeaderTitle, reloaded in onStart and cancelled in onStop or when
 * the search root is hidden.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemSearchEventLabelImpl;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.KeywordSearch;
import jp.co.taltario.shoppingsearch.model.entity.AbstractCategory;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener;
import jp.co.taltario.shoppingsearch.model.event.SearchRootFragmentHiddenChangedEvent;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonItemTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;
import jp.co.taltario.shoppingsearch.view.CategoryListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * カテゴリ一覧画面
 */
public class CategoryFragment extends BaseFragment implements OnBackKeyListener {

    // 商品番号の取得要求時のリクエストコード
    public static final int REQUEST_CODE_THUMBNAIL = 1;
    /**
     * Read from the "SEARCH_CONDITION" argument in onViewCreated; when it stays null, an alert is
     * shown and the header, keyword search and list are never set up.
     */
    private SearchCondition searchCondition;
    /**
     * Kept on the fragment instance, so a recreated view reuses its rows instead of fetching
     * again; the row click listener reads the tapped item from it by position.
     */
    private CategoryListAdapter adapter;
    /**
     * Rebuilt on each resetHeaderTitle call and used in onStart, onStop and the hidden-changed
     * event, which skip it while resetHeaderTitle has not run.
     */
    KeywordSearch keywordSearch;
    /**
     * Level being listed: the condition's category if set, else its shop, else null for the sale
     * listing; it decides the header title, the type of the "all" row and the keyword search
     * scope.
     */
    private AbstractCategory target;

    public CategoryFragment() {
    }

    /**
     * Stores the condition under "SEARCH_CONDITION", the same key onViewCreated reads back.
     */
    public static CategoryFragment newInstance(SearchCondition sc) {
        CategoryFragment f = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SEARCH_CONDITION", sc);
        f.setArguments(bundle);
        return f;
    }

    /**
     * 当Fragment の Viewを生成して返すメソッドです。 Fragmentが表示されるタイミングで一回だけ実行されます。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field later used by setUpListView and the fetch callback to find the
        // list and the error text.
        rootView = inflater.inflate(R.layout.fragment_category, null);
        return rootView;
    }

    /**
     * 当Fragment が生成したViewを使って、Viewを生成するメソッドです。 通常のActivity.oncreate()でViewを生成する際の処理は、こちらで実装してください。
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keyword search layout is inflated into this container before resetHeaderTitle runs
        // initKeywordSearch, which looks up search_keyword.
        ViewGroup v = (ViewGroup) findCommonViewById(R.id.keyword_search_layout);
        getLayoutInflater().inflate(R.layout.keyword_search_ptn_b, v);

        // 直前のFragment からSearchCondition を受け取る
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchCondition = (SearchCondition) bundle.getSerializable("SEARCH_CONDITION");
            if (searchCondition != null) {
                // 親カテゴリ、ショップ子カテゴリの表示時
                if (searchCondition.getCategory() != null) {
                    // カテゴリ目線で画面内一覧表示のために、target もカテゴリ/ショップの場合がある
                    target = searchCondition.getCategory();
                } else if (searchCondition.getShop() != null) {
                    target = searchCondition.getShop();
                } else {
                    // カテゴリ/ショップ両方が未選択の場合(ex. SALE)
                    target = null;
                }
            }
        }

        // 何らかのエラー
        if (searchCondition == null) {
            // Returning here leaves keywordSearch null, which is why onStart, onStop and the event
            // handler check it.
            CommonAlertDialog dialog = CommonAlertDialog.newDefaultAlert("err_get_item", "",
                    getString(R.string.msg_category_get_failed));
            dialog.show(getFragmentManager(), "CommonAlertDialog");
            return;
        }

        // Must run after target is chosen, since both the title and the keyword search scope are
        // taken from it.
        resetHeaderTitle();

        showHeaderIconsArea();

        /**
         * 画面上のカテゴリリストを作成する 子カテゴリ一覧は、Facet取得時に非同期で取得し、ListViewに反映 ・SALE状態の際はglobalDataに保管済みのショップ一覧で表示
         */
        // 何らかの選択時
        if (target != null) {

            // 画面回転時にListを再取得しない
            if (adapter == null) {
                // target自身が子階層を生成していない場合
                if (target.getChildList().isEmpty()) {
                    // An empty adapter is attached first so the list is wired before the fetch
                    // finishes; the callback fills it through addList.
                    adapter = new CategoryListAdapter(getContext(), new ArrayList<AbstractCategory>(),
                            searchCondition.getShop());
                    setUpListView();
                    // 子カテゴリを非同期取得
                    fetchCategories();
                } else {
                    // A new list is built so inserting the "all" row does not alter target's own
                    // child list.
                    List<AbstractCategory> list = new ArrayList<>();
                    list.addAll(target.getChildList());

                    // "全て"の選択肢を作成
                    if (target.isCategory()) {
                        // Example: a category target with children [A, B] gives the rows [all, A,
                        // B].
                        list.add(0, Category.createCategoryNamedAll((Category) target));
                    } else {
                        list.add(0, Shop.createShopNamedAll((Shop) target));
                    }

                    adapter = new CategoryListAdapter(getContext(), list, searchCondition.getShop());
                    setUpListView();
                }
            } else {
                // The retained adapter only needs attaching to the newly inflated ListView.
                setUpListView();
            }
        } else {
            // SALE状態の場合
            if (adapter == null) {
                // Sale listing: every stored sale shop is marked with setSale(true) and listed as
                // is.
                List<Shop> saleShopList = ShoppingSearchApplication.getApp().getGlobalData().getSaleShopList();
                List<AbstractCategory> list = new ArrayList<>();
                for (Shop shop : saleShopList) {
                    shop.setSale(true);
                    list.add(shop);
                }
                // A sale root shop at index 0 serves as the "all" row; another instance is given
                // to the adapter as its shop.
                list.add(0, Shop.createSaleRootShop(true));
                adapter = new CategoryListAdapter(getContext(), list, Shop.createSaleRootShop(true));
                setUpListView();
            } else {
                setUpListView();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen name and advance step are sent on every start, including returns from a later
        // screen.
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "category");
        LeanplumAnalyiticsUtil.advanceTo("Category");
        // initKeywordSearch sets keywordSearch only when onViewCreated got past the
        // null-condition check, so it may be null here.
        if (keywordSearch != null) {
            keywordSearch.reload();
        }
        // EventBus throws on a second registration of the same subscriber, so this guards against
        // registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (keywordSearch != null) {
            keywordSearch.requestCancel();
        }
        // Paired with the registration in onStart, so events arrive only while the fragment is
        // started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Pops the breadcrumb only when target is a category and the last breadcrumb is not it.
        // Example: target id 10 with last breadcrumb id 25 pops; last breadcrumb id 10 leaves the
        // list alone.
        case REQUEST_CODE_THUMBNAIL:
            if (resultCode != Activity.RESULT_OK) {
                break;
            }
            if (searchCondition == null) {
                // 何かしらの不整合が起きていたら空処理
                break;
            }
            List<Category> breadcrumb = searchCondition.getCategoryBreadcrumbList();

            if (this.target != null && this.target.isCategory() && breadcrumb.size() > 0) {
                Category lastBreadCrumb = breadcrumb.get(breadcrumb.size() - 1);
                if (!this.target.getId().equals(lastBreadCrumb.getId())) {
                    // SearchCondition内のカテゴリパンくずを戻す。
                    searchCondition.popBackCategoryBreadcrumbList();
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the breadcrumb before the back stack so the condition matches the screen being
        // returned to; with no condition nothing happens.
        if (searchCondition != null) {
            searchCondition.popBackCategoryBreadcrumbList();
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        }
    }

    // *****************************************
    // EventBus
    // *****************************************

    @Subscribe
    public void onSearchRootFragmentenChangedEvent(SearchRootFragmentHiddenChangedEvent event) {
        // Only hiding cancels; showing again does not reload here, that happens in onStart.
        if (event.isHidden() && keywordSearch != null) {
            keywordSearch.requestCancel();
        }
    }

    // *****************************************
    // Private methods
    // *****************************************
    @Override
    public void resetHeaderTitle() {

        if (target != null) {
            setHeaderTitle(target.getDisplayName());
        } else {
            // SALE状態の場合
            setHeaderTitle("SALE");
        }

        setBackButtonEnabled(true);
        // The header back button does the same as onBackPressed, with an extra check for a null
        // FragmentManager since a click can arrive after detach.
        setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (searchCondition != null && getFragmentManager() != null) {
                    searchCondition.popBackCategoryBreadcrumbList();
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                }

            }
        });

        // Rebuilds keywordSearch each call, so its scope follows the current target.
        initKeywordSearch();
    }

    /**
     * Reads the condition, not target; since onViewCreated picks the category first, true here
     * means target is that category.
     */
    private boolean isTargetCategory() {
        return (searchCondition.getCategory() != null);
    }

    /**
     * 指定されたshopに紐づくカテゴリを取得
     */
    private void fetchCategories() {
        // カテゴリ一覧を取得中にスプラッシュレイアウト表示
        showLoadingView();

        // Facetを取得して続いてカテゴリを作成
        GetJsonItemTask task = new GetJsonItemTask(searchCondition, 180000, new GetJsonItemTask.GetJsonItemTaskCallback() {
            @Override
            public void onCancel() {
                // クリック後にスプラッシュレイアウト解除
                dismissLoadingView();
            }

            @Override
            public void callback(String readJson, SearchCondition sc) {
                // クリック後にスプラッシュレイアウト解除
                dismissLoadingView();

                // After detach or without an activity, only a toast is shown and neither the views
                // nor the adapter are touched.
                if (CategoryFragment.this.isDetached() || getActivity() == null) {
                    Toast.makeText(ShoppingSearchApplication.getContext(),
                            "カテゴリの取得に失敗しました", Toast.LENGTH_LONG).show();
                    return;
                }

                if (readJson == null) {
                    Toast.makeText(ShoppingSearchApplication.getContext(),
                            "カテゴリの取得に失敗しました", Toast.LENGTH_LONG).show();
                    return;
                }

                // Parsed with the sale flag of the condition handed back by the task.
                List<Category> categories = ItemsParser.parseCategoryFacets(readJson, sc.hasSaleCondition());
                TextView errorText = (TextView) rootView.findViewById(R.id.error_text);

                if (categories != null && !categories.isEmpty()) {
                    errorText.setVisibility(View.GONE);

                    // target内の子Catが、子Facetの内部辻褄を合わせるため、Facet側のリストをtargetで分割
                    List<Category> inputList;
                    // A category target keeps only the facet categories filterChildList selects
                    // for it; a shop target keeps them all.
                    if (target.isCategory()) {
                        inputList = AbstractCategory.filterChildList(categories, (Category) target);
                    } else {
                        inputList = categories;
                    }

                    List<AbstractCategory> list = new ArrayList<>();
                    for (Category category : inputList) {
                        list.add(category);
                    }

                    // "全て"の選択肢を作成
                    if (!isTargetCategory()) {
                        list.add(0, Shop.createShopNamedAll((Shop) target));
                    } else {
                        list.add(0, Category.createCategoryNamedAll((Category) target));
                    }
                    adapter.addList(list);
                } else {
                    // A null or empty parse shows the error text and gives the adapter an empty
                    // list.
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.msg_category_get_failed));
                    adapter.addList(new ArrayList<AbstractCategory>());
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queuing behind other
        // AsyncTasks on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ListViewのセットアップ
     */
    private void setUpListView() {
        // Runs on each onViewCreated path, reattaching the same adapter and listener to the
        // current ListView.
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbstractCategory selectedCategory = (AbstractCategory) adapter.getItem(position);

                // 選択されたカテゴリ/ショップを持ったSearchCndition生成(画面ループ用)
                SearchCondition searchCondition = createSearchConditionBasedOn(CategoryFragment.this.searchCondition,
                        selectedCategory);

                // Routing rule: a shop other than its "all" row, or any row with children, opens
                // another CategoryFragment; a childless category or "all" row opens thumbnails.
                // Example: a childless shop still opens the category screen.
                if ((selectedCategory instanceof Shop && !selectedCategory.isAll())
                        || !(selectedCategory.getChildList().isEmpty())) {
                    // ショップの場合は、子カテゴリが存在しても存在しなくても、カテゴリ画面に遷移
                    CategoryFragment fragment = CategoryFragment.newInstance(searchCondition);
                    replaceFragment(fragment);
                } else {
                    // 子カテゴリが存在しない場合は、カテゴリも"全て"も、商品番号画面に遷移(現在選択されているフィルタ済み商品をサムネイル一覧表示)
                    // GA
                    String label = new GenerateItemSearchEventLabelImpl("category", searchCondition).execute();
                    GoogleAnalyticsUtil.sendEvent(getShoppingSearchApplication(), "search", "item_search", label);

                    ThumbnailFragment fragment = ThumbnailFragment.newInstanceFromCategory(searchCondition,
                            CategoryFragment.this);

                    replaceFragment(fragment);
                }
            }
        });
        // Lets a touch on the list dismiss the keyboard of the search field.
        setViewOnTouchForHideKeyboard(listView);
    }

    /**
     * Builds the next screen's condition on a clone of the base, or of a new one when base is
     * null. A Shop selection replaces the shop, any other keeps the base shop. A category "all"
     * keeps the base category; a specific category becomes the category and is appended to the
     * breadcrumb. Example: shop S, category C, tapping D gives shop S, category D, breadcrumb plus
     * D.
     */
    private SearchCondition createSearchConditionBasedOn(SearchCondition baseCondition, AbstractCategory selectedCategory) {
        SearchCondition cloneCondition = baseCondition != null ? baseCondition : new SearchCondition();
        // Fragment間のデータ受け渡しに使うconditionの複製を生成する
        SearchCondition createdCondition = cloneCondition.clone();

        // Shopのみ選択されたcategoryになるが、子カテゴリに"全て"を選択した場合はもちろんshopを、
        // "全て"以外のcategoryを選択した場合もそのcategoryの親となるshopを保持しなければならない
        if (selectedCategory instanceof Shop) {
            createdCondition.setShop((Shop) selectedCategory);
        } else {
            createdCondition.setShop(cloneCondition.getShop());
        }

        // カテゴリ内をループ中に"全て"を選択した場合はもちろんcategoryを、
        // "全て"以外のcategoryを選択した場合もそのcategoryの親となるcategoryを保持しなければならない
        // カテゴリ選択時には、nullが入ることは無いはずなので以下の条件で保持している(入ったらバグ)
        if (selectedCategory.isCategory()) {
            if (selectedCategory.isAll()) {
                createdCondition.setCategory(cloneCondition.getCategory());
            } else {
                createdCondition.setCategory((Category) selectedCategory);
                // カテゴリパンくずリストに選択したカテゴリを追加
                createdCondition.addCategoryToBreadcrumbList((Category) selectedCategory);
            }
        }

        return createdCondition;
    }

    /**
     * KeywordSearchの初期化
     */
    private void initKeywordSearch() {

        // SearchCondition中のShop、Categoryを基に対応したKeywordSearchインスタンス取得
        if (target == null) {
            // Sale listing searches within a sale root shop with no category; a category target
            // uses the condition's shop plus that category; a shop target uses that shop alone.
            keywordSearch = newKeywordSearch(Shop.createSaleRootShop(false), null);
        } else if (target.isCategory()) {
            keywordSearch = newKeywordSearch(searchCondition.getShop(), (Category) target);
        } else {
            keywordSearch = newKeywordSearch((Shop) target, null);
        }

        // init runs before setHint, so the hint is set on the initialised search.
        keywordSearch.init();

        // Keywordヒントのセット
        // 他の画面からの遷移 or 画面回転で、対応するテキストをセット
        if (target == null) {
            // SALE状態の場合
            keywordSearch.setHint(getString(R.string.category_sale) + "から探す");
        } else {
            keywordSearch.setHint(target.getDisplayName() + "から探す");
        }

        AutoCompleteTextView inputText = (AutoCompleteTextView) findCommonViewById(R.id.search_keyword);

        // Puts any keyword already in the condition back into the search field.
        if (searchCondition != null && searchCondition.getKeyword() != null) {
            inputText.setText(searchCondition.getKeyword());
        }
    }

    /**
     * On a touch while the list lacks focus, hides the keyboard and takes focus; returning false
     * leaves the touch to the list, so row clicks still work.
     */
    private void setViewOnTouchForHideKeyboard(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 既にフォーカスがある場合は何もしない
                if (view.hasFocus()) {
                    return false;
                }

                Util.hideKeyboard(ShoppingSearchApplication.getContext(), view);
                view.requestFocus();
                return false;
            }
        });
    }
}
