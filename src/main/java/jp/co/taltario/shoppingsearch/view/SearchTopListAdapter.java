/*
 * Turns a mixed list of Shop and ListItemSimple entries into rows for a list view. Shop rows show
 * the display name and an icon. The icon comes from ImageCache, or is fetched in the background
 * and then cached. Simple items become either section headers or plain rows with an optional
 * resource icon. Section headers are reported as disabled so they cannot be clicked.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.ImageCache;
import jp.co.taltario.shoppingsearch.model.entity.ListItemSimple;
import jp.co.taltario.shoppingsearch.model.entity.Shop;
import jp.co.taltario.shoppingsearch.model.task.GetImageTask;

/**
 * マイ検索　リストアダプター
 */
public class SearchTopListAdapter extends BaseAdapter {

	/**
	 * Each element must be a Shop or a ListItemSimple; any other type fails the casts in getView
	 * and isEnabled.
	 */
	private List<Object> list;
	private LayoutInflater inflater;

	public SearchTopListAdapter(Context context, List<Object> list) {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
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
		// The id is just the position, so it changes when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		Object item = getItem(position);
		if (item instanceof Shop) 
		{
			// A new row is inflated on every call; the passed-in view is not reused.
			view = inflater.inflate(R.layout.list_row_simple, parent, false);
			TextView textView = (TextView) view.findViewById(R.id.list_text);
			Shop shop = (Shop)item;
			textView.setText(shop.getDisplayName());

			// アイコン
			final ImageView imageView = (ImageView) view.findViewById(R.id.list_icon);
			imageView.setVisibility(View.VISIBLE);
			final String iconPath = shop.getIconName();
			// On a cache hit the bitmap is set at once; on a miss a GetImageTask runs on the
			// thread pool and the callback fills this row's imageView.
			Bitmap image = ImageCache.getImage(iconPath);
			if (image != null) {
				imageView.setImageBitmap(image);
			} else {
				// 非同期でアイコン取得
				GetImageTask.GetImageTaskCallback callback = new GetImageTask.GetImageTaskCallback() {
					@Override
					public void callback(Bitmap image) {
						// A null bitmap is neither cached nor shown, so the next getView for this
						// shop starts another fetch.
						if (image != null) {
							ImageCache.setImage(iconPath, image);
							imageView.setImageBitmap(image);
						}
					}
				};
				GetImageTask task = new GetImageTask(iconPath, 180000, callback);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} 
		else 
		{
			ListItemSimple simpleItem = (ListItemSimple)item;
			if(simpleItem.isSection()){
				view = inflater.inflate(R.layout.list_section, parent, false);
				addStickySectionIfNotExists(position, view, parent);
			} else {
				view = inflater.inflate(R.layout.list_row_simple, parent, false);
			}
			TextView textView = (TextView) view.findViewById(R.id.list_text);
			textView.setText(simpleItem.getText());

			// アイコン
			final ImageView imageView = (ImageView) view.findViewById(R.id.list_icon);
			int iconId = simpleItem.getIconId();
			// An icon id of 0 means no icon: the image is cleared and set GONE so the text takes
			// the space.
			if(iconId != 0){
				imageView.setImageResource(iconId);
				imageView.setVisibility(View.VISIBLE);
			} else if (imageView != null) {
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.GONE);
			}
		}

		return view;
	}

	@Override
	public boolean isEnabled(int idx) {
		boolean isEnabled = true;
		Object item = getItem(idx);
		
		// Only section items are disabled; every Shop row is enabled.
		if (!(item instanceof Shop) 
				&& ((ListItemSimple)item).isSection()) 
		{
			isEnabled = false;
		}
		
		return isEnabled;
	}
	
	private void addStickySectionIfNotExists(int idx, View view, ViewGroup viewGroup) {
    }
}
