/*
 * Shows the shops available for narrowing a search, and either ends with a reset condition or
 * opens the next step for the chosen shop. newInstance carries the current search condition and a
 * sale-mode flag. onViewCreated builds the rows from the application's global shop list, adding
 * root rows whose place depends on the mode. A click on row 0 returns a fresh condition to the
 * target fragment and pops back to the extended search entry. The sale-root row opens another
 * instance of this fragment in sale mode, and any other shop opens the category fragment with a
 * new condition for that shop, each step passing along the same target fragment and request code.
 */
package jp.co.taltario.shoppingsearch.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
import jp.co.taltario.shoppingsearch.view.CategoryListAdapter;

public class ExtendedSearchShopFragment extends BaseFragment {

    public static final String ARG_IS_SALE_ROOT = "IS_SALE_ROOT";

    /**
     * Condition received from the arguments: its shop marks the pre-selected row, and its category
     * breadcrumb is passed on to the category step.
     */
    private SearchCondition searchCondition;
    private CategoryListAdapter adapter;
    private boolean isSaleRoot;

    public static ExtendedSearchShopFragment newInstance(SearchCondition searchCondition,
                                                         boolean isSaleRoot,
                                                         Fragment callingFragment,
                                                         int requestCode) {
        ExtendedSearchShopFragment fragment = new ExtendedSearchShopFragment();
        Bundle args = new Bundle();
        args.putSerializable("SEARCH_CONDITION", searchCondition);
        args.putBoolean(ARG_IS_SALE_ROOT, isSaleRoot);
        fragment.setArguments(args);
        fragment.setTargetFragment(callingFragment, requestCode);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_category, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getTargetFragment() == null) {
            return;
        }

        resetHeaderTitle();

        Bundle args = getArguments();
        if (args != null) {
            searchCondition = (SearchCondition)args.getSerializable("SEARCH_CONDITION");
            isSaleRoot = args.getBoolean(ARG_IS_SALE_ROOT, false);
        }

        // Without a condition no list is shown; the alert "err_get_category" is all the user sees.
        if (searchCondition == null) {
            CommonAlertDialog.newDefaultAlert("err_get_category", "", getString(R.string.msg_category_get_failed))
                    .show(getFragmentManager(), "CommonAlertDialog");
            return;
        }

        // The adapter lives as long as the fragment instance, so when only the view is recreated,
        // the existing rows are reused rather than rebuilt.
        if (null == adapter) {
            List<Shop> shopList = ShoppingSearchApplication.getApp().getGlobalData().getShopList();
            List<AbstractCategory> categoryList = new ArrayList<>();
            Shop preSelectedShop = searchCondition.getShop();
            // In sale mode every shop is flagged as sale and the sale root row goes first; in
            // normal mode the root shop goes first and the sale root row goes last.
            if (isSaleRoot) {
                for (Shop shop : shopList) {
                    shop.setSale(true);
                    categoryList.add(shop);
                }
                // Inserting at index 0 after the loop puts the root row first, which the click
                // handler relies on for position 0.
                categoryList.add(0, Shop.createSaleRootShop(true));
            } else {
                for (Shop shop : shopList) {
                    categoryList.add(shop);
                }
                categoryList.add(Shop.createSaleRootShop(false));
                categoryList.add(0, Shop.createRootShop());
            }
            adapter = new CategoryListAdapter(getContext(), categoryList, preSelectedShop, null,
                    null);
            setUpListView();

        } else {
            setUpListView();
        }
    }

    @Override
    public void resetHeaderTitle() {
        setHeaderTitle("カテゴリを選択");
        setBackButtonEnabled(true);
        hideHeaderIconsArea();
    }

    private void setUpListView() {
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row is cast to Shop, which holds because the list above is built only from
                // Shop items.
                Shop selectedShop = (Shop) adapter.getItem(position);
                // Row 0 is the root row in either mode: in sale mode it returns a sale condition
                // holding the sale root shop, otherwise an empty condition that clears the shop
                // choice.
                if (position == 0) {
                    Intent data = new Intent();
                    SearchCondition condition;
                    if ("SHSaleRoot".equals(selectedShop.getId())) {
                        condition = SearchCondition.createSaleSearchCondition();
                        condition.setShop(Shop.createSaleRootShop(true));
                    } else {
                        condition = new SearchCondition();
                    }
                    data.putExtra("SEARCH_CONDITION", condition);
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_OK, data);
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack(
                                "stack_extended_search", 0);
                        // The loading view is dismissed only when a pop actually happens.
                        dismissLoadingView();
                    }
                } else if ("SHSaleRoot".equals(selectedShop.getId())) {
                    searchCondition.setAreaId("spsale");
                    ExtendedSearchShopFragment fragment = ExtendedSearchShopFragment
                            .newInstance(searchCondition, true, getTargetFragment(),
                                    getTargetRequestCode());
                    replaceFragment(fragment);

                } else {
                    // The new condition holds only the chosen shop, plus area id "spsale" for a
                    // sale shop; the previously selected shop and the breadcrumb go to the
                    // category fragment as separate arguments.
                    SearchCondition condition = new SearchCondition();
                    condition.setShop(selectedShop);
                    if (selectedShop.isSale()) {
                        condition.setAreaId("spsale");
                    }
                    ArrayList<Category> categoryList
                            = (ArrayList<Category>) searchCondition.getCategoryBreadcrumbList();
                    ExtendedSearchCategoryFragment fragment = ExtendedSearchCategoryFragment
                            .newInstance(condition, searchCondition.getShop(),
                                    categoryList, getTargetFragment(), getTargetRequestCode());
                    replaceFragment(fragment);
                }
            }
        });
    }

}
