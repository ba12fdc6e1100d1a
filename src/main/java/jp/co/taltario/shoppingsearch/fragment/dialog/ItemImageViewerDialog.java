/*
 * Full-screen image gallery. The factory puts the layout and start position in the arguments and
 * keeps the image list in a field. onViewCreated wires the close button and a ViewPager whose
 * adapter pages through that list. A page counter appears while swiping and fades out shortly
 * after the swiping stops.
 */
package jp.co.taltario.shoppingsearch.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.model.entity.ItemImageInfo;
import jp.co.taltario.shoppingsearch.view.ItemImageViewerAdapter;

/**
 * アイテム画像ビュワー画面
 */
public class ItemImageViewerDialog extends CommonDialog {
    private ViewPager viewPager;
    /**
     * Held in a field rather than the Bundle, so it is set only when the dialog is created through
     * newInstance; onViewCreated calls dismiss when it is null.
     */
    private List<ItemImageInfo> imageInfoList;

    public static ItemImageViewerDialog newInstance(List<ItemImageInfo> imageInfoList, int position) {
        ItemImageViewerDialog fragment = new ItemImageViewerDialog();
        Bundle args = new Bundle();
        args.putInt(LAYOUT, R.layout.dialog_item_image_viewer);
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        fragment.setImageInfoList(imageInfoList);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() == null || imageInfoList == null) {
            dismiss();
        }

        view.findViewById(R.id.close_item_image_viewer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 閉じるボタン押下
                dismiss();
            }
        });

         // Start page that newInstance stored under POSITION; getInt gives 0 if it is absent.
         initViewPager(view, getArguments().getInt("POSITION"));
    }

    public void setImageInfoList(List<ItemImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList;
    }

    private void initViewPager(final View view, int position) {
        viewPager = (ViewPager)view.findViewById(R.id.item_image_viewer_viewpager);

        final TextView pageTextView = view.findViewById(R.id.page_info);
        viewPager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // position is 0-based, so the first of five images reads "1/5".
                        String text = (position + 1) + "/" + viewPager.getAdapter().getCount();
                        pageTextView.setText(text);
                        pageTextView.setAlpha(1.0f);
                        // Cancelling the running fade restarts it on every scroll callback. The
                        // counter stays fully visible while swiping and fades out over 0.6 s, 1.5
                        // s after the last callback.
                        pageTextView.animate().cancel();
                        pageTextView.animate()
                                .alpha(0)
                                .setDuration(600)
                                .setStartDelay(1500).start();
                    }

                    @Override
                    public void onPageSelected(int position) {}

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });


        ItemImageViewerAdapter adapter = new ItemImageViewerAdapter(getContext(), imageInfoList);
        viewPager.setAdapter(adapter);
        // Called after setAdapter, because the pager needs the adapter's pages before it can
        // select one.
        viewPager.setCurrentItem(position);
    }
}
