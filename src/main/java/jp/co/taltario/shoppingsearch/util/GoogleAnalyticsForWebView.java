/*
 * Sends e-commerce analytics hits for pages shown in a WebView. evaluateJsAndTracking sorts the
 * URL with the is...Url predicates, runs a script in the page, cleans the result with
 * formatRecievedValue and passes it to the product-detail, checkout-step or order-completed
 * sender. Other public senders handle list impressions and product or promotion clicks straight
 * from a UrlInfo. Each hit is built from the application's getScreenViewBuilder or getEventBuilder
 * and sent through its getTracker. Completed orders also go to ProbanceTrackingApi and Leanplum,
 * and cart and confirmation pages to Leanplum. Order JSON is parsed by Gson into maps, and
 * createProductForOrder turns each of its lines into a Product.
 */
package jp.co.taltario.shoppingsearch.util;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.leanplum.Leanplum;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.api.ProbanceTrackingApi;
import jp.co.taltario.shoppingsearch.model.entity.UrlInfo;

/**
 * Google Analyticsのトラッキングメソッド
 * WebViewのJSから必要な値を取得し、整理してECトラッキング送信します。
 */
public class GoogleAnalyticsForWebView {


    /**
     * WebViewで URLからトラッキング対象を判断し、
     * Javascriptを実行してECトラッキングを行う。
     * JSの実行結果を受け取った後、トラッキング対象の種類に応じて
     * sendXXXXXTracking メソッドを呼び出す。
     *
     * @param view webView
     * @param viewUrl ECトラッキング対象のURL
     */
    public static void evaluateJsAndTracking(WebView view, String viewUrl) {
        // UrlInfo is final so the anonymous callbacks below can capture it; evaluateJavascript
        // delivers the result later, after this method has returned.
        final UrlInfo via = new UrlInfo(viewUrl);

        String script = null;
        ValueCallback valueCallback = null;
        // Item detail is tested first, so a URL that matches it never reaches the order branch.
        // The order branch covers the same predicates as needsECTrackingUrl except item detail:
        // the completion page gets its own callback, and every other page counts as a checkout
        // step.
        if (isItemDetailUrl(via)) {
            // 商品詳細
            valueCallback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    String decoded = formatRecievedValue(value);
                    sendProductDetailTracking(via, decoded);
                }
            };
            script = "(function() { return via; })();";
        } else if (isOrderCompletedUrl(via) || isOrderConfirmForGuestUrl(via) || isOrderConfirmForMemberUrl(via)
                || isCartUrl(via) || isOrderLoginUrl(via) || isOrderUpdatePaymentUrl(via) || isOrderUpdateShippingUrl(via)) {
            if (isOrderCompletedUrl(via)) {
                // 注文完了
                valueCallback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        String decoded = formatRecievedValue(value);
                        sendOrderCompletedTracking(via, decoded);
                    }
                };
            } else {
                // 注文手順
                valueCallback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        String decoded = formatRecievedValue(value);
                        sendCheckoutStepTracking(via, decoded);
                    }
                };
            }
            // JSON.stringify turns the page object FclCV into text; if FclCV is not defined, the
            // catch returns an empty string, which reaches sendCheckoutStepTracking as empty and
            // skips line parsing there.
            script = "(function() { try{return JSON.stringify(FclCV);} catch(e) {return '';} })();";
        }
        // A URL that matches no predicate leaves script null, so no script runs and no hit is
        // sent.
        if (script != null) {
            view.evaluateJavascript(script, valueCallback);
        }
    }

    /**
     * evaluateJavascriptの戻り値の文字列をクリーンアップする。
     */
    public static String formatRecievedValue(String value) {
        // evaluateJavascript hands back its result JSON-encoded, so a string result arrives
        // wrapped in quotes with inner quotes and backslashes escaped. For example, the received
        // text "{\"id\":1}", outer quotes included, comes out as {"id":1}.
        if (value != null) {
            if (value.startsWith("\"")) {
                // Drops the first and last character, taking the last one to be the closing quote.
                value = value.substring(1, value.length() - 1);
            }
            // Undoes escaping for backslashes and quotes only; other JSON escapes such as \n stay
            // as written.
            value = value.replace("\\\\", "\\").replace("\\\"", "\"");
        }
        // A JavaScript null or undefined result arrives as the text null and becomes Java null, so
        // callers can test for absence.
        if (value != null && value.equals("null")) {
            value = null;
        }

        return value;
    }


    /**
     * トラッキングタイプが商品詳細場合のトラッキング
     * URLから商品コードを取得してトラッキング送信する。
     *
     * @param via 商品詳細ページのURL情報
     */
    public static void sendProductDetailTracking(UrlInfo via, String FclCV) {
        // The product id is read from the page URL through ItemUtil.getItemCodeFromItemUrl, and it
        // goes out on a screen-view hit with a detail product action.
        Product product = new Product()
                .setId(ItemUtil.getItemCodeFromItemUrl(via.getUrl()));

        ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);

        HitBuilders.ScreenViewBuilder screenViewBuilder = ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);

        ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getTracker()
                .send(screenViewBuilder.build());
    }

    /**
     * 商品コードからImpをトラッキングする。
     *
     * @param via       一覧ページのURL情報
     * @param listType  list_typeの値
     * @param itemCodes 商品コード配列
     */
    public static void sendListImpressionTracking(UrlInfo via, String listType, String[] itemCodes) {
        String list = listType;
        // The list name is the page path, but only when listType is non-empty and the path
        // contains /s/; the text of listType itself is never sent. For example, listType a on
        // /s/shoes/ gives the list /s/shoes/, while the same listType on /search gives null.
        if (list == null || list.isEmpty() || !via.getPath().contains("/s/")) {
            list = null;
        } else {
            list = via.getPath();
        }

        // Product Impressionsにセット
        HitBuilders.ScreenViewBuilder screenViewBuilder = ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getScreenViewBuilder();
        // One impression per code, in array order; an empty array still sends a screen view that
        // has no impressions.
        for (String code : itemCodes) {
            Product product = new Product().setId(code);
            screenViewBuilder.addImpression(product, list);
        }
        ((ShoppingSearchApplication) ShoppingSearchApplication.getContext())
                .getTracker()
                .send(screenViewBuilder.build());
    }

    /**
     * 商品クリック時ここですぐに送信.
     * トラッキングするものは、商品クリックのアクションとイベントラベルのareaidの値。
     *
     * @param via clickしたURLを表すUrlInfo
     */
    public static void sendProductClickTracking(UrlInfo via) {
        // Paths containing /s/ are reported as the action list; any other page reports an empty
        // list name.
        String actionListParam = via.getPath().contains("/s/") ? via.getPath() : "";
        String areaid = "";
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CLICK)
                .setProductActionList(actionListParam);
        Product product = new Product()
                .setId(ItemUtil.getItemCodeFromItemUrl(via.getUrl()));

        // Scans the &-separated parameters, and each segment containing areaid= overwrites the one
        // before, so the last one wins. For example, fr=top&areaid=b12 gives the label b12.
        String[] splited = via.getParam().split("&");
        for (String str : splited) {
            if (str.contains("areaid=")) {
                areaid = str.replace("areaid=", "");
            }
        }

        HitBuilders.EventBuilder eventBuilder = ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getEventBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .setAction(ProductAction.ACTION_CLICK);

        // Without an areaid the event is sent with no label.
        if (!areaid.isEmpty()) {
            eventBuilder.setLabel(areaid);
        }

        ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getTracker()
                .send(eventBuilder.build());
    }
    /**
     * 商品詳細にあるプロモーションのクリック時ここですぐに送信.
     *
     * @param via clickしたURLを表すUrlInfo
     */
    public static void sendPromoClickTracking(UrlInfo via) {
        String areaid = "";
        String uri = null;
        String rm = null;
        // Each segment is tested for areaid= first, then uri=, then rm=, so a segment fills at
        // most one of the three values.
        String[] splited = via.getParam().split("&");
        for (String str : splited) {
            if (str.contains("areaid=")) {
                areaid = str.replace("areaid=", "");
            } else if (str.contains("uri=")) {
                uri = str.replace("uri=", "");
            } else if (str.contains("rm=")) {
                rm = str.replace("rm=", "");
            }
        }

        String promotionName = null;
        // uri takes precedence over rm: uri=abc&rm=5 names the promotion uri=abc, while rm=5 alone
        // gives rm=5.
        if (uri == null && rm != null) {
            promotionName = "rm="+rm;
        } else if (uri != null) {
            promotionName = "uri="+uri;
        }

        Promotion promotion = new Promotion();
        if (promotionName != null) {
            promotion.setName(promotionName);
        } else {
            // With neither uri nor rm there is no promotion name, and the method returns without
            // sending anything.
            return;
        }

        HitBuilders.EventBuilder eventBuilder = ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getEventBuilder()
                .addPromotion(promotion)
                .setPromotionAction(Promotion.ACTION_CLICK)
                .setCategory("detail_to_promo")
                .setAction(ProductAction.ACTION_CLICK);

        if (!areaid.isEmpty()) {
            eventBuilder.setLabel(areaid);
        }

        ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getTracker()
                .send(eventBuilder.build());
    }

    /**
     * トラッキングタイプが注文完了の場合、その完了したパラメータから求めて送信する。
     * 次いでProbanceにも同様の商品コードを送信する。
     *
     * @param via トラッキングタイプ
     * @param FclCV 配信JSで取得された変数「FclCV」のJSON文字列
     */
    public static void sendOrderCompletedTracking(UrlInfo via, String FclCV) {
        try {
            // Parsed against a HashMap<String, Object> type, Gson gives nested objects as maps,
            // arrays as lists and every number as a Double; the instanceof checks below depend on
            // this.
            Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
            Gson gson = new Gson();
            HashMap<String, Object> order = gson.fromJson(FclCV, type);

            String transactionId = null;
            if (order.containsKey("orderId")) {
                transactionId = (String) order.get("orderId");
            }
            // A missing or empty orderId is turned into an exception, so the catch records it and
            // no purchase hit goes out. An empty or null FclCV also ends in the catch, because
            // Gson returns null for it and containsKey then fails.
            if (transactionId == null || transactionId.isEmpty()) {
                throw new NullPointerException("orderIdがありません");
            }

            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(transactionId);

            // total stays 0 when totalPriceOutTax is absent or of another type; the revenue is
            // then left unset and the Leanplum purchase below is skipped. A non-numeric string
            // throws and ends the whole method in the catch.
            double total = 0;
            Object totalPriceObj = order.get("totalPriceOutTax");
            if (totalPriceObj instanceof Double) {
                total = (Double) totalPriceObj;
                productAction.setTransactionRevenue(total);
            } else if (totalPriceObj instanceof String) {
                total = Double.parseDouble((String)totalPriceObj);
                productAction.setTransactionRevenue(total);
            }

            HitBuilders.ScreenViewBuilder screenViewBuilder = ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getScreenViewBuilder()
                    .setProductAction(productAction);

            // Only a customer with a non-empty id gets ProbanceTrackingApi items. Products are
            // added to the Analytics hit only inside this branch too, so without a customer id the
            // purchase hit carries the transaction but no products.
            String customerId = ShoppingSearchApplication.getApp().getGlobalData().getUser().getCustomerId();
            if (customerId != null && customerId.length() > 0) {
                ArrayList<ProbanceTrackingApi.ProbanceTrackingItem> items = new ArrayList<>();

                if (order.containsKey("lines")) {
                    List<Map> lines = (List<Map>) order.get("lines");
                    for (Map line : lines) {
                        Product product = createProductForOrder(line);
                        screenViewBuilder.addProduct(product);

                        // Probance送信
                        String itemCode = line.get("basicSkuCd").toString();
                        String categoryId = line.get("itemCategoryId").toString();
                        String unitPrice = toNumberText(line.get("unitPriceInTax"));
                        String amount = toNumberText(line.get("amount"));
                        // Gson yields numbers as Doubles; whole values are written without a
                        // decimal part, so "1980" × "2" gives "3960" for numbers and strings
                        // alike. The product is an int and can overflow.
                        String multiply = String.valueOf(Integer.parseInt(unitPrice) * Integer.parseInt(amount));
                        // Each line gets its own builder, stamped with the PURCHASE action, the
                        // customer id and the current time.
                        ProbanceTrackingApi.ProbanceTrackingItemBuilder probanceTrackingItemBuilder = new ProbanceTrackingApi.ProbanceTrackingItemBuilder(ProbanceTrackingApi.ProbanceTrackingItemBuilder.Action.PURCHASE, customerId, new Date());
                        ProbanceTrackingApi.ProbanceTrackingItem item = probanceTrackingItemBuilder
                                .setItemCode(itemCode) //商品コード
                                .setUnitPrice(unitPrice) // 商品単価
                                .setQuantity(amount) // 購入数量
                                .setTotalPrice(multiply) // 購入金額
                                .setItemCategoryId(categoryId).build();

                        items.add(item);
                    }
                }

                // All items go out in one request, even when lines is absent and the list is
                // empty; both the success and the failure callback do nothing.
                ProbanceTrackingApi.getSharedInstance().request(items, new ProbanceTrackingApi.CallbackListener() {
                    @Override
                    public void success() {
                    }

                    @Override
                    public void failed() {
                    }
                });
            }

            // Google Analyticsに送信
            ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getTracker().send(screenViewBuilder.build());

            // Leanplum gets a Checkout/OrderComplete event each time the method gets this far, and
            // a Purchase event with the tax-excluded total only when that total is positive.
            Leanplum.track("Checkout", "OrderComplete");
            if (total > 0) {
                Leanplum.track("Purchase", total);
            }

        } catch (Exception e) {
            // Any parse or send failure ends here: it is printed and recorded in Crashlytics as a
            // non-fatal, and nothing is rethrown.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * 注文プロセスなどを実施したときにECトラッキングを開始する。
     * トラッキングタイプから注文プロセスの種類を求め、配信の変数「FclCV」の値を分析して、
     * JSONからトラッキングに必要なパラメータを抜き出し、トラッキング送信する。
     *
     * @param via       トラッキングタイプ
     * @param FclCV 配信の変数「FclCV」をJSONに格納したもの
     */
    public static void sendCheckoutStepTracking(UrlInfo via, String FclCV) {
        try {
            // Steps are tested in this order and the first match wins; a page that matches none
            // stays at step 0 but is still sent. For example, /member/update-shipping?order=9
            // gives 3, and /order/reg?op=displayReg gives 6.
            int step = 0;
            if (via.getPath().contains("/order/cart")) {
                step = 1; // カート
            } else if (via.getPath().contains("/reauth") && via.getParam().contains("next=")) {
                step = 2; // 再認証ログイン
            } else if (via.getParam().contains("op=displayAddress")
                    || (via.getPath().contains("/member/update-shipping") && via.getParam().contains("order="))) {
                step = 3; // 配送先入力
            } else if (via.getParam().contains("op=displayDateSelect")) {
                step = 4; // 配送日指定画面
            } else if ((via.getPath().contains("/member/update-payment") && via.getParam().contains("order="))
                    || via.getParam().contains("op=displayPayment")) {
                step = 5; // 支払い方法選択
            } else if (via.getParam().contains("op=redisplayReg") || via.getParam().contains("op=displayReg") || via.getParam().contains("cgsc=")) {
                step = 6; // 注文確認
            }
            ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT)
                    .setCheckoutStep(step);

            HitBuilders.ScreenViewBuilder screenViewBuilder = ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getScreenViewBuilder()
                    .setProductAction(productAction);

            // An empty FclCV, meaning the page variable was missing, sends the checkout step with
            // no products.
            if (FclCV != null && !FclCV.isEmpty()) {
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                Gson gson = new Gson();
                HashMap<String, Object> order = gson.fromJson(FclCV, type);

                if (order.containsKey("lines")) {
                    List<Map> lines = (List<Map>) order.get("lines");
                    for (Map line : lines) {
                        Product product = createProductForOrder(line);
                        screenViewBuilder.addProduct(product);
                    }
                }
            }

            ((ShoppingSearchApplication) ShoppingSearchApplication.getContext()).getTracker().send(screenViewBuilder.build());

            // Leanplum events go out only for the cart and the order confirmation pages; shipping,
            // payment and login steps send none.
            if (isCartUrl(via)) {
                Leanplum.track("Checkout", "Cart");
            } else if (isOrderConfirmForGuestUrl(via) || isOrderConfirmForMemberUrl(via)) {
                Leanplum.track("Checkout", "OrderCheck");
            }

        } catch (Exception e) {
            // Failures such as malformed JSON are printed and recorded without rethrowing;
            // depending on where it failed, the Analytics hit may not have been sent.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * URLにてECトラッキングの対象かどうかを確認する
     * @param via 確認するURLの情報
     * @return ECトラッキングの必要な対象はtrue
     */
    public static boolean needsECTrackingUrl(UrlInfo via) {
        // Covers the same predicate set that evaluateJsAndTracking handles, so true here means
        // that method will run a script for the URL.
        return isItemDetailUrl(via)
                || isOrderCompletedUrl(via)
                || isOrderConfirmForGuestUrl(via)
                || isOrderConfirmForMemberUrl(via)
                || isCartUrl(via)
                || isOrderLoginUrl(via)
                || isOrderUpdatePaymentUrl(via)
                || isOrderUpdateShippingUrl(via);
    }

    /** 商品詳細ページ */
    public static boolean isItemDetailUrl(UrlInfo via) {
        // A lookbehind requires /item/ right before twelve letters or digits, and a negative
        // lookahead rejects the URL when qDisp= appears later. For example, .../item/ABCD12345678/
        // matches, but .../item/ABCD12345678/?qDisp=1 does not.
        return via.getUrl().matches(".*(?<=/item/)[A-Za-z0-9]{12}(?!.+?qDisp=|.+&qDisp=).*");
    }

    /** 2次以降の一覧 */
    public static boolean isSecondItemListUrl(UrlInfo via) {
        // A prefix test; the other methods here use contains("/s/") instead, which also matches
        // /s/ deeper in a path.
        return via.getPath().startsWith("/s/");
    }

    /** 検索結果の商品一覧 */
    public static boolean isSearchResultUrl(UrlInfo via) {
        // Needs both a /search path and an fr= parameter.
        return via.getPath().contains("/search") && via.getParam().contains("fr=");
    }
    public static boolean isPromoUrl(UrlInfo via) {
        // Item pages count as promotion links only when they carry uri= or rm=, the same keys that
        // sendPromoClickTracking reads.
        return via.getPath().startsWith("/item/") && (via.getParam().contains("uri=") || via.getParam().contains("rm="));
    }

    /** 注文完了ページ */
    public static boolean isOrderCompletedUrl(UrlInfo via) {
        // /order/reg-guest also contains /order/reg, so both member and guest completion pages
        // pass the first test.
        return (via.getPath().contains("/order/reg") || via.getPath().contains("/order/reg-guest")) && via.getParam().contains("op=complete");
    }

    /** ゲスト注文確認 */
    public static boolean isOrderConfirmForGuestUrl(UrlInfo via) {
        return via.getPath().contains("/order/reg-guest") && !via.getParam().contains("op=complete");
    }
    /** 会員注文確認 */
    public static boolean isOrderConfirmForMemberUrl(UrlInfo via) {
        // Guest paths also contain /order/reg, so a guest confirmation page satisfies both this
        // check and isOrderConfirmForGuestUrl.
        return via.getPath().contains("/order/reg") && !via.getParam().contains("op=complete");
    }

    /** カート */
    public static boolean isCartUrl(UrlInfo via) {
        // A prefix test, unlike the contains("/order/cart") check in sendCheckoutStepTracking.
        return via.getPath().startsWith("/order/cart");
    }

    /** 再認証画面 */
    public static boolean isOrderLoginUrl(UrlInfo via) {
        // A /reauth page counts only when it has a next= parameter, matching step 2 in
        // sendCheckoutStepTracking.
        return via.getPath().startsWith("/reauth") && via.getParam().contains("next=");
    }

    /** 支払い方法選択 */
    public static boolean isOrderUpdatePaymentUrl(UrlInfo via) {
        return via.getPath().contains("/member/update-payment") && via.getParam().contains("order=");
    }

    /** 配送先選択、配送日時選択、及び、配送先入力画面。（お届け状況変更 or 配送日時変更） */
    public static boolean isOrderUpdateShippingUrl(UrlInfo via) {
        return via.getPath().contains("/member/update-shipping") && via.getParam().contains("order=");
    }


    /**
     * 整数値のDoubleを小数部なしの文字列にする
     */
    private static String toNumberText(Object value) {
        // Whole-valued Doubles lose the .0 that String.valueOf would add: 1980.0 gives 1980 and
        // 2.5 stays 2.5. Non-Double values use toString as they are, and a null value throws.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value.toString();
    }

    /**
     * 商品トラッキング情報の生成
     */
    private static Product createProductForOrder(Map<String, Object> map) {
        // The String casts throw ClassCastException if the id or name arrives as a number; that
        // exception is not caught here and reaches the caller's catch.
        Product product = new Product()
                .setId((String)map.get("basicItemCd"))
                .setName((String)map.get("itemName"));

        // The price uses the tax-excluded unit price, and a non-numeric string leaves the price
        // unset instead of failing the line.
        try {
            Object unitPrice = map.get("unitPriceOutTax");
            if (unitPrice instanceof Double) {
                product.setPrice((Double) unitPrice);
            } else if (unitPrice instanceof String) {
                product.setPrice(Double.parseDouble((String)unitPrice));
            }
        } catch(NumberFormatException ignore) {}

        try {
            Object quantity = map.get("amount");
            if (quantity instanceof Double) {
                // Gson numbers arrive as Doubles and are truncated to int, so 2.0 becomes 2.
                product.setQuantity(((Double) quantity).intValue());
            } else if (quantity instanceof String) {
                product.setQuantity(Integer.parseInt((String)quantity));
            }
        } catch(NumberFormatException ignore) {}

        return product;
    }

}
