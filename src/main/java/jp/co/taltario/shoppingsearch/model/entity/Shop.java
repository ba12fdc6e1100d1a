/*
 * Describes a shop node with an icon name, an area ID and a list of child categories, built on the
 * ID, name, sale and all fields of AbstractCategory. Static factories create the two fixed root
 * shops and an "all" variant of a shop, and the copy constructor copies the child categories one
 * by one. SearchCondition compares shops against the root IDs to decide what it sends as area or
 * tag parameters, and shopIdToAreaId maps an ID back to an area.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ショップとその階層を表す情報.
 */
public class Shop extends AbstractCategory implements Serializable {

    private static final long serialVersionUID = 6096108628417930726L;

    /**
     * SearchCondition never sends either root ID as a tag or uses its area.
     */
    public static final String ROOT_SHOP_ID = "SHRoot";
    public static final String ROOT_SHOP_NAME = "すべての商品";

    public static final String SALE_ROOT_SHOP_ID = "SHSaleRoot";
    public static final String SALE_ROOT_SHOP_NAME = "SALE";

    /** アイコンファイル名. */
    private String iconName;

    private String areaId;

    /**
     * コンストラクタ.
     */
    public Shop() {
        // Every constructor allocates childList, so children can be added without a null check.
        childList = new ArrayList<>();
    }

    /**
     * コンストラクタ.
     *
     * @param id                ショップID
     * @param name              ショップ名称
     * @param iconName          アイコンファイル名
     * @param areaId            エリアID
     */
    public Shop(String id, String name, String iconName, String areaId) {
        this.id = id;
        this.name = name;
        this.iconName = iconName;
        this.areaId = areaId;
        childList = new ArrayList<>();
    }

    /**
     * コピーコンストラクタ.
     *
     * @param category コピー元のショップ
     */
    public Shop(Shop category) {
        this.id = category.getId();
        this.name = category.getName();
        this.iconName = category.getIconName();
        this.areaId = category.getAreaId();
        this.sale = category.isSale();
        this.all = category.isAll();

        this.childList = new ArrayList<>();
        // Each child is copied through Category's copy constructor, so changing the copy's child
        // list does not change the source's.
        for (Category child : category.getChildList()) {
            this.childList.add(new Category(child));
        }
    }

    /**
     * すべて名表示のショップを生成する.
     * @param shop ショップ情報
     * @return すべて名表示のショップ情報
     */
    public static Shop createShopNamedAll(Shop shop) {
        // Copies the ID, name, area and sale flag and forces all to true; the icon name and
        // children are not copied, so the result has an empty child list.
        Shop shopAll = new Shop();

        shopAll.setId(shop.getId());
        shopAll.setName(shop.getName());
        shopAll.setAreaId(shop.getAreaId());
        shopAll.setSale(shop.isSale());
        shopAll.setAll(true);

        return shopAll;
    }

    /**
     * ルートとなるショップ情報を生成する.
     *
     * @return ルートとなるショップ情報
     */
    public static Shop createRootShop() {
        // The area ID stays null.
        Shop shop = new Shop();
        shop.setId(ROOT_SHOP_ID);
        shop.setName(ROOT_SHOP_NAME);
        shop.setAll(true);
        return shop;
    }

    /**
     * SALEのルートとなるショップ情報を生成する.
     *
     * @param all すべて表示かどうか
     * @return ルートとなるショップ情報
     */
    public static Shop createSaleRootShop(boolean all) {
        Shop shop = new Shop();
        shop.setId(SALE_ROOT_SHOP_ID);
        shop.setName(SALE_ROOT_SHOP_NAME);
        shop.setAll(all);
        return shop;
    }

    @Override
    public boolean isCategory() {
        // Tells shop nodes apart from categories that share the AbstractCategory base.
        return false;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    /**
     * ショップIDからエリアIDを取得する.
     *
     * @param list ショップリスト
     * @param shopId ショップID
     * @return エリアID、該当なしの場合は空文字
     */
    public static String shopIdToAreaId(List<Shop> list, String shopId) {

        // The first shop with a matching ID wins and its area ID is returned, which may itself be
        // null; "" comes back only when no shop matches. Every shop in the list must have a
        // non-null ID.
        for (Shop shop : list) {
            if (shop.getId().equals(shopId)) {
                return shop.getAreaId();
            }
        }

        return "";
    }
}
