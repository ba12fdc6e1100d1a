/*
 * Lists shops and categories for browsing. Row 0 is bold and shows the "all of" name; the other
 * rows show display names. Category rows append their hit count when it is positive. A non-first
 * row is drawn in red when it matches the breadcrumb, which is the breadcrumb shop plus the
 * breadcrumb category list fixed at construction. The list is held by reference, and addList
 * appends to it in place.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.AbstractCategory;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.Shop;

public class CategoryListAdapter extends BaseAdapter {

    /**
     * Not copied: addList appends into the caller's list, and getList returns that same list.
     */
    private List<AbstractCategory> list;
    private LayoutInflater inflater;
    private Shop shopBreadcrumb;
    private List<Category> categoryBreadcrumbList;
    private Shop ancestorShop;

    public CategoryListAdapter(Context context,
            List<AbstractCategory> list, Shop ancestorShop) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        // Starts empty so that existsInBreadcrumb can iterate it; shopBreadcrumb stays null here,
        // so containsBreadcrumb returns false for every row and nothing turns red.
        this.categoryBreadcrumbList = new ArrayList<>();
        this.ancestorShop = ancestorShop;
    }

    public CategoryListAdapter(Context context,
            List<AbstractCategory> list, Shop shopBreadcrumb, List<Category> categoryBreadcrumbList, Shop ancestorShop) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        this.shopBreadcrumb = shopBreadcrumb;
        // A null breadcrumb list becomes an empty one for the same reason.
        if (categoryBreadcrumbList == null) {
            this.categoryBreadcrumbList = new ArrayList<>();
        } else {
            this.categoryBreadcrumbList = categoryBreadcrumbList;
        }
        this.ancestorShop = ancestorShop;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;
        // A ViewHolder is created only when a row is inflated; recycled rows reuse the holder
        // stored in their tag.
        if (v == null) {
            v = inflater.inflate(R.layout.list_row_simple, parent, false);
            vh = new ViewHolder();
            vh.textView = (TextView) v.findViewById(R.id.list_text);
            v.setTag(vh);
        }
        vh = (ViewHolder) v.getTag();

        AbstractCategory item = (AbstractCategory) getItem(position);
        // Reset on every bind because a recycled row may still carry red text from an earlier
        // position.
        vh.textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.base_text));
        // Row 0 is never checked against the breadcrumb, so it never turns red.
        if (position == 0) {
            // 先頭行は太字で、getNameAllOfの名前を表示する
            vh.textView.setTypeface(Typeface.DEFAULT_BOLD);
            vh.textView.setText(createDisplayText(item, true));
        } else {
            vh.textView.setTypeface(Typeface.DEFAULT);
            vh.textView.setText(createDisplayText(item, false));
            if (categoryBreadcrumbList != null && containsBreadcrumb(item)) {
                vh.textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.red_text));
            }
        }
        return v;
    }

    public void addList(List<AbstractCategory> list) {
        this.list.addAll(list);
        this.notifyDataSetChanged();
    }

    public List<AbstractCategory> getList() {
        return list;
    }

    /**
     * 指定されたカテゴリが、パンくずリストのカテゴリに含まれているか調べます。
     * @param category カテゴリ
     * @return 含まれている場合はtrue、含まれていない場合はfalse
     */
    private boolean existsInBreadcrumb(AbstractCategory category) {
        if (category != null) {
            for (Category bc : categoryBreadcrumbList) {
                // Matches by id equality alone, calling equals on the breadcrumb entry's id.
                if (bc.getId().equals(category.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * カテゴリー表示用Stringを生成します。
     * @param category カテゴリ
     * @param useNameAllOf trueを指定された場合、カテゴリ名または店舗名(「すべて」をつける)を使用します
     * @return カテゴリー表示用String
     */
    private String createDisplayText(AbstractCategory category, boolean useNameAllOf) {
        // Example: a category with display name "Shoes" and hit count 12 gives "Shoes (12)"; with
        // hit count 0 it gives "Shoes". Shops never get a count.
        String name = category.getDisplayName();
        if (useNameAllOf) {
            name = category.getNameAllOf();
        }

        if (category.isCategory()) {
            Category cat = (Category) category;
            if (cat.getHitCount() > 0) {
                name += " (" + cat.getHitCount() + ")";
            }
        }
        return name;
    }

    /**
     * 移動元のショップ(祖先のショップ)と、現在のパンくずリスト末尾(あるいはルートノード)のショップが一致しているか判定します。
     * @return 一致している場合はtrue、一致しない場合はfalse
     */
    private boolean ancestorShopEqualsBreadcrumbShop() {
        // True only when both shops are non-null and their ids are equal.
        return shopBreadcrumb != null && ancestorShop != null
                && shopBreadcrumb.getId().equals(ancestorShop.getId());
    }

    /**
     * 指定されたカテゴリが、現在のパンくずリストに該当するか判定します。
     *
     * @param category カテゴリ
     * @return 該当する場合はtrue
     */
    private boolean containsBreadcrumb(AbstractCategory category) {
        // The sale-root entry matches when the breadcrumb shop is a sale shop or is the sale root
        // itself. A shop entry needs the same id and sale flag as the breadcrumb shop. A category
        // needs all three of the following: the breadcrumb shop is the ancestor shop, the sale
        // flags match, and the id is in the breadcrumb list.
        if ("SHSaleRoot".equals(category.getId())) {
            return shopBreadcrumb != null
                    && (shopBreadcrumb.isSale()
                    || "SHSaleRoot".equals(shopBreadcrumb.getId()));
        } else if (!category.isCategory()) {
            return shopBreadcrumb != null
                    && category.isSale() == shopBreadcrumb.isSale()
                    && category.getId().equals(shopBreadcrumb.getId());
        } else {
            return ancestorShopEqualsBreadcrumbShop()
                    && shopBreadcrumb != null
                    && category.isSale() == shopBreadcrumb.isSale()
                    && existsInBreadcrumb(category);
        }
    }

    static class ViewHolder {
        TextView textView;
    }
}
