/*
 * A category picker for extended search that chains one instance per level until the user taps a
 * row without children. Each instance lists the children of the condition's category, or of its
 * shop when no category is set. Children come from target or from an asynchronous facet fetch,
 * with an "all" row at index 0. A leaf tap sends the built condition to the target fragment
 * through onActivityResult with RESULT_OK and pops the back stack to the "stack_extended_search"
 * entry. The shop and category breadcrumbs from the arguments only go to the adapter and the next
 * instance.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.fragment.dialog.CommonAlertDialog;
import jp.co.taltario.shoppingsearch.model.entity.AbstractCategory;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonItemTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.view.CategoryListAdapter;

public class ExtendedSearchCategoryFragment extends BaseFragment {

    /**
     * Argument key for the shop breadcrumb handed unchanged from level to level.
     */
    public static final String ARG_SHOP_BREADCRUMB = "SHOP_BREADCRUMB";
    public static final String ARG_CATEGORY_BREADCRUMB = "CATEGORY_BREADCRUMB";

    private SearchCondition searchCondition;
    private Shop shopBreadcrumb;
    private List<Category> categoryBreadcrumbList;
    private CategoryListAdapter adapter;
    private AbstractCategory target;

    public ExtendedSearchCategoryFragment() {
    }

    /**
     * The caller fragment and request code ride along to every deeper level, so the leaf selection
     * reaches the original caller at any depth.
     */
    public static ExtendedSearchCategoryFragment newInstance(SearchCondition sc, Shop shopBc, ArrayList<Category> categoryBc,
            Fragment extendedSearchFragment, int targetRequestCode) {
        ExtendedSearchCategoryFragment f = new ExtendedSearchCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SEARCH_CONDITION", sc);
        bundle.putSerializable(ARG_SHOP_BREADCRUMB, shopBc);
        bundle.putSerializable(ARG_CATEGORY_BREADCRUMB, categoryBc);
        f.setArguments(bundle);
        f.setTargetFragment(extendedSearchFragment, targetRequestCode);
        return f;
    }

    /**
     * 当Fragment の Viewを生成して返すメソッドです。 Fragmentが表示されるタイミングで一回だけ実行されます。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category, null);
        return rootView;
    }

    /**
     * 当Fragment が生成したViewを使って、Viewを生成するメソッドです。 通常のActivity.oncreate()でViewを生成する際の処理は、こちらで実装してください。
     *
     * ・子カテゴリの生成
     * 　子カテゴリ一覧は、 Facet取得時に非同期で取得し、ListViewに反映
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 呼び出し元Fragmentが設定されていない場合は、何もしない
        if (getTargetFragment() == null) {
            // With no caller to receive a result, setup stops before arguments are read, leaving
            // the list empty.
            return;
        }

        // 直前のFragment からSearchCondition を受け取る
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchCondition = (SearchCondition) bundle.getSerializable("SEARCH_CONDITION");
            if (searchCondition != null) {
                // 親カテゴリ、ショップ子カテゴリの表示時
                if (isTargetCategory()) {
                    // カテゴリ目線で画面内一覧表示のために、target もカテゴリ
                    target = searchCondition.getCategory();
                } else {
                    // With no category, target is the shop, and it may be null; the error check
                    // below catches that.
                    target = searchCondition.getShop();
                }
            }
            // Breadcrumbs are read even when the condition is absent; they are not checked before
            // use.
            shopBreadcrumb = (Shop) bundle.getSerializable(ARG_SHOP_BREADCRUMB);
            categoryBreadcrumbList = (List<Category>) bundle.getSerializable(ARG_CATEGORY_BREADCRUMB);
        }

        // 何らかのエラー
        if (searchCondition == null || target == null) {
            // Unlike CategoryFragment, a null target is an error here, since there is no sale
            // listing.
            CommonAlertDialog dialog = CommonAlertDialog.newDefaultAlert("err_get_category",
                    "", getString(R.string.msg_category_get_failed));
            dialog.show(getFragmentManager(), "CommonAlertDialog");
            return;
        }

        resetHeaderTitle();

        // 画面上のカテゴリリストを作成する
        // 画面回転時にListを再取得しない
        if (adapter == null) {
            // target自身が子階層を生成していない場合
            if (target.getChildList().isEmpty()) {
                // The breadcrumbs are passed to the adapter along with the condition's shop.
                adapter = new CategoryListAdapter(getContext(), new ArrayList<AbstractCategory>(), shopBreadcrumb,
                        categoryBreadcrumbList, searchCondition.getShop());
                setUpListView();
                // 子カテゴリを非同期取得
                fetchCategories();
            } else {
                List<AbstractCategory> list = new ArrayList<>();
                list.addAll(target.getChildList());

                // "全て"の選択肢を作成
                if (target.isCategory()) {
                    // Example: a category target with children [A, B] gives the rows [all, A, B].
                    list.add(0, Category.createCategoryNamedAll((Category) target));
                } else {
                    list.add(0, Shop.createShopNamedAll((Shop) target));
                }

                adapter = new CategoryListAdapter(getContext(), list, shopBreadcrumb, categoryBreadcrumbList,
                        searchCondition.getShop());
                setUpListView();
            }
        } else {
            setUpListView();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getShoppingSearchApplication(), "advanced_search_category");
        LeanplumAnalyiticsUtil.advanceTo("AdvancedSearchCategory");
    }

    @Override
    public void resetHeaderTitle() {

        // onViewCreated calls this only after ruling out a null target, so the fallback title only
        // shows on other calls.
        if (target != null) {
            setHeaderTitle(target.getDisplayName());
        } else {
            setHeaderTitle("カテゴリを選択");
        }

        setBackButtonEnabled(true);
        // Header icons are hidden on this screen.
        hideHeaderIconsArea();

    }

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
        GetJsonItemTask task = new GetJsonItemTask(searchCondition,
                180000,
                new GetJsonItemTask.GetJsonItemTaskCallback() {
                    @Override
                    public void onCancel() {
                        // クリック後にスプラッシュレイアウト解除
                        dismissLoadingView();
                    }

                    @Override
                    public void callback(String readJson, SearchCondition sc) {
                        // クリック後にスプラッシュレイアウト解除
                        dismissLoadingView();

                        // After detach or without an activity, only a toast is shown and the views
                        // are left alone.
                        if (ExtendedSearchCategoryFragment.this.isDetached() || getActivity() == null) {
                            Toast.makeText(ShoppingSearchApplication.getContext(), "カテゴリの取得に失敗しました",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (readJson == null) {
                            Toast.makeText(ShoppingSearchApplication.getContext(), "カテゴリの取得に失敗しました",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        List<Category> categories = ItemsParser.parseCategoryFacets(readJson, sc.hasSaleCondition());
                        TextView errorText = (TextView) rootView.findViewById(R.id.error_text);

                        if (categories != null && !categories.isEmpty()) {
                            errorText.setVisibility(View.GONE);

                            // target内の子Catが、子Facetの内部辻褄を合わせるため、Facet側のリストをtargetで分割
                            List<Category> inputList;
                            // A category target keeps only the facet categories filterChildList
                            // selects for it; a shop target keeps them all.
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
                            // A null or empty parse shows the error text and an empty list.
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText(getString(R.string.msg_category_get_failed));
                            adapter.addList(new ArrayList<AbstractCategory>());
                        }
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * ListViewのセットアップ
     */
    private void setUpListView() {
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AbstractCategory selectedCategory = (AbstractCategory) adapter.getItem(position);

                // 選択されたカテゴリ/ショップを持ったSearchCndition生成(画面ループ用)
                SearchCondition searchCondition = createSearchConditionBasedOn(ExtendedSearchCategoryFragment.this.searchCondition,
                        selectedCategory);

                // 選択したカテゴリに子カテゴリが存在しない場合
                if (selectedCategory.getChildList().isEmpty()) {
                    Intent intent = new Intent();
                    // 選択したカテゴリ情報を含んだSearchConditionを渡す
                    intent.putExtra("SEARCH_CONDITION", searchCondition);

                    // 親フラグメントにデータを返す
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                    // Backstackに親カテゴリフラグメントだけを残す
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        // With flag 0 the named "stack_extended_search" entry stays and only
                        // entries above it are popped; nothing is popped when the back stack is
                        // empty.
                        getFragmentManager().popBackStack("stack_extended_search", 0);
                        dismissLoadingView();
                    }
                } else {
                    // 選択したカテゴリに子カテゴリが存在する場合
                    ExtendedSearchCategoryFragment fragment = (ExtendedSearchCategoryFragment) ExtendedSearchCategoryFragment
                            .newInstance(searchCondition, shopBreadcrumb, (ArrayList) categoryBreadcrumbList,
                                    getTargetFragment(), getTargetRequestCode());
                    replaceFragment(fragment);
                }
            }
        });
    }

    /**
     * Builds a new condition instead of a clone: only a limit of 60, the area id, the shop and the
     * breadcrumb list come from the base. A category "all" keeps the base category; a specific
     * category becomes the category and is appended to the breadcrumb. A row whose isCategory() is
     * false leaves the category unset.
     */
    private SearchCondition createSearchConditionBasedOn(SearchCondition baseCondition, AbstractCategory selectedCategory) {
        // Fragment間のデータ受け渡しに使うconditionを新たに生成する
        SearchCondition createdCondition = new SearchCondition();
        if (baseCondition == null) {
            createdCondition = new SearchCondition();
        }
        createdCondition.setLimit(60);
        createdCondition.setAreaId(baseCondition.getAreaId());
        createdCondition.setShop(baseCondition.getShop());
        createdCondition.addCategoryAllToBreadcrumbList(baseCondition.getCategoryBreadcrumbList());

        // カテゴリ内をループ中に"全て"を選択した場合はもちろんcategoryを、
        // "全て"以外のcategoryを選択した場合もそのcategoryの親となるcategoryを保持しなければならない
        // カテゴリ選択時には、nullが入ることは無いはずなので以下の条件で保持している(入ったらバグ)
        if (selectedCategory.isCategory()) {
            if (selectedCategory.isAll()) {
                createdCondition.setCategory(baseCondition.getCategory());
            } else {
                createdCondition.setCategory((Category) selectedCategory);
                // カテゴリパンくずリストに選択したカテゴリを追加
                createdCondition.addCategoryToBreadcrumbList((Category) selectedCategory);
            }
        }

        return createdCondition;
    }

}
