/*
 * Lets the user edit a copy of a search condition row by row and then either hand it back to a
 * calling fragment or open a results screen with it. On first view creation it clones the
 * condition from the arguments. It then fetches facet options through GetJsonItemTask, parses them
 * into facetMap, and draws one row per filter in displayCondition. Each row opens a child fragment
 * that targets this fragment with a REQUEST_CODE_* value. onActivityResult writes the child's
 * answer into targetSearchCondition and records the code in backedRequestCode, which the next
 * onViewCreated reads to choose between refetching and redrawing.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.domain.impl.GenerateItemSearchEventLabelImpl;
import jp.co.taltario.shoppingsearch.model.entity.Facet;
import jp.co.taltario.shoppingsearch.model.entity.FacetMap;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;
import jp.co.taltario.shoppingsearch.model.entity.TagFacet;
import jp.co.taltario.shoppingsearch.model.event.HideTabEvent;
import jp.co.taltario.shoppingsearch.model.event.OnBackKeyListener;
import jp.co.taltario.shoppingsearch.model.parser.ItemsParser;
import jp.co.taltario.shoppingsearch.model.task.GetJsonItemTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.LeanplumAnalyiticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;

import org.greenrobot.eventbus.EventBus;

public class ExtendedSearchFragment extends BaseFragment implements OnBackKeyListener {

    public static final String BACK_STACK_TAG = "stack_extended_search";
    /**
     * Codes start at 1 because onViewCreated treats a backedRequestCode of 0 as "arrived from the
     * caller, no child result pending".
     */
    public static final int REQUEST_CODE_CATEGORY = 1;
    public static final int REQUEST_CODE_SIZE = 2;
    public static final int REQUEST_CODE_COLOR = 3;
    public static final int REQUEST_CODE_PRICE = 4;
    public static final int REQUEST_CODE_TAG = 5;
    public static final int REQUEST_CODE_BRAND = 6;
    public static final int REQUEST_CODE_DISCOUNT_RATE = 7;

    /**
     * The working copy every row reads and writes; the caller's own condition is untouched until
     * the search button sends this copy back.
     */
    private SearchCondition targetSearchCondition;
    private SearchCondition resultSearchCondition;
    /**
     * Filled only by a successful fetchFacets callback; row click handlers and the facet cases of
     * onActivityResult read it, so a fetch must have succeeded first.
     */
    private FacetMap facetMap;
    /**
     * Makes the argument clone happen only once per fragment instance, so later view creations
     * keep the edits already made.
     */
    private boolean initFlag = true;
    /**
     * Set by onActivityResult before the view is rebuilt and reset to 0 at the end of
     * onViewCreated, so each child result is acted on once.
     */
    private int backedRequestCode;

    /**
     * With a target, the search button returns the edited condition to target's onActivityResult
     * under targetRequest and pops the back stack instead of opening a result list.
     */
    public static ExtendedSearchFragment newInstance(final SearchCondition source,
                                                     final Fragment target,
                                                     final int targetRequest) {
        ExtendedSearchFragment fragment = new ExtendedSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SEARCH_CONDITION", source);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(target, targetRequest);
        return fragment;
    }

    /**
     * Without a target fragment, the search button replaces this screen with a ThumbnailFragment.
     */
    public static ExtendedSearchFragment newInstance(final SearchCondition source) {
        ExtendedSearchFragment fragment = new ExtendedSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SEARCH_CONDITION", source);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the tab bar while this screen is shown; search, the back key and the header back
        // button each post HideTabEvent(false, 200) to bring it back.
        EventBus.getDefault().post(new HideTabEvent(true));
        rootView = inflater.inflate(R.layout.fragment_extended_search, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first creation with no pending child result takes the condition from the
        // arguments.
        if (backedRequestCode == 0 && initFlag) {
            initFlag = false;
            // 遷移元から検索条件を受け取る
            final Bundle arguments = getArguments();
            if (arguments != null) {
                // 受け取った検索条件を複製して保持する
                targetSearchCondition = ((SearchCondition) arguments.getSerializable("SEARCH_CONDITION")).clone();
            }
            if (targetSearchCondition == null) {
                // bundleが渡ってこない場合はnewで生成
                targetSearchCondition= new SearchCondition();
            }
        }

        resetHeaderTitle();
        // Guards the code below, which all dereferences targetSearchCondition.
        if (targetSearchCondition == null) {
            return;
        }
        // Every rebuild resets paging, so a search started here always asks for page 1.
        targetSearchCondition.setPage(1);
        // Example: returning from the shop/category screen gives code 1, a refetch that also drops
        // the facet filters; arriving from the caller gives 0, a refetch that keeps them; a size,
        // color, price, discount, brand or tag result only redraws, because onActivityResult has
        // already updated the condition and facetMap. The code is recorded even when the child did
        // not return RESULT_OK, so backing out of the category screen still refetches and clears.
        switch (backedRequestCode) {
            case REQUEST_CODE_CATEGORY: // 遷移先からカテゴリ指定で帰ってきたので、絞り込み項目も削除してリロード
                fetchFacets(true);
                break;
            case 0: // 遷移元から来たので再検索
                fetchFacets(false);
                break;
            // 設定値を見て画面に反映する
            default:
                displayCondition();
                break;
        }
        // クリアボタンを押したら絞り込み項目を削除してリロード
        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCondition();
            }
        });
        // 商品検索ボタン
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キーワード更新
                EditText keywordView = (EditText) findViewById(R.id.extended_search_keyword);
                String keyword = keywordView.getText().toString();
                targetSearchCondition.setKeyword(keyword);

                // Runs after the keyword is written so the analytics label is generated from the
                // final condition.
                final GenerateItemSearchEventLabelImpl useCase = new GenerateItemSearchEventLabelImpl(
                        "advanced",
                        targetSearchCondition
                );
                String label = useCase.execute();
                GoogleAnalyticsUtil.sendEvent(
                        getShoppingSearchApplication(),
                        "search",
                        "item_search",
                        label);

                // The edited condition goes straight to the target's onActivityResult as the
                // "SEARCH_CONDITION" extra, then this screen is popped if there is a back stack
                // entry to pop.
                if (getTargetFragment() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("SEARCH_CONDITION", targetSearchCondition);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                } else {
                    replaceFragment(ThumbnailFragment.newInstance(
                            targetSearchCondition,
                            ExtendedSearchFragment.class.getSimpleName())
                    );
                }
                EventBus.getDefault().post(new HideTabEvent(false, 200));
                showHeaderIconsArea();
            }
        });
        // A later rebuild with no new child result now follows the 0 branch and refetches facets
        // with the current filters kept.
        backedRequestCode = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen-view analytics are sent on every start, including each return from a child
        // screen.
        GoogleAnalyticsUtil.sendScreen(
                getShoppingSearchApplication(),
                "advanced_search");
        LeanplumAnalyiticsUtil.advanceTo("AdvancedSearch");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored before the result code is checked, so cancelled child screens also steer the next
        // onViewCreated.
        backedRequestCode = requestCode;
        switch (requestCode) {
            case REQUEST_CODE_CATEGORY:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // Only area, shop, category and breadcrumbs are copied; the facet filters are
                // cleared afterwards by fetchFacets(true) in onViewCreated, since their options
                // depend on this scope.
                final SearchCondition searchConditionCategory = (SearchCondition) data.getSerializableExtra("SEARCH_CONDITION");
                targetSearchCondition.setAreaId(searchConditionCategory.getAreaId());
                targetSearchCondition.setShop(searchConditionCategory.getShop());
                targetSearchCondition.setCategory(searchConditionCategory.getCategory());
                targetSearchCondition.setCategoryBreadcrumbList(searchConditionCategory.getCategoryBreadcrumbList());
                break;

            case REQUEST_CODE_SIZE:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                List<Facet> sizeSelectedList = (List<Facet>) data.getSerializableExtra("FACET_LIST");
                // The returned list replaces the stored "sizeGroup" options, and the size filter
                // is then rebuilt from those options rather than taken from the list directly.
                facetMap.put("sizeGroup", sizeSelectedList); // 画面で選ばれたFacetを格納
                targetSearchCondition.setSizeGrFacetList(facetMap.createFacetConditionFromOptionList("sizeGroup"));
                break;

            case REQUEST_CODE_COLOR:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                List<Facet> colorSelectedList = (List<Facet>) data.getSerializableExtra("FACET_LIST");
                facetMap.put("color", colorSelectedList);
                targetSearchCondition.setColorFacetList(facetMap.createFacetConditionFromOptionList("color"));
                break;

            case REQUEST_CODE_PRICE:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // A missing extra becomes 0 for either bound.
                int minPrice = data.getIntExtra("PRICE_MIN", 0);
                int maxPrice = data.getIntExtra("PRICE_MAX", 0);

                targetSearchCondition.setPriceMin(minPrice);
                targetSearchCondition.setPriceMax(maxPrice);
                break;

            case REQUEST_CODE_DISCOUNT_RATE:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The discount screen reuses ExtendedSearchPriceFragment, so its bounds arrive
                // under the same PRICE_MIN and PRICE_MAX keys as prices.
                int minRate = data.getIntExtra("PRICE_MIN", 0);
                int maxRate = data.getIntExtra("PRICE_MAX", 0);

                targetSearchCondition.setDiscountRateMin(minRate);
                targetSearchCondition.setDiscountRateMax(maxRate);
                break;

            case REQUEST_CODE_BRAND:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                List<Facet> brandSelectedList = (List<Facet>) data.getSerializableExtra("FACET_LIST");
                facetMap.put("brand", brandSelectedList);
                targetSearchCondition.setBrandFacetList(facetMap.createFacetConditionFromOptionList("brand"));
                break;

            case REQUEST_CODE_TAG:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // Parent tag facets come from facetMap; the returned children replace the child
                // list of the parent whose id equals the "target_facet_id" extra, and the tag
                // filter is rebuilt from the children of all parents. If no parent matches, no
                // child list changes but the filter is still rebuilt.
                List<Facet> tagList = facetMap.get("tag");
                List<Facet> select = (List<Facet>) data.getSerializableExtra("FACET_LIST");
                List<TagFacet> selectTag = new ArrayList<>();
                // Each returned facet is cast to TagFacet, so the child screen must return
                // TagFacet instances for this case.
                for (Facet facet : select) {
                    selectTag.add((TagFacet)facet);
                }
                String strFacet = data.getStringExtra("target_facet_id");
                for (Facet facet : tagList) {
                    if (facet.getId().equals(strFacet)) {
                        // 画面で選ばれた子Facetを、mapに保持していたtagListの親Facetに与える
                        ((TagFacet)facet).setChildList(selectTag);
                    }
                }
                targetSearchCondition.setTagFacetList(facetMap.createChildFacetConditionFromOptionList("tag"));
                break;

            default:
                // Unknown codes go to the superclass, and are still recorded in backedRequestCode,
                // so they land in the redraw branch.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        EventBus.getDefault().post(new HideTabEvent(false, 200));
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            showHeaderIconsArea();
        }
    }

    @Override
    public void resetHeaderTitle() {
        setHeaderTitle(getString(R.string.header_title_extended_search));
        setBackButtonEnabled(true);
        setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading view is dismissed here because a facet fetch may still be running
                // when the user leaves.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                    dismissLoadingView();
                }
                EventBus.getDefault().post(new HideTabEvent(false, 200));
                showHeaderIconsArea();
            }
        });
        hideHeaderIconsArea();
    }

    /* 以下は、Private Method */

    private void setViewOnTouchForHideKeyboard(View view){
        // Touching a view that lacks focus hides the keyboard and moves focus to it; returning
        // false lets the view still handle the touch itself.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (view.hasFocus()) {
                    // 既にフォーカスがある場合はキーボードを隠さない
                    return false;
                }
                Util.hideKeyboard(ShoppingSearchApplication.getContext(), view);
                view.requestFocus();
                return false;
            }
        });
    }

    /**
     * 現在の絞り込み条件をHardcodeの順番に従ってすべて表示する。
     */
    private void displayCondition() {
        // Called after a successful fetch or after a child result; it assumes facetMap is already
        // set.
        EditText keywordView = (EditText) findViewById(R.id.extended_search_keyword);
        String keyword = targetSearchCondition.getKeyword();
        if (!keyword.equals("")) {
            keywordView.setText(keyword);
        }
        // On ACTION_DOWN the cursor is shown at the end of the text and the keyboard opened;
        // returning false keeps normal EditText touch handling.
        keywordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    edittext.setCursorVisible(true);
                    edittext.setSelection(edittext.getText().length());
                    edittext.requestFocus();
                    Util.showKeyboard(ShoppingSearchApplication.getContext(), v);
                }
                return false;
            }
        });

        // カテゴリーの指定
        final View categoryRow = findViewById(R.id.category_name);
        ((TextView) categoryRow.findViewById(R.id.condition_label)).setText("カテゴリ");
        ((TextView) categoryRow.findViewById(R.id.condition_value))
                .setText(targetSearchCondition.getCategory() != null ? targetSearchCondition.getCategory().getDisplayName()
                                : ( // カテゴリが設定されていない場合はショップ、エリアで場合分け
                        targetSearchCondition.getShop() != null ? targetSearchCondition.getShop().getDisplayName()
                                : ( ("spsale").equals(targetSearchCondition.getAreaId()) ? "すべてのSALE" : "すべての商品")
                ));
        // The value above falls back in order: category name, then shop name, then "すべてのSALE" when
        // the area id is "spsale", else "すべての商品". The shop screen gets a clone so its edits reach
        // this condition only through onActivityResult under REQUEST_CODE_CATEGORY.
        categoryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExtendedSearchShopFragment fragment = ExtendedSearchShopFragment.newInstance(
                        targetSearchCondition.clone(),
                        false,
                        ExtendedSearchFragment.this,
                        REQUEST_CODE_CATEGORY);
                replaceFragment(fragment);
            }
        });

        // サイズの指定
        final View sizeRow = findViewById(R.id.size);
        ((TextView) sizeRow.findViewById(R.id.condition_label)).setText("サイズ");
        ((TextView) sizeRow.findViewById(R.id.condition_value))
                .setText(SearchCondition.joinFacetName(targetSearchCondition.getSizeGrFacetList()));
        // The options passed are built by selectOptionFacet from facetMap's "sizeGroup" list and
        // the current size filter; the cast requires that method to return an ArrayList.
        sizeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExtendedSearchSelectionFragment fragment = ExtendedSearchSelectionFragment.newInstance(
                        (ArrayList<Facet>) facetMap.selectOptionFacet(
                                facetMap.get("sizeGroup"),
                                targetSearchCondition.getSizeGrFacetList()
                        ),
                        "サイズを選択",
                        null,
                        ExtendedSearchFragment.this,
                        REQUEST_CODE_SIZE);
                replaceFragment(fragment);
            }
        });

        // 色の指定
        final View colorRow = findViewById(R.id.color);
        ((TextView) colorRow.findViewById(R.id.condition_label)).setText("色");
        ((TextView) colorRow.findViewById(R.id.condition_value))
                .setText(SearchCondition.joinFacetName(targetSearchCondition.getColorFacetList()));
        colorRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExtendedSearchSelectionFragment fragment = ExtendedSearchSelectionFragment.newInstance(
                        (ArrayList<Facet>) facetMap.selectOptionFacet(
                                facetMap.get("color"),
                                targetSearchCondition.getColorFacetList()
                        ),
                        "色を選択",
                        null,
                        ExtendedSearchFragment.this,
                        REQUEST_CODE_COLOR);
                replaceFragment(fragment);
            }
        });

        // ブランドの指定
        final View brandRow = findViewById(R.id.brand);
        ((TextView) brandRow.findViewById(R.id.condition_label)).setText("ブランド");
        ((TextView) brandRow.findViewById(R.id.condition_value))
                .setText(SearchCondition.joinFacetName(targetSearchCondition.getBrandFacetList()));
        brandRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExtendedSearchSelectionFragment fragment = ExtendedSearchSelectionFragment.newInstance(
                        (ArrayList<Facet>) facetMap.selectOptionFacet(
                                facetMap.get("brand"),
                                targetSearchCondition.getBrandFacetList()
                        ),
                        "ブランドを選択",
                        null,
                        ExtendedSearchFragment.this,
                        REQUEST_CODE_BRAND);
                replaceFragment(fragment);
            }
        });

        // 金額指定
        final View priceRow = findViewById(R.id.price);
        ((TextView) priceRow.findViewById(R.id.condition_label)).setText("価格(税抜)");
        ((TextView) priceRow.findViewById(R.id.condition_value)).setText(targetSearchCondition.joinPriceMinMax());
        // Current bounds are passed in, and the answer returns as PRICE_MIN/PRICE_MAX under
        // REQUEST_CODE_PRICE.
        priceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExtendedSearchPriceFragment fragment = ExtendedSearchPriceFragment.newInstance(
                        targetSearchCondition.getPriceMin(),
                        targetSearchCondition.getPriceMax(),
                        ExtendedSearchFragment.this,
                        REQUEST_CODE_PRICE);
                replaceFragment(fragment);
            }
        });

        // 割引率の指定
        final View discountRateRow = findViewById(R.id.discount_rate);
        ((TextView) discountRateRow.findViewById(R.id.condition_label)).setText("OFF率");
        ((TextView) discountRateRow.findViewById(R.id.condition_value)).setText(targetSearchCondition.joinDiscountRateMinMax());
        // Same screen as price, told apart only by REQUEST_CODE_DISCOUNT_RATE.
        discountRateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ExtendedSearchPriceFragment fragment = ExtendedSearchPriceFragment.newInstance(
                        targetSearchCondition.getDiscountRateMin(),
                        targetSearchCondition.getDiscountRateMax(),
                        ExtendedSearchFragment.this,
                        REQUEST_CODE_DISCOUNT_RATE);
                replaceFragment(fragment);
            }
        });

        // カテゴリごとのTag指定
        final LinearLayout subOptionLayout = (LinearLayout) findViewById(R.id.suboption_list);
        // Tag rows appear only for a set shop whose id is neither "SHSaleRoot" nor "SHRoot"; rows
        // are removed only when no shop is set.
        if (targetSearchCondition.getShop() != null) {
            String shopId = targetSearchCondition.getShop().getId();
            if ("SHSaleRoot".equals(shopId) || "SHRoot".equals(shopId)) {
                // タグは出さない
            } else {
                // Matching below compares each child id exactly with the ids of the selected tag
                // facets.
                final String selectedTagFacetJoin = SearchCondition.joinFacetId(targetSearchCondition.getTagFacetList());
                // Each parent tag gets a row followed by a divider; its value lists its selected
                // children joined by commas, e.g. selected children X and Y show "X,Y".
                for (final Facet facet : facetMap.get("tag")) {
                    final LinearLayout listRow = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.list_row_extended_search, null);
                    ((TextView) listRow.findViewById(R.id.condition_label)).setText(facet.getName());
                    final List<TagFacet> subTagFacetList = ((TagFacet) facet).getChildList();
                    String stringSubTagName = "";
                    for (int j = 0; j < subTagFacetList.size(); j++) {
                        final TagFacet subTagFacet = subTagFacetList.get(j);
                        if (Arrays.asList(selectedTagFacetJoin.split(",")).contains(subTagFacet.getId())) {
                            // 選択されていたSubTagを表示
                            if (!stringSubTagName.isEmpty()) {
                                stringSubTagName += ",";
                            }
                            stringSubTagName += subTagFacet.getName();
                            // Matching children are marked selected on the stored TagFacet itself;
                            // nothing here sets a child back to unselected.
                            subTagFacet.setSelected(true); // selected状態にマーキング
                        }
                    }
                    ((TextView) listRow.findViewById(R.id.condition_value)).setText(stringSubTagName);
                    subOptionLayout.addView(listRow);
                    subOptionLayout.addView(LinearLayout.inflate(getContext(), R.layout.list_line, null));
                    listRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Copies the children into a List<Facet>, since a List<TagFacet>
                            // cannot be passed where List<Facet> is expected.
                            final List<Facet> tmp = new ArrayList<>();
                            for (final TagFacet sub : subTagFacetList) {
                                tmp.add(sub);
                            }
                            // 選択状態が保持されたままわたす
                            final ExtendedSearchSelectionFragment fragment = ExtendedSearchSelectionFragment.newInstance(
                                    (ArrayList<Facet>) facetMap.selectOptionFacet(
                                            tmp,
                                            targetSearchCondition.getTagFacetList()
                                    ),
                                    facet.getName() + "を選択",
                                    facet.getId(),
                                    ExtendedSearchFragment.this,
                                    REQUEST_CODE_TAG);
                            replaceFragment(fragment);
                        }
                    });
                }
            }
        } else {
            // ショップが未指定の時はRemove
            subOptionLayout.removeAllViews();
        }

    }

    /**
     * When isClear is true, all facet filters are emptied after a successful fetch; otherwise the
     * current ones are kept and only redrawn.
     */
    private void fetchFacets(final boolean isClear) {
        showLoadingView();
        // Only shop, category and area are sent, because those decide which facets exist, and a
        // limit of 1 keeps the item list small since only facets are used.
        SearchCondition requestCondition = new SearchCondition();
        requestCondition.setLimit(1); // 検索結果は不要
        requestCondition.setShop(targetSearchCondition.getShop());
        requestCondition.setCategory(targetSearchCondition.getCategory());
        requestCondition.setAreaId(targetSearchCondition.getAreaId());

        new GetJsonItemTask(requestCondition, 180000, new GetJsonItemTask.GetJsonItemTaskCallback() {
            public void onCancel() {
                dismissLoadingView();
            }
            public void callback(String results, SearchCondition searchCondition) {
                dismissLoadingView();
                // When the fragment is detached, has no activity, or got no response, only a toast
                // is shown and the screen is not redrawn.
                if (isDetached() || getActivity() == null || results == null) {
                    Toast.makeText(ShoppingSearchApplication.getContext(), "検索条件の取得に失敗しました", Toast.LENGTH_LONG).show();
                    return;
                }
                // Assigned before the null check, so a parse failure leaves facetMap null until
                // the next successful fetch.
                facetMap = ItemsParser.parseFacets(results);
                if (facetMap == null) {
                    Toast.makeText(ShoppingSearchApplication.getContext(), "検索条件の取得に失敗しました", Toast.LENGTH_LONG).show();
                    return;
                }
                // 画面上すべての絞り込み項目を削除
                if (isClear) {
                    targetSearchCondition.setSizeFacetList(new ArrayList<Facet>());
                    targetSearchCondition.setSizeGrFacetList(new ArrayList<Facet>());
                    targetSearchCondition.setColorFacetList(new ArrayList<Facet>());
                    targetSearchCondition.setBrandFacetList(new ArrayList<Facet>());
                    targetSearchCondition.setTagFacetList(new ArrayList<Facet>());
                }
                displayCondition();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the whole condition, so shop, category, area, price and discount are dropped along
     * with the keyword before facets are refetched for the empty scope.
     */
    private void clearCondition() {
        targetSearchCondition = new SearchCondition();
        EditText query = (EditText) findViewById(R.id.extended_search_keyword);
        query.setText("");
        // クリアボタン押下 → Default値として検索結果を返してもらい条件を表示する
        fetchFacets(true);
    }
}
