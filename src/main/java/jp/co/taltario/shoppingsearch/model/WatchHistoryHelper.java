/*
 * Keeps a most-recent-first watch history as a Gson JSON array under the "watch_history" key of
 * the "watch_history" named preferences. Each change reads the whole list with getList, edits it
 * in memory and writes the whole list back. On every read, getList also turns SKU codes into item
 * codes with a rebuilt item URL and no image path. addIfNotExists moves a repeated item to the
 * front, or inserts a new one and caps the list at MAX_HISTORY_COUNT.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.util.ItemUtil;

public class WatchHistoryHelper
{
    private static final int MAX_HISTORY_COUNT = 50;

    public static List<WatchHistoryItem> getList(Context context)
    {
        // read json
        String json = PreferencesHelper.getStringFromNamed(context, "watch_history", "watch_history");

        // get type
        Type type = new TypeToken<List<WatchHistoryItem>>(){}.getType();

        // convert
        Gson gson = new Gson();
        List<WatchHistoryItem> result = gson.fromJson(json, type);
        // A missing or empty stored value makes fromJson return null, so callers get an empty list
        // rather than null.
        if (result == null) result = new ArrayList<>();

        // skuコードの場合は商品コードに変換
        for (WatchHistoryItem item: result)
        {
            String itemCode = item.getItemCode();
            if (ItemUtil.isSkuCode(itemCode))
            {
                // sku code to item code
                itemCode = ItemUtil.skuToItemCode(itemCode);
                item.setItemCode(itemCode);
                item.setItemImagePath(null);
                item.setItemUrl("https://www.store.example/item/ITEM_CODE".replace("ITEM_CODE", itemCode));
            }
        }

        return result;
    }

    public static void applyList(Context context, List<WatchHistoryItem> itemList)
    {
        // to json
        Gson gson = new Gson();
        String json = gson.toJson(itemList);

        // save
        PreferencesHelper.applyStringToNamed(ShoppingSearchApplication.getContext(), "watch_history", "watch_history", json);
    }

    public static void commitList(Context context, List<WatchHistoryItem> itemList)
    {
        // to json
        Gson gson = new Gson();
        String json = gson.toJson(itemList);

        // save
        PreferencesHelper.commitStringToNamed(ShoppingSearchApplication.getContext(), "watch_history", "watch_history", json);
    }

    public static void addIfNotExists(Context context, WatchHistoryItem item)
    {
        List<WatchHistoryItem> list = WatchHistoryHelper.getList(context);

        boolean existingItemFlag = false;
        for(WatchHistoryItem itemInList : list)
        {
            if (itemInList.isSame(item))
            {
                existingItemFlag = true;
                // 一度削除して先頭に追加するので
                 list.remove(itemInList);
                 // Breaking right after remove stops the for-each iterator from advancing over the
                 // changed list, which would throw ConcurrentModificationException.
                 break;
            }
        }

        list.add(0, item);
        // 保持最大数に達したか
        if (!existingItemFlag && list.size() > MAX_HISTORY_COUNT)
        {
            // Only a new item grows the list, so a moved item skips the cap. Example: with 50
            // stored, a new item makes 51, and index 50, the oldest, is dropped.
            list.remove(MAX_HISTORY_COUNT);
        }

        applyList(context, list);
    }

    public static void remove(Context context, int position)
    {
        List<WatchHistoryItem> itemList = WatchHistoryHelper.getList(context);
        // A position at or beyond the list size is ignored and nothing is written.
        if (position < itemList.size())
        {
            itemList.remove(position);
            commitList(context, itemList);
        }
    }

    public static void clear(Context context)
    {
        applyList(context, new ArrayList<WatchHistoryItem>());
    }
}
