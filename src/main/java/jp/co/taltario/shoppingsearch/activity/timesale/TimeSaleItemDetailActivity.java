/*
 * Shows the detail screen for one time-sale item passed in through the launching Intent. It
 * fetches the full item detail in the background and then fills the image pager, sale dates,
 * discount, price, description, colour, size and spec fields. onCreate reads the extras, starts
 * that fetch, and wires the pager arrows and the watch-list toggle button. The fetch callback runs
 * setItem, which creates the ViewPager that the arrow listeners scroll. Watch-list adds and
 * removes go through PostWatchListTask, and goBack returns whether any of them succeeded to the
 * calling screen as the activity result.
 */
package jp.co.taltario.shoppingsearch.activity.timesale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.activity.BaseActivity;
import jp.co.taltario.shoppingsearch.activity.WebViewActivity;
import jp.co.taltario.shoppingsearch.extension.LinkMovementMethodEx;
import jp.co.taltario.shoppingsearch.model.PreferencesHelper;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleImageInfo;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItem;
import jp.co.taltario.shoppingsearch.model.entity.timesale.TimeSaleItemDetail;
import jp.co.taltario.shoppingsearch.model.parser.ItemDetailParser;
import jp.co.taltario.shoppingsearch.model.task.FrontApiGetTask;
import jp.co.taltario.shoppingsearch.model.task.GetJsonTask;
import jp.co.taltario.shoppingsearch.model.task.PostWatchListTask;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.ImageUtil;
import jp.co.taltario.shoppingsearch.util.UrlUtil;
import jp.co.taltario.shoppingsearch.view.timesale.TimeSaleImageAdapter;

public class TimeSaleItemDetailActivity extends BaseActivity {

    /**
     * Taken from the "areaId" extra and sent as AREA_ID with every watch-list add or remove
     * request.
     */
    private String areaId = "";
    /**
     * Copied from the TimeSaleItem extra. It is substituted into the detail API URL in fetchItem
     * and into the analytics screen name in onResume.
     */
    private String itemCode = "";
    private String salesStartTime = "";

    /**
     * Deserialized from the "timeSale" extra. It supplies the initial watch flag, sale dates,
     * discount rates and prices, and is passed as the argument to each PostWatchListTask.
     */
    private TimeSaleItem timeSaleItem;

    /**
     * Null until setItem runs after a successful fetch and parse, yet the prev/next click
     * listeners scroll it directly.
     */
    private ViewPager viewPager;

    /**
     * Shown or hidden by the page-change listener in setItem so that the arrows only point where
     * another page exists.
     */
    private ImageView prev;
    private ImageView next;

    /**
     * Only the initial watch state. After onCreate, the button's activated flag is what the click
     * listener reads, and this field is not updated.
     */
    private boolean isInWatchList;
    /**
     * Set to true after any successful add or remove and never reset, so adding and then removing
     * still reports true. goBack hands it back as "isWatchListChanged".
     */
    private boolean isWatchListChanged;
    /**
     * Filled from the "position" extra. The Integer cast is unboxed to int, so the extra must be
     * present or the unboxing throws.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timesale_item_detail);

        // Both this back row and the hardware back key go through goBack, so the result intent
        // always carries isWatchListChanged.
        findViewById(R.id.search_back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            Log.d("NSSApp", "TimeSaleItemDetailActivity - onCreate:");
            areaId = (String)intent.getStringExtra("areaId");
            // The "timeSale" extra must be present, because getItemCode is called on it on the
            // next line with no null check.
            timeSaleItem = (TimeSaleItem)intent.getSerializableExtra("timeSale");
            itemCode = timeSaleItem.getItemCode();
            isInWatchList = timeSaleItem.isWatchFlag();
            salesStartTime = (String) intent.getSerializableExtra("campaignStartTime");
            position = (Integer) intent.getSerializableExtra("position");

            checkTimer();

            // Starts the background detail request. Its callback later calls setItem on success,
            // so the views below are wired before any data arrives.
            fetchItem();
        }

        prev = (ImageView) findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arrowScroll moves the pager one page in the given direction. It works only after
                // setItem has assigned viewPager.
                viewPager.arrowScroll(View.FOCUS_LEFT);
            }
        });
        next = (ImageView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.arrowScroll(View.FOCUS_RIGHT);
            }
        });

        // The button starts in the state given by the item's watch flag: activated with the
        // watched colour and label, or not activated with the add label. Its activated flag then
        // decides the next action.
        Button addWatchListButton = (Button)findViewById(R.id.add_watchlist_button);
        if (isInWatchList) {
            addWatchListButton.setActivated(true);
            addWatchListButton.setTextColor(Color.parseColor("#92AE21"));
            addWatchListButton.setText("ウォッチ中");
        } else {
            addWatchListButton.setActivated(false);
            addWatchListButton.setTextColor(Color.parseColor("#ffffff"));
            addWatchListButton.setText("ウォッチリストに追加");
        }

        addWatchListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Button button = (Button)v;
                // The sale id comes from stored preferences under "time_sale_id" rather than from
                // the intent, and is sent as TIME_SALE_ID.
                String timeSaleId = PreferencesHelper.getString(TimeSaleItemDetailActivity.this, "time_sale_id");

                // 削除フラグがtrueの場合は登録済みの商品を削除
                Bundle parameter = new Bundle();
                parameter.putString("TIME_SALE_ID", timeSaleId);
                parameter.putString("AREA_ID", areaId);
                // An activated button means the item is currently watched, so this click sends a
                // removal (DELETE_FLAG true). Otherwise the else branch sends an add.
                if (button.isActivated()) {
                    parameter.putBoolean("DELETE_FLAG", true);
                    final Context context = TimeSaleItemDetailActivity.this;
                    // The second argument is a timeout of 180000 ms, which is three minutes. The
                    // item itself is the execute argument.
                    new PostWatchListTask(
                            parameter,
                            180000,
                            new PostWatchListTask.PostWatchListTaskCallback() {
                                @Override
                                public void callback(String jsonString) {
                                    // A null or empty response counts as failure. Otherwise, only
                                    // a status code equal to the string "200" counts as success,
                                    // and any other code shows the failure toast.
                                    if (jsonString != null && !jsonString.isEmpty()) {
                                        switch (PostWatchListTask.getStatusCode(jsonString)) {
                                            case "200":
                                                Toast toast = Toast.makeText(TimeSaleItemDetailActivity.this.getApplicationContext(), "ウォッチリストから削除しました", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                // The button is flipped only after the server
                                                // confirms. On failure it keeps its state, so
                                                // tapping again retries the same removal.
                                                button.setTextColor(Color.parseColor("#ffffff"));
                                                button.setText("ウォッチリストに追加");
                                                button.setActivated(false);
                                                // Recording the change here lets goBack tell the
                                                // caller to refresh its own watch state.
                                                isWatchListChanged = true;
                                                setPushTag();
                                                break;
                                            default:
                                                toast = Toast.makeText(TimeSaleItemDetailActivity.this.getApplicationContext(), "削除に失敗しました", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(context, "削除に失敗しました", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                                // On cancel the button stays as it was and no toast is shown.
                                @Override
                                public void onCancel() {
                                }
                            }
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timeSaleItem);
                } else {
                    // Mirror of the removal branch: the same parameters with DELETE_FLAG false,
                    // and on "200" the button switches to the watched colour and label.
                    parameter.putBoolean("DELETE_FLAG", false);
                    final Context context = TimeSaleItemDetailActivity.this;
                    new PostWatchListTask(
                            parameter,
                            180000,
                            new PostWatchListTask.PostWatchListTaskCallback() {
                                @Override
                                public void callback(String jsonString) {
                                    if (jsonString != null && !jsonString.isEmpty()) {
                                        switch (PostWatchListTask.getStatusCode(jsonString)) {
                                            case "200":
                                                Toast toast = Toast.makeText(TimeSaleItemDetailActivity.this.getApplicationContext(), "ウォッチリストに追加しました", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                // As with removal, the UI changes only after a "200"
                                                // response, so a failed add can be retried with the
                                                // same tap.
                                                button.setTextColor(Color.parseColor("#92AE21"));
                                                button.setText("ウォッチ中");
                                                button.setActivated(true);
                                                isWatchListChanged = true;
                                                setPushTag();
                                                break;
                                            default:
                                                toast = Toast.makeText(TimeSaleItemDetailActivity.this.getApplicationContext(), "追加に失敗しました", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(context, "追加に失敗しました", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }
                                @Override
                                public void onCancel() {
                                }
                            }
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, timeSaleItem);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShoppingSearchApplication app = (ShoppingSearchApplication)getApplication();
        // The placeholder is replaced with the item code. For example, itemCode "A100" gives
        // "timesale_item_A100". This is sent every time the activity resumes, including on return
        // from WebViewActivity.
        String screenName = "timesale_item_@1".replace("@1", itemCode);
        GoogleAnalyticsUtil.sendScreen(app, screenName);
    }


    /**
     * Countdown whose ticks are ignored. onFinish builds a non-cancelable confirmation dialog
     * whose negative button finishes the activity.
     */
    private class CountDown extends CountDownTimer {
        private CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisec) {
            // Per-tick callbacks do nothing; only expiry matters to this timer.
            return;
        }
        @Override
        public void onFinish() {

            new AlertDialog.Builder(TimeSaleItemDetailActivity.this)
                    .setMessage("タイムセールが開催されました。\n商品ページを開きますか？")
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Cancelling in onStop keeps onFinish from firing while the screen is not visible. The
            // null check covers the case where no timer was ever created.
            if (countDown != null) {
                countDown.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // キーイベントを取得する
        switch (keyCode) {
            // Back goes through goBack so the result intent carries the watch-list flag. Returning
            // true consumes the event so the default back handling does not also run. Other keys
            // return false without calling the superclass handler.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
            default:
        }
        return false;
    }

    /**
     * 商品詳細取得
     */
    private void fetchItem() {
        // The item code replaces the ITEM_CODE placeholder. For example, "A100" produces a path
        // ending in "/detail/A100/json".
        String url = "https://www.taltario.co.jp/api/v1/item/detail/ITEM_CODE/json".replace(
                "ITEM_CODE",
                itemCode
        );
        // 商品詳細情報取得・解析・表示を非同期で行う
        new FrontApiGetTask(
                url,
                180000,
                new GetJsonTask.GetJsonTaskCallback() {
                    @Override
                    public void callback(String jsonString) {
                        // A null response means the request failed. This is only logged, and the
                        // screen keeps its empty layout. A parse that returns null is ignored the
                        // same way.
                        if (jsonString == null) {
                            // 取得失敗
                            Log.e("NSSApp", "ItemGridAdapter - fetchItemDetail - callback: 商品一覧の商品詳細取得失敗");
                        } else {
                            // タイムセール用の商品情報
                            TimeSaleItemDetail timeSaleItemDetail = ItemDetailParser.parseForTimeSale(jsonString);
                            if (timeSaleItemDetail != null) {
                                setItem(timeSaleItemDetail);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // キャンセルされた場合
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 価格表示文字列生成新
     */
    private String createPriceStringNew(TimeSaleItem timeSaleItem) {
        String outString;
        int priceLow = timeSaleItem.getSellingPriceLow();
        int priceHigh = timeSaleItem.getSellingPriceHigh();
        int priceLowIncludingTax = timeSaleItem.getSellingPriceLowIncludingTax();
        int priceHighIncludingTax = timeSaleItem.getSellingPriceHighIncludingTax();
        // Both bounds must be positive and ordered. Zero, negative or reversed bounds give the
        // failure text. The tax-inclusive values are not checked and are formatted as they are.
        if (priceLow > 0 && priceHigh > 0 && priceLow <= priceHigh) {
            // The pattern "%1$,3d" groups thousands with commas and pads to a width of at least
            // three, so 1980 becomes "1,980" and 5 becomes "  5".
            String priceLowStr = String.format(Locale.JAPANESE, "%1$,3d", priceLow);
            String priceHighStr = String.format(Locale.JAPANESE, "%1$,3d", priceHigh);
            String priceLowStrIncludingTax = String.format(Locale.JAPANESE, "%1$,3d", priceLowIncludingTax);
            String priceHighStrIncludingTax = String.format(Locale.JAPANESE, "%1$,3d", priceHighIncludingTax);
            // Equal bounds give a single price. For example, low = high = 1980 with tax-inclusive
            // 2178 gives "¥1,980(税込¥2,178)". Low 1000 and high 3000, with tax-inclusive 1100 and
            // 3300, give "¥1,000〜¥3,000(税込¥1,100〜¥3,300)".
            if (priceLow == priceHigh) {
                outString = "¥" + priceLowStr + "(税込¥" + priceLowStrIncludingTax + ")";
            } else {
                outString = "¥" + priceLowStr + "〜¥" + priceHighStr + "(税込¥" + priceLowStrIncludingTax + "〜¥" + priceHighStrIncludingTax + ")";
            }
        } else {
            outString ="価格の取得に失敗しました。";
        }
        return outString;
    }

    /**
     * 価格表示文字列生成以前
     */
    private String createPriceStringOld(int priceLow, int priceHigh, String taxOutVal) {
        String outString;
        // Same validity and equal/range rules as createPriceStringNew, but with no tax-inclusive
        // part. The caller's taxOutVal is appended as given. For example, 500 and 800 with suffix
        // S give "¥500〜¥800" followed by S. It also has its own failure text.
        if (priceLow > 0 && priceHigh > 0 && priceLow <= priceHigh) {
            if (priceLow == priceHigh) {
                outString = "¥" + String.format(Locale.JAPANESE, "%1$,3d", priceLow) + taxOutVal;
            } else {
                outString = "¥" + String.format(Locale.JAPANESE, "%1$,3d", priceLow) + "〜¥" + String.format(Locale.JAPANESE, "%1$,3d", priceHigh) + taxOutVal;
            }
        } else {
            outString = "商品価格の取得に失敗しました。";
        }
        return outString;
    }

    private CountDown countDown;
    /**
     * アイテムセット
     */
    private void setItem(TimeSaleItemDetail timeSaleItemDetail) {
        // Main images come first and colour images after, and this order fixes both the page order
        // and the tab order. Both getters must return non-null lists, because addAll throws on
        // null.
        List<TimeSaleImageInfo> imageList = new ArrayList<>();
        imageList.addAll(timeSaleItemDetail.getImageList());
        imageList.addAll(timeSaleItemDetail.getColorImageList());

        //新しいViewPagerインスタンス生成とリスナセット
        TimeSaleImageAdapter timeSaleImageAdapter = new TimeSaleImageAdapter(this, imageList);

        viewPager = (ViewPager) findViewById(R.id.timesale_detail_viewpager);
        viewPager.setAdapter(timeSaleImageAdapter);

        final TabLayout tabLayout = (TabLayout)findViewById(R.id.timesale_item_detail_tab);
        // setupWithViewPager creates one tab per adapter page. That is why getTabAt(i) in the loop
        // below lines up with imageList index i.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This runs on every scroll frame. The previous arrow hides on the first page; for
                // example, with three pages it hides at index 0 and the next arrow hides at index
                // 2.
                if(viewPager.getCurrentItem() == 0) {
                    prev.setVisibility(View.GONE);
                } else {
                    prev.setVisibility(View.VISIBLE);
                }

                // With a single image, both checks match index 0, so both arrows hide. With an
                // empty list the count is 0, so the comparison is against -1 and next stays
                // visible.
                if(viewPager.getCurrentItem() == viewPager.getAdapter().getCount()-1) {
                    next.setVisibility(View.GONE);
                } else {
                    next.setVisibility(View.VISIBLE);
                }
            }
            public void onPageScrollStateChanged(int state) {}
            public void onPageSelected(int position) {}

        });

        // 画面幅に対して「イメージ画像など」の領域の高さを計算する
        float imageHeight = ImageUtil.getDisplayWidth(this) * ImageUtil.getItemImageHeightScale();
        int descriptionHeight = getResources().getDimensionPixelSize(R.dimen.timesale_item_detail_image_description_height);
        viewPager.getLayoutParams().height = (int)Math.ceil(imageHeight) + descriptionHeight;
        // 画像一覧を作成
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each tab gets a custom chip view with a small thumbnail that Picasso loads
        // asynchronously. The URL is also stored as the image view's tag.
        for(int i = 0; i< imageList.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View v = inflater.inflate(R.layout.timesale_chip_image, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.image);
            String imageUrl = "https://www.taltario.co.jp" + imageList.get(i).getSmallImagePath();

            imageView.setTag(imageUrl);
            v.setVisibility(View.VISIBLE);
            tab.setCustomView(v);
            Picasso.with(this).load(imageUrl).into(imageView);
        }

        //タイムセール
        TextView textView = (TextView) findViewById(R.id.timesale_expire_date);
        // Both dates come from the TimeSaleItem passed in the intent, not from the fetched detail.
        // A null or empty date hides its row.
        String saleStartDate = timeSaleItem.getSalesStartDate();
        if (saleStartDate != null && !saleStartDate.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("販売開始日時:" + saleStartDate);
        } else {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.timesale_end_date);
        String saleEndDate = timeSaleItem.getSalesEndDate();
        if (saleEndDate != null && !saleEndDate.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("販売終了日時:" + saleEndDate);
        } else {
            textView.setVisibility(View.GONE);
        }
        // 商品名
        TextView nameTextView = (TextView) findViewById(R.id.timesale_detail_name);
        String name = "";
        // The name is compared with equals on the fetched value, so a null name throws here. An
        // empty name hides the view, and any other name is shown.
        if (timeSaleItemDetail.getItemName().equals("")) {
            nameTextView.setVisibility(View.GONE);
        } else {
            nameTextView.setVisibility(View.VISIBLE);
            name = timeSaleItemDetail.getItemName();
        }
        nameTextView.setText(name);

        // 割引率
        TextView discountTextView = (TextView) findViewById(R.id.timesale_discount);
        // A high rate of zero or less hides the badge. Equal low and high rates show "x%OFF".
        // Otherwise the maximum is shown, so low 10 and high 30 give "最大30%OFF".
        if (timeSaleItem.getDiscountRateHigh() <= 0) {
            //割引表示なし
            discountTextView.setVisibility(View.GONE);
            discountTextView.setText("");
        } else if (timeSaleItem.getDiscountRateLow() == timeSaleItem.getDiscountRateHigh()) {
            // 「x%OFF」
            discountTextView.setText(timeSaleItem.getDiscountRateHigh() + "%OFF");
            discountTextView.setVisibility(View.VISIBLE);
        } else {
            // 「最大x%OFF」
            discountTextView.setText("最大" + timeSaleItem.getDiscountRateHigh() + "%OFF");
            discountTextView.setVisibility(View.VISIBLE);
        }


        // 旧価格
        TextView priceTextView;
        String priceString;
        // The old-price row is always hidden. The only price shown is the one built from the
        // intent's TimeSaleItem.
        priceTextView = (TextView) findViewById(R.id.old_price_range);
        // 旧価格表示なし
        priceTextView.setVisibility(View.GONE);

        priceTextView = (TextView) findViewById(R.id.timesale_detail_price);
        priceString = createPriceStringNew(timeSaleItem);
        priceTextView.setText(priceString);
        priceTextView.setVisibility(View.VISIBLE);

        // 商品説明
        TextView descriptionWebView = (TextView) findViewById(R.id.timesale_detail_description);
        // Null or empty descriptions hide the view. Otherwise the HTML is wrapped under an escaped
        // heading line and rendered with Html.fromHtml, with links routed through
        // LinkMovementMethodEx.
        if (timeSaleItemDetail.getDescription() == null
                || timeSaleItemDetail.getDescription().isEmpty()) {
            descriptionWebView.setVisibility(View.GONE);
            descriptionWebView.setText("");
        } else {
            String itemDescriptionMoldString = "&lt;商品説明&gt;<br><html><head></head><body>" + timeSaleItemDetail.getDescription() + "</body></html>";
            descriptionWebView.setVisibility(View.VISIBLE);
            descriptionWebView.setText(Html.fromHtml(itemDescriptionMoldString));
            descriptionWebView.setClickable(true);
            descriptionWebView.setMovementMethod(new LinkMovementMethodEx());
            ((LinkMovementMethodEx)descriptionWebView.getMovementMethod()).setListener(new LinkMovementMethodEx.OnUrlClickListener() {
                @Override
                public void onUrlClick(TextView view, Uri uri) {
                    if (uri != null) {
                        // Links to item detail pages that carry an item code are blocked with a
                        // toast saying they become usable after the sale starts. Any other link
                        // opens in WebViewActivity through the "URL" extra. Null URIs are ignored.
                        if(UrlUtil.isItemDetail(uri.toString()) && UrlUtil.getItemCode(uri.toString()) != null) {
                            Toast.makeText(TimeSaleItemDetailActivity.this, "販売開始後にご利用いただけます", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(TimeSaleItemDetailActivity.this, WebViewActivity.class);
                            intent.putExtra("URL", uri.toString());
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // カラーサイズ
        TextView colorSizeTextView;
        String colorSizeString;
        // 色範囲
        colorSizeTextView = (TextView) findViewById(R.id.timesale_detail_color_range);
        // Unlike the description, the colour text is not null-checked, so getColorText must return
        // a non-null string. A non-empty value is shown under a heading line.
        if (timeSaleItemDetail.getColorText().isEmpty()) {
            colorSizeTextView.setVisibility(View.GONE);
            colorSizeTextView.setText("");
        } else {
            colorSizeTextView.setVisibility(View.VISIBLE);
            colorSizeString = "<色>\n" + timeSaleItemDetail.getColorText();
            colorSizeTextView.setText(colorSizeString);
        }
        // サイズ範囲
        colorSizeTextView = (TextView) findViewById(R.id.timesale_detail_size_range);
        if (timeSaleItemDetail.getSizeText().isEmpty()) {
            colorSizeTextView.setVisibility(View.GONE);
            colorSizeTextView.setText("");
        } else {
            colorSizeTextView.setVisibility(View.VISIBLE);
            // Size text is shown under a heading and followed by a fixed note that detailed sizes
            // become available after the time sale begins.
            colorSizeString = "<サイズ>\n" + timeSaleItemDetail.getSizeText()
                    + "\n\n※詳細なサイズ情報はタイムセール開始後にご確認いただけます。";
            colorSizeTextView.setText(colorSizeString);
        }

        // 商品仕様
        TextView itemSpecWebView = (TextView) findViewById(R.id.timesale_detail_item_spec);
        if (timeSaleItemDetail.getMaterial() == null
                || timeSaleItemDetail.getMaterial().isEmpty()) {
            itemSpecWebView.setVisibility(View.GONE);
            itemSpecWebView.setText("");
        } else {
            // Same handling as the description: the HTML is wrapped under a heading and rendered,
            // and item-detail links are blocked in the same way.
            String materialMoldString = "&lt;仕様&gt;<br><html><head></head>"
                    + "<body>" + timeSaleItemDetail.getMaterial() + "</body></html>";
            itemSpecWebView.setVisibility(View.VISIBLE);
            itemSpecWebView.setText(Html.fromHtml(materialMoldString));
            itemSpecWebView.setClickable(true);
            itemSpecWebView.setMovementMethod(new LinkMovementMethodEx());
            ((LinkMovementMethodEx)itemSpecWebView.getMovementMethod()).setListener(new LinkMovementMethodEx.OnUrlClickListener() {
                @Override
                public void onUrlClick(TextView view, Uri uri) {
                    if (uri != null) {
                        if(UrlUtil.isItemDetail(uri.toString()) && UrlUtil.getItemCode(uri.toString()) != null) {
                            Toast.makeText(TimeSaleItemDetailActivity.this, "販売開始後にご利用いただけます", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(TimeSaleItemDetailActivity.this, WebViewActivity.class);
                            intent.putExtra("URL", uri.toString());
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // 商品仕様 生産国
        TextView itemSpecTextView = (TextView) findViewById(R.id.timesale_detail_production_country);
        // The production country is shown as plain text under a heading. Null or empty hides the
        // view.
        if (timeSaleItemDetail.getProductionCountry() == null
                || timeSaleItemDetail.getProductionCountry().isEmpty()) {
            itemSpecTextView.setVisibility(View.GONE);
            itemSpecTextView.setText("");
        } else {
            String productionCountryString = "<生産国>\n" + timeSaleItemDetail.getProductionCountry();
            itemSpecTextView.setVisibility(View.VISIBLE);
            itemSpecTextView.setText(productionCountryString);
        }

        // 洗濯表示
        TextView laundryTextView = (TextView) findViewById(R.id.timesale_detail_laundry_text);
        // 洗濯表示なし
        laundryTextView.setVisibility(View.GONE);

        // The cart view is made visible only here, after a successful fetch and parse have filled
        // the fields above.
        findViewById(R.id.cart).setVisibility(View.VISIBLE);
    }

    /**
     * 画面を終了する。
     */
    private void goBack() {
        // The result is always RESULT_OK. The caller tells "nothing changed" from "changed" only
        // by the isWatchListChanged extra.
        Intent intent = new Intent();
        intent.putExtra("isWatchListChanged", isWatchListChanged);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void checkTimer() {
    }
    private void setPushTag() {
    }
}
