/*
 * Shows watched items as an image grid whose cell size is fitted to the column count. In edit mode
 * each cell's remove icon fades in and becomes clickable. A click fades the item image out and,
 * after the fade, passes the item to OnItemRemoveListener. The adapter does not remove the item
 * from its list itself. processingFlag blocks further remove clicks until the caller clears it
 * with setProcessingFlag.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.ListImageHelper;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.util.ImageUtil;

/**
 * 閲覧履歴グリッドアダプター
 */
public class WatchHistoryGridAdapter extends BaseAdapter {

	private List<WatchHistoryItem> list;
	private LayoutInflater inflater;
	private boolean editMode;
	private boolean updateFlag;

	private OnItemRemoveListener onItemRemoveListener;
	private OnItemRemovedCallback onItemRemovedCallback;
	/**
	 * Set true by a remove click and cleared only through setProcessingFlag; while true, remove
	 * clicks do nothing.
	 */
	private boolean processingFlag;

    public WatchHistoryGridAdapter(Context context, List<WatchHistoryItem> list) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		editMode = false;
		updateFlag = false;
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

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		// The parent must be a GridView, since its column count and first visible position are
		// read.
		GridView gridView = (GridView)parent;

		View view = null;
		if(convertView == null){
			view = inflater.inflate(R.layout.grid_cell_watch_history, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.itemImage = (FadeInImageView) view.findViewById(R.id.list_icon);
			holder.removeIcon = (ImageView) view.findViewById(R.id.remove_icon);

			// 商品画像サイズ設定
			int margin = parent.getResources().getDimensionPixelSize(R.dimen.watch_history_item_margin) * 2;
			int colNum = gridView.getNumColumns();
			ImageUtil.fitImageToColumnWidth(parent.getContext(), holder.itemImage, colNum, margin, margin, ImageUtil.getItemImageHeightScale());

			view.setTag(holder);
		} else {
			// スクロール時点滅対策
			int firstVisibleItemId = gridView.getFirstVisiblePosition();
			// A recycled view asked for position 0 while the grid is scrolled past its first row
			// is returned as it is, without rebinding. Example: with 3 columns and first visible
			// position 4, position 0 gets convertView unchanged.
			if (position == 0 && firstVisibleItemId > gridView.getNumColumns()) {
				return convertView;
			}
			view = convertView;
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		WatchHistoryItem item = (WatchHistoryItem) getItem(position);

		// 編集モード処理
		changeRemoveIconOnEditMode(holder.removeIcon, 300);
		// The position is kept on the icon so the click listener can find its item.
		holder.removeIcon.setTag(position);

		if(item.getItemImageUrl() == null){
			holder.itemImage.setImageResource(R.drawable.taltario_noimage);
		} else {
			ListImageHelper.loadImage(item.getItemImageUrl(), holder.itemImage, getClass().getSimpleName());
		}

		return view;
	}

	public void addList(List<WatchHistoryItem> addList) {
		// Appending refreshes the grid, but clear does not notify; the caller must do that.
		list.addAll(addList);
		notifyDataSetChanged();
	}

	public List<WatchHistoryItem> getList() {
		return list;
	}

    public void clear(){
		list.clear();
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		// Only the flag changes; visible icons follow at their next bind or on a direct
		// changeRemoveIconOnEditMode call.
		this.editMode = editMode;
	}

	public void setOnItemRemovedCallback(OnItemRemovedCallback callback) {
		this.onItemRemovedCallback = callback;
	}

	public void setOnItemRemoveListener(OnItemRemoveListener listener) {
		this.onItemRemoveListener = listener;
	}

	public void setProcessingFlag(boolean processingFlag) {
		this.processingFlag = processingFlag;
	}

	public void changeRemoveIconOnEditMode(ImageView iconView, int duration) {
		// Clickability follows the mode so faded-out icons take no clicks; the listener is
		// attached only when edit mode is on.
		if (isEditMode()) {
			// 削除アイコンアニメーション
			iconView.animate()
			.alpha(1.0f)
			.setInterpolator(new DecelerateInterpolator())	//通常より遅くアニメーションを実行させるためのInterpolator(補間装置)
			.setDuration(duration);
			iconView.setClickable(true);
			setOnClickRemoveIcon(iconView);
		} else {
			iconView.animate()
			.alpha(0.0f)
			.setInterpolator(new DecelerateInterpolator())	//通常より遅くアニメーションを実行させるためのInterpolator(補間装置)
			.setDuration(duration);
			iconView.setClickable(false);
		}
	}

	public boolean needsUpdate() {
		return updateFlag;
	}

	private static class ViewHolder {
		FadeInImageView itemImage;
		ImageView removeIcon;
	}

	private void setOnClickRemoveIcon(final ImageView removeIcon) {
		removeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {

				if(processingFlag){
					return;
				}
				processingFlag = true;

				final int position = ((Integer) v.getTag()).intValue();
				// Guards against a stale tag when the list has shrunk since the cell was bound.
				if(position < list.size()) {

					// 削除フェードアウトアニメーション（フェードイン、アウトすると遅れが目立つのでフェードアウトのみ）
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);	//アニメーションを反映するか否か
					View view = (View) v.getParent();
					FadeInImageView imageView = (FadeInImageView) view.findViewById(R.id.list_icon);
					imageView.startAnimation(animation);

					// アイテムを削除処理
					final WatchHistoryItem item = list.get(position);
					// Removal waits for the 200 ms fade to finish. onItemRemoveListener is called
					// without a null check, so it must be set before edit mode is used.
					removeIcon.postDelayed(new Runnable() {
						@Override
						public void run() {
							onItemRemoveListener.onItemRemove(item);
						}
					}, animation.getDuration());
				}

			}
		});
	}

	public interface OnItemRemoveListener {
		public void onItemRemove(WatchHistoryItem watchHistoryItem);
	}

	public interface OnItemRemovedCallback {
		public void onItemRemoved(WatchHistoryItem watchHistoryItem);
		public void onAllItemsRemoved();
	}
}
