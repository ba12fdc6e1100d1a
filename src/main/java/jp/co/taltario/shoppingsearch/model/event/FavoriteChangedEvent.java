/*
 * Bundles an item, the FavoriteHelper in use and an add flag into one mutable holder. The
 * constructor sets each field, and its setter can replace it later.
 */
package jp.co.taltario.shoppingsearch.model.event;

import jp.co.taltario.shoppingsearch.model.FavoriteHelper;
import jp.co.taltario.shoppingsearch.model.entity.ItemInterface;

public class FavoriteChangedEvent {
    private ItemInterface item;
    /**
     * True for an addition, false otherwise. The constructor takes it last, after the helper,
     * which differs from the field order.
     */
    private boolean add;
    private FavoriteHelper favoriteHelper;

    public FavoriteChangedEvent(ItemInterface item, FavoriteHelper favoriteHelper, boolean add) {
        this.item = item;
        this.favoriteHelper = favoriteHelper;
        this.add = add;
    }

    public ItemInterface getItem() {
        return item;
    }

    public void setItem(ItemInterface item) {
        this.item = item;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public FavoriteHelper getFavoriteHelper() {
        return favoriteHelper;
    }

    public void setFavoriteHelper(FavoriteHelper favoriteHelper) {
        this.favoriteHelper = favoriteHelper;
    }
}
