/*
 * Binds a list of time-sale items to rows of a two-column grid, choosing one of three row kinds
 * per item: a section title (only in "watch_list" mode), a blank filler card whose contents are
 * hidden, or a full product card. Product cards reuse a ViewHolder, load their image with Glide,
 * fit colour chips into half the parent width, format price and size ranges, and start a countdown
 * to the sale start or end. The watch button sends an add or delete request through
 * PostWatchListTask, and only on a "200" status does it flip the button, the item's watch flag and
 * notify the registered callback. Each holder owns its running CountDownTimer, which setTimer
 * cancels whenever the holder is bound again.
 */
package jp.co.taltario.shoppingsearch.view.timesale;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.ColorChip;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;
import jp.co.taltario.shoppingsearch.model.task.PostWatchListTask;
import jp.co.taltario.shoppingsearch.model.timesale.CountDownTimer;
import jp.co.taltario.shoppingsearch.model.timesale.TimeSale;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.ViewUtil;
import jp.co.taltario.shoppingsearch.view.FadeInImageView;

public class TimeSaleListAdapter extends BaseAdapter {

  /**
   * Matched exactly: getView draws such an item as a card with every child hidden, and isEnabled
   * returns false for it.
   */
  public static final String BLANK_ITEM_CODE = "Blank";
  /**
   * Checked with contains, not as a real prefix: any item code holding this text is disabled, and
   * in "watch_list" mode it is drawn with the title layout using the item name as its text.
   */
  public static final String TITLE_ITEM_CODE_PREFIX = "GridTitle";
  /**
   * The constructor stores its argument with no null check, so it must not be null there;
   * setTimeSaleItemList puts an empty list in place of null.
   */
  private List<TimeSaleItem> timeSaleItemList;
  private Context context;
  private LayoutInflater inflater;
  /**
   * Compared with "watch_list", which enables section-title rows, and with "soon", which makes
   * setTimer take the start-countdown branch whatever the clock says.
   */
  private String mode;
  /**
   * Sent as AREA_ID with every add or delete watch-list request.
   */
  private String areaId;

  /**
   * All three callbacks are optional; each is null-checked at the moment it would fire, so one
   * left unset just skips that notification.
   */
  private AddWatchListCallback addWatchListCallback;
  private DeleteWatchListCallback deleteWatchListCallback;
  private OnClickCartButtonListener cartButtonClickListener;

  /**
   * Keeps the caller's list object itself rather than a copy, and does not call
   * notifyDataSetChanged on its own.
   */
  public void setTimeSaleItemList(List<TimeSaleItem> timeSaleItemList) {
    if (timeSaleItemList == null) {
      this.timeSaleItemList = new ArrayList<TimeSaleItem>();
    } else {
      this.timeSaleItemList = timeSaleItemList;
    }
  }

  public List<TimeSaleItem> getTimeSaleItemList() {
    return this.timeSaleItemList;
  }

  public void setAddWatchListCallback(AddWatchListCallback addWatchListCallback) {
    this.addWatchListCallback = addWatchListCallback;
  }

  public void setDeleteWatchListCallback(DeleteWatchListCallback deleteWatchListCallback) {
    this.deleteWatchListCallback = deleteWatchListCallback;
  }

  public void setOnClickCartButtonListener(OnClickCartButtonListener cartButtonClickListener) {
    this.cartButtonClickListener = cartButtonClickListener;
  }

  public TimeSaleListAdapter(Context context, List<TimeSaleItem> timeSaleItemList,
      String mode, String areaId) {

    this.context = context;
    this.timeSaleItemList = timeSaleItemList;
    this.mode = mode;
    this.areaId = areaId;
    // Looked up once and reused for every row this adapter inflates.
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return this.timeSaleItemList.size();
  }

  @Override
  public Object getItem(int position) {
    return this.timeSaleItemList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so ids change meaning whenever the list is reordered or edited.
    return position;
  }

  @Override
  public boolean isEnabled(int position) {
    // A null entry is disabled; for others, title-coded and blank items are disabled and every
    // other item is clickable. The item code must be non-null here.
    TimeSaleItem timeSaleItem = this.timeSaleItemList.get(position);
    if (timeSaleItem != null) {
      final String itemCode = timeSaleItem.getItemCode();
      return (!itemCode.contains(TITLE_ITEM_CODE_PREFIX) && !itemCode.equals(BLANK_ITEM_CODE));
    } else {
      return false;
    }
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    final View row = convertView;
    final TimeSaleItem timeSaleItem = this.timeSaleItemList.get(position);

    if (timeSaleItem == null) {
      // Handler() with no arguments binds to the calling thread's looper, so the repeated getView
      // call runs on the same thread after 1000 ms; this call meanwhile returns convertView
      // unchanged.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          getView(position, row, parent);
        }
      }, 1000);
    } else {
      // Title rows are inflated fresh each time and get no ViewHolder, so they never take part in
      // the holder reuse below.
      if (isSectionTitleView(timeSaleItem)) {
        final View layout = inflater.inflate(R.layout.timesale_list_title_text,
            parent, false);

        TextView title = (TextView) layout.findViewById(R.id.gridview_title_label);
        title.setText(timeSaleItem.getItemName());

        return layout;
      }

      ViewHolder holder;
      View layout;
      // A recycled view is reused only if it has the product image view; any recycled view without
      // it leads to a fresh product-row inflate with a new holder.
      if (convertView == null || convertView.findViewById(R.id.timesale_image) == null) {
        layout = inflater.inflate(R.layout.list_row_timesale, parent, false);

        holder = new ViewHolder();

        holder.soldout = (ImageView) layout.findViewById(R.id.soldout);
        holder.imageView = (FadeInImageView) layout.findViewById(R.id.timesale_image);
        holder.progressBar = (ProgressBar) layout.findViewById(R.id.timesale_progressbar);
        holder.timerView = layout.findViewById(R.id.timerFrameLayout);
        holder.timerTextView = (TextView) layout.findViewById(R.id.timer);
        holder.coCnt = (TextView) layout.findViewById(R.id.color_count);
        holder.coChipList = (LinearLayout) layout.findViewById(R.id.color_image);
        holder.name = (TextView) layout.findViewById(R.id.timesale_name);
        holder.discount = (TextView) layout.findViewById(R.id.timesale_discount);
        holder.price = (TextView) layout.findViewById(R.id.timesale_price);
        holder.size = (TextView) layout.findViewById(R.id.timesale_size);
        holder.button = (Button) layout.findViewById(R.id.add_watchlist_button_thum);
        holder.addCartButton = (ImageView) layout.findViewById(R.id.add_cart_button);
        holder.count = (TextView) layout.findViewById(R.id.watch_regist_count);
        // A new holder starts with no timer; for a reused holder setTimer cancels the one left
        // from the previous item.
        holder.countDownTimer = null;

        layout.setTag(holder);
      } else {
        // The holder was stored as the tag when this row was first inflated; the overlay
        // background is hidden here and shown again below only when the new item needs it.
        layout = row;

        holder = (ViewHolder) row.getTag();
        View background = row.findViewById(R.id.background);
        background.setVisibility(View.GONE);
      }

      // GridViewの列数と列間のスペース、行間のスペース、画像の縦横比から画像の横幅・高さを決定する
      int spaceV = parent.getContext().getResources()
          .getDimensionPixelSize(R.dimen.timesale_item_margin_horizontal);
      // Two gaps per row: with a margin of 12 px, space is 24 px and spaceV 12 px, passed with a
      // column count of 2.
      int space  = 2 * spaceV;
      ImageUtil.fitImageToColumnWidth(parent.getContext(), holder.imageView,
          2, space, spaceV, ImageUtil.getItemImageHeightScale());

      // INVISIBLE, unlike GONE, keeps each child's layout space, so the blank card takes up the
      // same area as a product card; the newline gives the hidden price two lines of height.
      if (isBlankView(timeSaleItem)) {
        holder.soldout.setVisibility(View.GONE);
        holder.imageView.setImageDrawable(null);
        holder.progressBar.setVisibility(View.GONE);
        holder.timerView.setVisibility(View.INVISIBLE);
        holder.timerTextView.setVisibility(View.INVISIBLE);
        holder.name.setVisibility(View.INVISIBLE);
        ((View) holder.discount.getParent()).setVisibility(View.INVISIBLE);
        holder.price.setVisibility(View.INVISIBLE);
        holder.price.setText("\n");
        holder.size.setVisibility(View.INVISIBLE);
        holder.button.setVisibility(View.INVISIBLE);
        holder.count.setVisibility(View.INVISIBLE);
        holder.countDownTimer = null;
        layout.findViewById(R.id.cardview).setVisibility(View.INVISIBLE);
      } else {
        // Must be set back to VISIBLE because a recycled row may last have shown a blank card.
        layout.findViewById(R.id.cardview).setVisibility(View.VISIBLE);

        // The null check is on the path but the URL is loaded. If the path is null, no load is
        // started and the previous item's image (or its pending load) is cleared.
        if (timeSaleItem.getItemImagePath() != null) {
          final ViewHolder viewHolder = holder;

          Glide.with(context).load(timeSaleItem.getItemImageUrl())
              .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                    Target<Drawable> target, boolean isFirstResource) {
                  // On failure the view is emptied; returning false from both callbacks leaves
                  // Glide's default handling of the target in place.
                  viewHolder.imageView.setImageDrawable(null);
                  return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                    Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                  return false;
                }
              }).into(holder.imageView);
        } else {
          Glide.with(context).clear(holder.imageView);
        }
        holder.progressBar.setVisibility(View.GONE);

        RelativeLayout background = (RelativeLayout) layout.findViewById(R.id.background);
        background.setVisibility(View.GONE);

        ViewGroup.LayoutParams params = background.getLayoutParams();
        // The overlay panel, shown for sold-out items and when the end countdown finishes, gets
        // the image's height so it matches the image area.
        params.height = holder.imageView.getLayoutParams().height;
        background.setLayoutParams(params);
        holder.soldout.setVisibility(View.GONE);

        holder.timerView.setVisibility(View.VISIBLE);
        holder.timerTextView.setVisibility(View.VISIBLE);

        // The sold-out overlay appears only once the sale has started; a sold-out flag on an
        // upcoming item changes nothing here.
        if (timeSaleItem.isSoldOutFlag() && timeSaleItem.isSalesStarted()) {
          holder.soldout.setVisibility(View.VISIBLE);
          background.setVisibility(View.VISIBLE);
        }

        // Cleared first so a recycled row never shows the previous item's time before setTimer
        // writes the new text.
        holder.timerTextView.setText("");
        holder.timerTextView.setTag(timeSaleItem.getItemCode());
        // タイマーを設定
        this.setTimer(layout, timeSaleItem, holder.timerTextView, holder);
        // 商品名
        if (timeSaleItem.getItemName() != null) {
          holder.name.setVisibility(View.VISIBLE);
          holder.name.setText(timeSaleItem.getItemName());
          ViewUtil.truncateMultiLineText(holder.name, timeSaleItem.getItemName(), 3);
        } else {
          holder.name.setVisibility(View.INVISIBLE);
          holder.name.setText("");
        }
        // 割引料金
        if (timeSaleItem.isPriceOff()) {
          holder.price.setTextColor(ContextCompat.getColor(layout.getContext(), R.color.list_item_price_discount));
          // Equal low and high rates give one figure, e.g. 20 and 20 give "20%OFF"; otherwise the
          // high rate gets the 最大 prefix, e.g. 10 and 30 give "最大30%OFF".
          if (timeSaleItem.getDiscountRateLow() == timeSaleItem.getDiscountRateHigh()) {
            holder.discount.setText(timeSaleItem.getDiscountRateHigh() + "%OFF");
          } else {
            holder.discount.setText("最大" + timeSaleItem.getDiscountRateHigh() + "%OFF");
          }
          ((View) holder.discount.getParent()).setVisibility(View.VISIBLE);
        } else {
          holder.price.setTextColor(ContextCompat.getColor(layout.getContext(), R.color.list_item_price_black));
          ((View) holder.discount.getParent()).setVisibility(View.GONE);
        }
        // カラーチップ数
        holder.coCnt.setText("全" + timeSaleItem.getDisplayCoCnt() + "種");
        holder.coCnt.setVisibility(View.VISIBLE);
        // カラー画像
        int chipSize = layout.getResources().getDimensionPixelSize(R.dimen.item_color_image_height);
        // Chips from the previous item are removed before new ones are added, otherwise a recycled
        // row would keep stacking them.
        holder.coChipList.removeAllViews();
        // 残りの幅から表示できる最大色数を算出
        holder.coCnt.measure(0, 0); /* xmlからviewを生成した時点では長さ(幅)が0を返すため */
        // Integer division floors: with a parent width of 1080 px, half is 540, minus a 140 px
        // label gives 400, divided by 40 px chips allows 10 chips. A parent not yet laid out has
        // width 0, so rest is zero or negative and no chips are drawn.
        int rest = ((parent.getWidth() / 2) - holder.coCnt.getMeasuredWidth()) / chipSize;
        // 色を追加
        for (int i = 0; i < timeSaleItem.getExColorList().size() && rest > 0; i++) {
          ImageView chip = new FadeInImageView(layout.getContext());
          LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(chipSize, chipSize);
          int paddingSize = ShoppingSearchApplication.getContext().getResources().getDimensionPixelSize(R.dimen.color_chip_padding);
          chip.setPadding(paddingSize,paddingSize,paddingSize,paddingSize);
          chip.setLayoutParams(chipParams);
          holder.coChipList.addView(chip);

          Drawable drawableObject = ColorChip.getDrawable(ShoppingSearchApplication.getContext(),
              timeSaleItem.getExColorList().get(i).getId());
          if (drawableObject != null) {
            chip.setImageDrawable(drawableObject);
            rest--;
          }
        }
        holder.coChipList.setVisibility(View.VISIBLE);
        // 価格
        String priceText = this.createPriceText(timeSaleItem);
        // createPriceText always returns a string, either the formatted price or a failure
        // message, and the label shows whichever it returns.
        if (priceText != null) {
          holder.price.setText(priceText);
          holder.price.setVisibility(View.VISIBLE);
        } else {
          holder.price.setVisibility(View.INVISIBLE);
          holder.price.setText("");
        }
        // サイズ
        String sizeText = "";
        // An empty min shows the max alone, an empty max shows the min, equal values show one,
        // otherwise both are joined with a wave dash, e.g. "S" and "L" give "S〜L". Both empty
        // gives empty text, and both getters must return non-null.
        if (timeSaleItem.getDisplaySizeMin().equals("")) {
          sizeText = timeSaleItem.getDisplaySizeMax();
        } else if (timeSaleItem.getDisplaySizeMax().equals("")) {
          sizeText = timeSaleItem.getDisplaySizeMin();
        } else if (timeSaleItem.getDisplaySizeMin().equals(timeSaleItem.getDisplaySizeMax())) {
          sizeText = timeSaleItem.getDisplaySizeMin();
        } else {
          sizeText = timeSaleItem.getDisplaySizeMin() + "\u301c" + timeSaleItem.getDisplaySizeMax();
        }
        holder.size.setText(sizeText);
        holder.size.setVisibility(View.VISIBLE);
        // Three states: started and in stock gives an enabled "on" icon with a listener; started
        // and sold out gives a disabled "off" icon; not started hides the button. The listener is
        // reset in every branch so a recycled row never keeps the previous item's click target.
        if (timeSaleItem.isSalesStarted()) {
          if (timeSaleItem.isSoldOutFlag()) {
            holder.addCartButton.setImageResource(R.drawable.favorite_cart_off);
            holder.addCartButton.setEnabled(false);
            holder.addCartButton.setOnClickListener(null);
          } else {
            holder.addCartButton.setImageResource(R.drawable.favorite_cart_on);
            holder.addCartButton.setEnabled(true);
            holder.addCartButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Read when the click happens, so a listener set after binding still receives it.
                if (cartButtonClickListener != null) {
                  cartButtonClickListener.onClick(timeSaleItem);
                }
              }
            });
          }
          holder.addCartButton.setVisibility(View.VISIBLE);
        } else {
          holder.addCartButton.setEnabled(false);
          holder.addCartButton.setOnClickListener(null);
          holder.addCartButton.setVisibility(View.GONE);
        }

        holder.button.setVisibility(View.VISIBLE);

        // The button's activated state, set here from the item's watch flag, is what the click
        // handler later reads to choose between add and delete.
        if (timeSaleItem.isWatchFlag()) {
          holder.button.setActivated(true);
          holder.button.setTextColor(Color.parseColor("#92AE21"));
          holder.button.setText("ウォッチ中");
        } else {
          holder.button.setActivated(false);
          holder.button.setTextColor(Color.WHITE);
          holder.button.setText("ウォッチリストに追加");
        }

        final ViewHolder vHolder = holder;

        // A new listener is set on every bind, replacing the recycled row's one, so it captures
        // this item and position.
        holder.button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final Button button = (Button) v;
            // The time-sale id is read from preferences at click time and sent with the area id;
            // DELETE_FLAG is added below to choose the operation.
            String timeSaleId = PreferencesHelper.getString(context, "time_sale_id");
            Bundle params = new Bundle();
            params.putString("TIME_SALE_ID", timeSaleId);
            params.putString("AREA_ID", areaId);

            // Activated means the item is shown as watched, so the click sends a delete request;
            // otherwise it sends an add request.
            if (vHolder.button.isActivated()) {
              params.putBoolean("DELETE_FLAG", true);
              new PostWatchListTask(params, 180000,
                  new PostWatchListTask.PostWatchListTaskCallback() {
                @Override
                public void callback(String responseRawJson) {
                  // A null or empty response counts as failure; otherwise only status "200"
                  // changes anything, and any other status shows the failure toast while the
                  // button and flag stay as they were.
                  if (responseRawJson == null || responseRawJson.isEmpty()) {
                    Toast toast = Toast.makeText(context, "削除に失敗しました", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                  } else {
                    switch (PostWatchListTask.getStatusCode(responseRawJson)) {
                      case "200":
                        Toast toast = Toast.makeText(context, "ウォッチリストから削除しました",
                            Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Viewに反映
                        button.setTextColor(Color.WHITE);
                        button.setText("ウォッチリストに追加");
                        vHolder.button.setActivated(false);

                        // データに反映
                        timeSaleItem.setWatchFlag(false);
                        if (deleteWatchListCallback != null) {
                          deleteWatchListCallback.callback(timeSaleItem, position);
                        }
                        break;
                      default:
                        Toast nofityToast = Toast.makeText(context, "削除に失敗しました",
                            Toast.LENGTH_SHORT);
                        nofityToast.setGravity(Gravity.CENTER, 0, 0);
                        nofityToast.show();
                        break;
                    }
                  }
                }

                @Override
                public void onCancel() {

                }
              }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timeSaleItem);
            } else {
              // Mirrors the delete branch with DELETE_FLAG false, the opposite text and colours,
              // and addWatchListCallback in place of deleteWatchListCallback.
              params.putBoolean("DELETE_FLAG", false);
              new PostWatchListTask(params, 180000,
                  new PostWatchListTask.PostWatchListTaskCallback() {
                    @Override
                    public void callback(String responseRawJson) {
                      if (responseRawJson == null || responseRawJson.isEmpty()) {
                        Toast toast = Toast.makeText(context, "追加に失敗しました", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                      } else {
                        switch (PostWatchListTask.getStatusCode(responseRawJson)) {
                          case "200":
                            Toast toast = Toast.makeText(context, "ウォッチリストに追加しました",
                                Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Viewに反映
                            button.setTextColor(Color.parseColor("#92AE21"));
                            button.setText("ウォッチ中");
                            vHolder.button.setActivated(true);

                            // データに反映
                            timeSaleItem.setWatchFlag(true);
                            if (addWatchListCallback != null) {
                              addWatchListCallback.callback(timeSaleItem, position);
                            }
                            break;
                          default:
                            Toast nofityToast = Toast.makeText(context, "追加に失敗しました",
                                Toast.LENGTH_SHORT);
                            nofityToast.setGravity(Gravity.CENTER, 0, 0);
                            nofityToast.show();
                            break;
                        }
                      }
                    }

                    @Override
                    public void onCancel() {

                    }
                  }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timeSaleItem);
            }
          }
        });

        // The text is always set but shown only for a positive count; INVISIBLE for zero keeps the
        // line's space so cards stay the same height.
        int watchRegistCount = timeSaleItem.getWatchRegistCount();
        holder.count.setText(watchRegistCount + "人がウォッチ中");
        if (watchRegistCount > 0) {
          holder.count.setVisibility(View.VISIBLE);
        } else {
          holder.count.setVisibility(View.INVISIBLE);
        }

        holder.button.setVisibility(View.VISIBLE);
      }

      return layout;
    }

    // Reached only when the item was null.
    return convertView;
  }

  private boolean isSectionTitleView(TimeSaleItem timeSaleItem) {
    // Titles render only in "watch_list" mode; in other modes a title-coded item is drawn as a
    // product card, though isEnabled still disables it.
    return "watch_list".equals(this.mode) && timeSaleItem.getItemCode().contains(TITLE_ITEM_CODE_PREFIX);
  }

  private boolean isBlankView(TimeSaleItem timeSaleItem) {
    // Exact match, unlike the contains test used for titles; the item code must be non-null.
    return timeSaleItem.getItemCode().equals(BLANK_ITEM_CODE);
  }

  /**
   * Only the low prices appear in the text; the high price only chooses between a single price and
   * a range, e.g. low 1980 with tax 2178 gives "¥1,980(税込¥2,178)", and a higher high price adds a
   * wave dash after each figure.
   */
  private String createPriceText(TimeSaleItem timeSaleItem) {
    int priceLow = timeSaleItem.getSellingPriceLow();
    int priceHigh = timeSaleItem.getSellingPriceHigh();
    int priceLowIncludingTax = timeSaleItem.getSellingPriceLowIncludingTax();

    // A zero or negative price, or a low above the high, falls through to the failure message.
    if (priceLow > 0 && priceHigh > 0 && priceLow <= priceHigh) {
      // "%1$,3d" adds comma grouping with a minimum width of 3, so 1980 becomes "1,980" and 5
      // becomes "  5".
      String priceLowText = String.format(Locale.JAPANESE, "%1$,3d", priceLow);
      String priceLowIncludingTaxText = String.format(Locale.JAPANESE, "%1$,3d",
          priceLowIncludingTax);
      if (priceLow == priceHigh) {
        return "\u00a5" + priceLowText + "(税込\u00a5" + priceLowIncludingTaxText + ")";
      } else {
        return "\u00a5" + priceLowText + "\u301c(税込\u00a5" + priceLowIncludingTaxText + "\u301c)";
      }
    }

    return "価格の取得に失敗しました。";
  }

  /**
   * タイマーを設定
   */
  private void setTimer(final View layout, final TimeSaleItem timeSaleItem,
      final TextView timerTextView, ViewHolder viewHolder) {
    // Cancelled first so a recycled holder's old countdown stops writing into the text view that
    // now belongs to another item.
    if (viewHolder.countDownTimer != null) {
      viewHolder.countDownTimer.cancel();
      viewHolder.countDownTimer = null;
    }

    // Dates are compared as strings; this orders them in time only because this zero-padded format
    // sorts lexically, so the sale start date must use the same format.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
    Date now = new Date();
    final String nowDateTime = dateFormat.format(now);

    String salesStartDate = timeSaleItem.getSalesStartDate();
    final String salesEndTime = timeSaleItem.getSalesEndDate();

    // Not-yet-started items, and every item in "soon" mode, get the start display; all others go
    // straight to the end timer.
    if ("soon".equals(this.mode) || nowDateTime.compareTo(salesStartDate) < 0) {
      // 予定タブ または 開始前
      float diffTime = TimeSale.calcTimeDiffOfDateTimes(salesStartDate, nowDateTime);
      // 6時間以内の場合はカウントダウン表示、6時間以上の場合は日時表示
      if (diffTime / 3600000f > 6) {
        // Reached when the difference divided by 3,600,000 ms per hour is above 6, e.g. 7.5 hours;
        // exactly 6 hours or less takes the countdown branch instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        Date beginDate = null;
        try {
          beginDate = sdf.parse(salesStartDate);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // The parsed start time is shown as month/day and hour:minute after the label.
        timerTextView
            .setText("販売開始 " + (new SimpleDateFormat("MM/dd HH:mm", Locale.JAPAN)).format(beginDate));
      } else {
        // The countdown runs in 1000 ms ticks. When it finishes, the end timer is started from the
        // time at which it finished.
        viewHolder.countDownTimer = new CountDownTimer(timerTextView,
            "開始まで ", "", (long) diffTime, 1000L, new CountDownTimer.FinishCallback() {
          @Override
          public void callback() {
            // The end timer is given this same holder, so its new CountDownTimer takes the
            // finished one's place in holder.countDownTimer and is cancelled on the next rebind.
            startSalesEndTimer(layout, timeSaleItem, timerTextView, viewHolder,
                salesEndTime, dateFormat.format(new Date()));
          }
        });
        viewHolder.countDownTimer.start();
      }
    } else {
      // 開催中の場合
      this.startSalesEndTimer(layout, timeSaleItem, timerTextView, viewHolder,
          salesEndTime, nowDateTime);
    }
  }

  /**
   * Shows whole days left when a day or more remains, otherwise a second-by-second countdown; when
   * that countdown finishes it shows the overlay and sets the text to 終了.
   */
  private void startSalesEndTimer(final View layout, TimeSaleItem timeSaleItem,
      final TextView timerTextView, ViewHolder holder, final String salesEndTime,
      final String nowDateTime) {
    if (salesEndTime == null || nowDateTime == null) {
      // With either time missing no timer starts and the text stays as cleared in getView.
      return;
    }

    float diffTime = TimeSale.calcTimeDiffOfDateTimes(salesEndTime, nowDateTime);
    // 1000*60*60*24 is 86,400,000 ms per day, which fits in an int; e.g. 2.7 days is cast to 2 and
    // shown as "終了まで 2日".
    float diffDay = diffTime / (1000 * 60 * 60 * 24);
    if (diffDay >= 1) {
      timerTextView.setText("終了まで " + String.valueOf((long) diffDay) + "日");
    } else {
      holder.countDownTimer = new CountDownTimer(timerTextView, "終了まで ",
          "", (long) diffTime, 1000L, new CountDownTimer.FinishCallback() {
        @Override
        public void callback() {
          // The same background panel used for sold-out items is shown to mark the sale as over.
          layout.findViewById(R.id.background).setVisibility(View.VISIBLE);
          timerTextView.setText("終了");
        }
      });
      holder.countDownTimer.start();
    }
  }

  /**
   * Called after a successful add, with the item's watch flag already set true and the position
   * captured when the row was bound.
   */
  public interface AddWatchListCallback {

    public void callback(TimeSaleItem timeSaleItem, int position);
  }

  /**
   * Called after a successful delete, with the item's watch flag already set false and the
   * position captured when the row was bound.
   */
  public interface DeleteWatchListCallback {

    public void callback(TimeSaleItem timeSaleItem, int position);
  }

  /**
   * Fired only from the cart button of an item whose sale has started and that is not sold out.
   */
  public interface OnClickCartButtonListener {

    public void onClick(TimeSaleItem timeSaleItem);
  }

  /**
   * Stored as the row's tag so a recycled row skips findViewById; it also carries the row's
   * current countdown so a rebind can cancel it.
   */
  private class ViewHolder {

    ImageView soldout;
    FadeInImageView imageView;
    ProgressBar progressBar;
    View timerView;
    TextView timerTextView;
    TextView coCnt;
    LinearLayout coChipList;
    TextView name;
    TextView discount;
    TextView price;
    TextView size;
    Button button;
    ImageView addCartButton;
    TextView count;
    /**
     * Replaced by setTimer and startSalesEndTimer; null when the row shows a fixed date, a day
     * count or a blank card.
     */
    private CountDownTimer countDownTimer;
  }
}
