/*
 * A thin subclass of ItemImageAdapter: all paging and display come from the parent, and this class
 * only adapts the constructor.
 */
package jp.co.taltario.shoppingsearch.view.timesale;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.ColorSize;
import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleImageInfo;
import jp.co.taltario.shoppingsearch.view.ItemImageAdapter;

/**
 * タイムセール商品画像表示用のページャーアダプター
 * ItemImageAdapter over time-sale images: each page shows the image and its color name, with no
 * stock line (passed as a multi-axis item) and no tap action.
 */
public class TimeSaleImageAdapter extends ItemImageAdapter {

    public TimeSaleImageAdapter(Context context, List<TimeSaleImageInfo> list) {
        // The list is copied into a new ArrayList typed as ItemImageInfo, so later changes to the
        // caller's list are not seen. The map is empty, so no color has sizes.
        super(context, new ArrayList<ItemImageInfo>(list), new HashMap<String, List<ColorSize>>(), true, null);
    }
}
