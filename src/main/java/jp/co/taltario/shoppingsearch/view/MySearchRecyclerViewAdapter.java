/*
 * Shows the saved searches in a RecyclerView and lets the user reorder and delete them, writing
 * each change through MySearchHelper as well as to the in-memory list. Each row shows the search's
 * name, its condition text and a marker when isDisplayFlag is set. Its arrow icon is a
 * TransitionDrawable that switches to a delete icon in edit mode. Every created ViewHolder is kept
 * in viewHolderList, so after setEditMode callers can run changeArrowIconOnEditMode on all rows.
 * Tapping the delete icon removes the row and then fires OnItemRemovedCallback.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.MySearchHelper;
import jp.co.taltario.shoppingsearch.model.entity.SearchCondition;

/**
 * マイ検索が表示されているリサイクラービュー用のアダプター
 */
public class MySearchRecyclerViewAdapter extends RecyclerView.Adapter<MySearchRecyclerViewAdapter.ViewHolder> {

    /**
     * 要素が外されたコールバック
     */
    public interface OnItemRemovedCallback {
        void onItemRemoved();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView condition;
        private final View displayState;
        private final ImageView arrowIcon;

        public ViewHolder(View view) {
            super(view);
            this.name = (TextView) view.findViewById(R.id.my_search_name);
            this.condition = (TextView) view.findViewById(R.id.condition);
            this.displayState = view.findViewById(R.id.display_state_image);
            this.arrowIcon = view.findViewById(R.id.list_arrow);
        }

    }

    /**
     * インフレータ
     */
    private LayoutInflater inflater;

    /**
     * マイ検索結果一覧
     */
    private List<SearchCondition> list;

    /**
     * 各ビューホルダーのリスト
     */
    private List<ViewHolder> viewHolderList;

    /**
     * ViewHolder用クリックリスナー
     */
    private View.OnClickListener onItemClickListener;

    /**
     * 要素が外されたコールバック
     */
    private OnItemRemovedCallback onItemRemovedCallback;

    /**
     * 処理中フラグ
     */
    private boolean processingFlag;

    /**
     * マイ検索の編集モードフラグ
     */
    private boolean editMode;

    /**
     * コンストラクタ
     * @param context
     * @param list
     */
    public MySearchRecyclerViewAdapter(Context context, List<SearchCondition> list) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        this.editMode = false;
        // Holders are added in onCreateViewHolder and never removed here, so the list also keeps
        // holders that RecyclerView has recycled.
        this.viewHolderList = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_my_search, parent, false);
        // 親ビューのクリックリスナーをセット
        if (this.onItemClickListener != null) {
            view.setOnClickListener(this.onItemClickListener);
        }
        ViewHolder holder = new ViewHolder(view);
        this.viewHolderList.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchCondition condition = this.list.get(position);
        holder.name.setText(condition.getName());

        holder.condition.setText(condition.extendConditionToString());
        if (condition.isDisplayFlag()) {
            // ご案内対象なら表示
            holder.displayState.setVisibility(View.VISIBLE);
        } else {
            holder.displayState.setVisibility(View.GONE);
        }

        // A duration of 0 puts the icon straight into the state for the current mode without
        // animation, so rebound rows match edit mode at once.
        changeArrowIconOnEditMode(holder, 0);

        // 設定したデータはタグにセットしておく。
        holder.arrowIcon.setTag(position);
    }

    /**
     * 指定位置の要素を取得
     * @param position
     * @return
     */
    public Object getItem(int position) {
        return this.list.get(position);
    }

    public List<ViewHolder> getViewHolderList() {
        return viewHolderList;
    }


    /**
     * @return {@link #editMode}
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * @param editMode the {@link #editMode} to set
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * ViewHolder用OnClickListener
     * @param listener
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * 要素が外されたコールバックのセット
     * @param callback
     */
    public void setOnItemRemovedCallback(OnItemRemovedCallback callback) {
        this.onItemRemovedCallback = callback;
    }

    /**
     * 指定した要素を移動
     * @param from
     * @param to
     */
    public void move(int from, int to) {
        // Swapping equals a move only when from and to are adjacent, as in a one-step drag. For
        // example, swap(0, 2) on A,B,C gives C,B,A, while notifyItemMoved(0, 2) animates toward
        // B,C,A. The whole reordered list is saved before the view is notified.
        Collections.swap(this.list, from, to);
        MySearchHelper.commitList(ShoppingSearchApplication.getContext(), this.list);
        this.notifyItemMoved(from, to);
    }

    /**
     * 指定した要素を削除
     * @param position
     */
    public void remove(int position) {
        // The in-memory list and the stored list lose the entry at the same index, so both must be
        // in the same order beforehand.
        this.list.remove(position);
        MySearchHelper.remove(ShoppingSearchApplication.getContext(), position);
        this.notifyItemRemoved(position);
    }

    /**
     * マイ検索の編集モード時の矢印アイコンのアニメーション
     * @param holder
     * @param duration
     */
    public void changeArrowIconOnEditMode(ViewHolder holder, int duration) {
        ImageView view = holder.arrowIcon;
        // The arrow icon's drawable must be a TransitionDrawable, or this cast throws
        // ClassCastException.
        final TransitionDrawable drawable = (TransitionDrawable) view.getDrawable();

        if (isEditMode()) {
            // 矢印アイコンを削除アイコンに
            drawable.startTransition(duration);
            view.setClickable(true);
            // A new delete listener is set each time edit mode is applied. Leaving edit mode only
            // makes the icon unclickable and keeps the listener in place.
            setOnClickRemoveIcon(holder);
        } else {
            // 削除アイコンを矢印アイコンに戻す
            if (duration <= 0) {
                drawable.resetTransition();
            } else {
                drawable.reverseTransition(duration);
            }
            view.setClickable(false);
        }
    }

    private void setOnClickRemoveIcon(ViewHolder holder) {
        holder.arrowIcon.setOnClickListener(new View.OnClickListener() {

            /* (非 Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // processingFlag stops a second tap from starting another removal. NO_POSITION
                // means the holder's item has been removed or is waiting for layout, so there is
                // no row to delete.
                if (processingFlag || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                processingFlag = true;

                int position = holder.getAdapterPosition();

                if (position < list.size()) {
                    remove(position);
                    // The flag is cleared before the callback runs, so code in the callback can
                    // start another removal.
                    processingFlag = false;

                    if (onItemRemovedCallback != null) {
                        onItemRemovedCallback.onItemRemoved();
                    }
                }
            }

        });
    }

}
