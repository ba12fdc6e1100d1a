/*
 * Adapter for the inbox list that shows each message's title in one text row and makes unread
 * titles bold. It keeps a reference to the caller's list, so addList appends to that same list and
 * then asks the view to redraw.
 */
package jp.co.taltario.shoppingsearch.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.InboxMessage;

/**
 * お知らせ一覧アダプター
 * Unread messages are shown in bold.
 */
public class InboxListAdapter extends BaseAdapter {

    private List<InboxMessage> list;
    private LayoutInflater inflater;

    public InboxListAdapter(Context context, List<InboxMessage> list) {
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
        // The position serves as the ID, so IDs follow list order and are not stable when items
        // are inserted.
        return position;
    }

    /**
     * InboxFragment also calls this with a row that is already shown, to redraw it after reading.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The text and typeface are set again below so nothing
        // of the old message remains.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.list_row_simple, parent, false);
        }

        InboxMessage message = (InboxMessage) getItem(position);
        TextView textView = (TextView) v.findViewById(R.id.list_text);
        textView.setText(message.getTitle());
        // Read messages use the default typeface and unread ones bold, decided on every call.
        textView.setTypeface(message.isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        return v;
    }

    public void addList(List<InboxMessage> list) {
        // The passed list must not be null, because addAll throws on null.
        this.list.addAll(list);
        notifyDataSetChanged();
    }
}
