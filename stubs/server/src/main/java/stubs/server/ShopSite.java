// Part of the stand-in servers (stubs.server): a stand-in for the shop's web site and its APIs (www.shop.example and
// the other names the code writes for it): item search (also the personalised search-sort), item detail, campaigns,
// the app's member authentication and customer info, favourites, cart, price-down notices, placeholder images (solid
// colour PNGs) and web pages. Each page sets localStorage 'duid' with a script; the duid is kept in a cookie, so each
// device (cookie jar) gets its own. Favourites, carts and notices live in memory per member or guest session.
package stubs.server;

import static stubs.server.Exchange.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class ShopSite implements StubServers.Service {

    private final Shop shop;
    private final Accounts accounts;
    private final Histories histories;
    private final TimeSales timeSales;
    /** Favourite codes ("NNN" + item or SKU code), newest first, by owner (see Accounts.owner). */
    private final Map<String, List<String>> favorites = new ConcurrentHashMap<>();
    /** SKU code to amount, by owner. */
    private final Map<String, Map<String, Integer>> carts = new ConcurrentHashMap<>();
    /** Items registered for price-down notices with their price then (with tax), by "user:" or "tan:" id. */
    private final Map<String, Map<String, Integer>> priceWatch = new ConcurrentHashMap<>();
    /** Item codes whose price-down notice was listed once (read), by the same ids. */
    private final Map<String, Set<String>> noticesRead = new ConcurrentHashMap<>();

    ShopSite(Shop shop, Accounts accounts, Histories histories, TimeSales timeSales) {
        this.shop = shop;
        this.accounts = accounts;
        this.histories = histories;
        this.timeSales = timeSales;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        String path = ex.path;
        if (path.equals("/api/v1/item/search/json")) {
            ex.json(shop.search(ex.query, null, favoriteCounts(), timeSales));
        } else if (path.equals("/v1/search-sort")) {
            personalizedSearch(ex);
        } else if (path.startsWith("/api/v1/item/detail/") && path.endsWith("/json")) {
            ex.json(shop.detail(path.substring("/api/v1/item/detail/".length(), path.length() - "/json".length())));
        } else if (path.equals("/api/v1/item/detail-list/json")) {
            ex.json(shop.detailList(ex.param("bics"), Shop.intParam(ex.param("limit"), 200)));
        } else if (path.equals("/api/v1/sp/findById/json")) {
            specialContents(ex);
        } else if (path.equals("/app/member/authenticate")) {
            accounts.authenticate(ex);
        } else if (path.startsWith("/api/v1/member/customerInfo/")) {
            ex.json(customerInfo(ex));
        } else if (path.equals("/member/api/favorite-item")) {
            favorite(ex);
        } else if (path.equals("/order/api/cart")) {
            cart(ex);
        } else if (path.matches("/api/v1/price-down-oshirase/(create|count|list)")) {
            priceDown(ex, path.substring("/api/v1/price-down-oshirase/".length()));
        } else if (path.startsWith("/img/")) {
            ex.send(200, "image/png", png(shop.imageRgb(path)));
        } else {
            return false;
        }
        return true;
    }

    // ---- searches

    private Map<String, Integer> favoriteCounts() {
        Map<String, Integer> counts = new HashMap<>();
        for (List<String> codes : favorites.values()) {
            for (String code : new ArrayList<>(codes)) {
                counts.merge(Shop.itemCode(code), 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * The personalised search (personalize-search.example/v1/search-sort): the same search, with the categories of the
     * items the user watched first when sort_flg is 1 and no other order is asked for.
     */
    private void personalizedSearch(Exchange ex) throws IOException {
        JsonObject request = JsonParser.parseString(ex.body).getAsJsonObject();
        Map<String, String> params = Exchange.parseForm(request.get("search_param").getAsString());
        Set<String> preferred = null;
        String sort = params.getOrDefault("so", "");
        if ("1".equals(string(request, "sort_flg")) && (sort.isEmpty() || sort.equals("RCMD") || sort.equals("null"))) {
            preferred = histories.watchedCategories(string(request, "userid"));
        }
        ex.json(shop.search(params, preferred, favoriteCounts(), timeSales));
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** A campaign's title and comment by its area (www.shop.example/api/v1/sp/findById/json?id=...). */
    private void specialContents(Exchange ex) throws IOException {
        Map<String, Object> found = new LinkedHashMap<>();
        for (Shop.Campaign campaign : shop.campaigns) {
            if (campaign.area.equals(ex.param("id"))) {
                found.put(campaign.area, obj("id", campaign.area, "nm", campaign.name, "isc", campaign.id, "cm", campaign.comment));
            }
        }
        ex.json(obj("SpecialContentsInfo", obj("rcd", found.isEmpty() ? 404 : 200, "sp", found)));
    }

    // ---- member

    /** The logged-in member's information, or a guest's visitor id only; which one depends on the ssi session. */
    private Map<String, Object> customerInfo(Exchange ex) {
        Accounts.Token token = accounts.session(ex);
        if (token == null) {
            return obj("rcd", 401, "mi", null, "ai", accessInfo(""));
        }
        Object memberInfo = null;
        if (token.member) {
            Shop.Member m = shop.member;
            memberInfo = obj(
                    "nickname", m.nickname,
                    "customerId", m.customerId,
                    "customerIdTransformed", "C" + m.customerId,
                    "customerStatus", "1",
                    "birthday", m.birthday,
                    "sexDiv", m.sexDiv,
                    "balancePoint", m.balancePoint,
                    "expirePoint", m.expirePoint,
                    "customerRankId", m.customerRankId,
                    "customerRankName", m.customerRankName,
                    "privateRankId", "",
                    "targetingId", "",
                    "cardId", m.cardId,
                    "cardIssueRealStoreId", "NNN",
                    "cardStatus", "1",
                    "deviceDiv", "20",
                    "userAgent", "",
                    "trackingId", "",
                    "visitorId", m.visitorId,
                    "ecOrderCount", m.ecOrderCount);
        }
        return obj("rcd", 200, "mi", memberInfo, "ai", accessInfo(token.visitorId));
    }

    private static Map<String, Object> accessInfo(String visitorId) {
        return obj("actk", visitorId.isEmpty() ? "" : "ap" + visitorId, "currentDeviceDiv", "20", "viewType", "ap",
                "visitorId", visitorId);
    }

    // ---- favourites (the member's only)

    private void favorite(Exchange ex) throws IOException {
        String owner = accounts.owner(ex);
        if (!"member".equals(owner)) {
            ex.json(obj("statusCode", "401", "error", List.of(obj("errorMessage", "ログインしてください。"))));
            return;
        }
        List<String> list = favorites.computeIfAbsent(owner, k -> new ArrayList<>());
        Map<String, String> form = ex.form();
        synchronized (list) {
            switch (ex.param("op")) {
                case "getItemCodeList":
                    ex.json(obj("statusCode", "200", "data", new ArrayList<>(list)));
                    return;
                case "isFavorited":
                    ex.json(obj("statusCode", "200", "data", list.contains(storeCode(ex.param("fid")))));
                    return;
                case "favorite": {
                    String code = storeCode(form.getOrDefault("fid", ex.param("fid")));
                    if (shop.item(code) == null) {
                        ex.json(obj("statusCode", "400", "error", List.of(obj("errorMessage", "お気に入り登録に失敗しました。"))));
                        return;
                    }
                    list.remove(code);
                    list.add(0, code);
                    ex.json(obj("statusCode", "200", "error", List.of()));
                    return;
                }
                case "disfavorite":
                    for (String code : Shop.split(form.getOrDefault("fids", ex.param("fids")))) {
                        list.remove(storeCode(code));
                    }
                    ex.json(obj("statusCode", "200", "error", List.of()));
                    return;
                case "getItem":
                    List<Object> entries = new ArrayList<>();
                    for (String code : list) {
                        entries.add(favoriteEntry(code));
                    }
                    ex.json(obj("statusCode", "200", "data",
                            obj("list", entries, "allNum", entries.size(), "start", entries.isEmpty() ? 0 : 1, "end", entries.size())));
                    return;
                default:
                    ex.json(obj("statusCode", "400", "error", List.of(obj("errorMessage", "op?"))));
            }
        }
    }

    /** An item or SKU code as the shop stores it, with its "NNN" store prefix. */
    private static String storeCode(String code) {
        code = code == null ? "" : code.trim();
        return code.startsWith("NNN") ? code : "NNN" + code;
    }

    /** A favourite as the list shows it: an SKU has its own colour and size's prices, an item its price range. */
    private Map<String, Object> favoriteEntry(String code) {
        Shop.Item item = shop.item(code);
        String color = item.colors.get(0);
        List<String> sizes = item.sizes;
        boolean soldOut = Shop.soldOut(item);
        if (code.length() == 21) {
            color = code.substring(15, 18);
            sizes = List.of(code.substring(18));
            soldOut = Shop.stock(item, color, code.substring(18)) == 0;
        }
        int low = Integer.MAX_VALUE;
        int high = 0;
        int baseHigh = 0;
        int baseLow = Integer.MAX_VALUE;
        for (String size : sizes) {
            low = Math.min(low, Shop.sellingPrice(item, size));
            high = Math.max(high, Shop.sellingPrice(item, size));
            baseLow = Math.min(baseLow, Shop.basePrice(item, size));
            baseHigh = Math.max(baseHigh, Shop.basePrice(item, size));
        }
        return obj(
                "itemName", item.name,
                "skuCode", code,
                "imgUrl", Shop.imagePath(item, "m", color),
                "detailUrl", Shop.itemUrl(item),
                "atRegSalesPriceL", yen(low),
                "atRegSalesPriceH", yen(high),
                "minSalesPriceWithoutTax", yen(low),
                "maxSalesPriceWithoutTax", yen(high),
                "atRegSalesPriceInTaxL", yen(Shop.withTax(low)),
                "atRegSalesPriceInTaxH", yen(Shop.withTax(high)),
                "minSalesPrice", yen(Shop.withTax(baseLow)),
                "maxSalesPrice", yen(Shop.withTax(baseHigh)),
                "soldOut", soldOut,
                "displayItemTagList", shop.dispTagList(item));
    }

    private static String yen(int amount) {
        return String.format("%,d", amount);
    }

    // ---- cart (the session's: member or guest)

    private void cart(Exchange ex) throws IOException {
        String owner = accounts.owner(ex);
        if (owner == null) {
            ex.json(obj("statusCode", "401", "error", List.of(obj("errorMessage", "セッションの有効期限が切れました。"))));
            return;
        }
        Map<String, Integer> cart = carts.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        synchronized (cart) {
            String op = ex.param("op");
            if (op.equals("add") || op.equals("delete")) {
                JsonObject request;
                try {
                    request = JsonParser.parseString(ex.body).getAsJsonObject();
                } catch (RuntimeException e) {
                    request = new JsonObject();
                }
                String sku = storeCode(string(request, "ssc"));
                int amount = Math.max(1, Shop.intParam(string(request, "amnt"), 1));
                if (op.equals("delete")) {
                    cart.remove(sku);
                } else {
                    Shop.Item item = sku.length() == 21 ? shop.item(sku) : null;
                    String color = item == null ? "" : sku.substring(15, 18);
                    String size = item == null ? "" : sku.substring(18);
                    if (item == null || !item.colors.contains(color) || !item.sizes.contains(size)) {
                        ex.json(obj("statusCode", "400", "error", List.of(obj("errorMessage", "商品が見つかりません。"))));
                        return;
                    }
                    if (Shop.stock(item, color, size) < cart.getOrDefault(sku, 0) + amount) {
                        ex.json(obj("statusCode", "400", "error", List.of(obj("errorMessage", "在庫が不足しています。"))));
                        return;
                    }
                    cart.merge(sku, amount, Integer::sum);
                }
                ex.json(obj("statusCode", "200", "error", List.of()));
                return;
            }
            int totalAmount = 0;
            int totalPrice = 0;
            List<Object> lines = new ArrayList<>();
            for (Map.Entry<String, Integer> line : cart.entrySet()) {
                Shop.Item item = shop.item(line.getKey());
                totalAmount += line.getValue();
                totalPrice += Shop.withTax(Shop.sellingPrice(item, line.getKey().substring(18))) * line.getValue();
                lines.add(obj("salesItemCodeSku", line.getKey(), "amount", String.valueOf(line.getValue())));
            }
            ex.json(obj("statusCode", "200", "data", obj("totalAmount", String.valueOf(totalAmount),
                    "totalPrice", yen(totalPrice), "salesDetailMinInfoList", lines)));
        }
    }

    int cartAmount(Exchange ex) {
        String owner = accounts.owner(ex);
        Map<String, Integer> cart = owner == null ? null : carts.get(owner);
        return cart == null ? 0 : cart.values().stream().mapToInt(Integer::intValue).sum();
    }

    // ---- price-down notices: /api/v1/price-down-oshirase/{create,count,list}

    /**
     * The notices of one user (login_flg=1, user_id) or device (device_id): the items registered with "create" that
     * cost less now than then, and the member's favourites that are discounted. "list" marks them read.
     */
    private void priceDown(Exchange ex, String op) throws IOException {
        Map<String, String> p = ex.query;
        JsonObject body = null;
        if (op.equals("create")) {
            try {
                body = JsonParser.parseString(ex.body).getAsJsonObject();
            } catch (RuntimeException e) {
                ex.json(obj("status", 400));
                return;
            }
            p = new HashMap<>();
            for (String name : List.of("device_id", "user_id", "login_flg")) {
                p.put(name, string(body, name));
            }
        }
        boolean login = "1".equals(p.getOrDefault("login_flg", ""));
        String id = login ? "user:" + p.getOrDefault("user_id", "") : "tan:" + p.getOrDefault("device_id", "");
        Map<String, Integer> watched = priceWatch.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        Set<String> read = noticesRead.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());

        if (op.equals("create")) {
            JsonElement list = body.get("favorites");
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    JsonObject favorite = element.getAsJsonObject();
                    Shop.Item item = shop.item(string(favorite, "skuCode"));
                    if (item != null) {
                        int then = Shop.intParam(string(favorite, "atRegSalesPriceInTaxL").replace(",", ""),
                                Shop.withTax(Shop.min(item, s -> Shop.sellingPrice(item, s))));
                        watched.putIfAbsent(item.code, then);
                    }
                }
            }
            ex.json(obj("status", 200));
            return;
        }
        Map<String, Integer> candidates = new LinkedHashMap<>(watched);
        if (login && shop.member.visitorId.equals(p.get("user_id"))) {
            for (String code : new ArrayList<>(favorites.getOrDefault("member", List.of()))) {
                Shop.Item item = shop.item(code);
                candidates.putIfAbsent(item.code, Shop.withTax(Shop.min(item, s -> Shop.basePrice(item, s))));
            }
        }
        List<Object> notices = new ArrayList<>();
        int readCount = 0;
        for (Map.Entry<String, Integer> candidate : candidates.entrySet()) {
            Shop.Item item = shop.item(candidate.getKey());
            int now = Shop.withTax(Shop.min(item, s -> Shop.sellingPrice(item, s)));
            int nowHigh = Shop.withTax(Shop.max(item, s -> Shop.sellingPrice(item, s)));
            int past = Math.max(candidate.getValue(), Shop.withTax(Shop.min(item, s -> Shop.basePrice(item, s))));
            int pastHigh = Math.max(past, Shop.withTax(Shop.max(item, s -> Shop.basePrice(item, s))));
            if (now >= past) {
                continue;
            }
            int rate = (past - now) * 100 / past;
            int rateHigh = (pastHigh - nowHigh) * 100 / pastHigh;
            boolean wasRead = read.contains(item.code);
            readCount += wasRead ? 1 : 0;
            notices.add(obj("notice_kbn", "1", "disp_no", String.valueOf(notices.size() + 1), "read_flg", wasRead,
                    "context", obj(
                            "disp_name", item.name,
                            "item_no", item.code,
                            "pic_url", Shop.BASE_URL + Shop.imagePath(item, "m", item.colors.get(0)),
                            "link_url", Shop.itemUrl(item),
                            "price_disp_past_min", yen(past),
                            "price_disp_past_max", yen(pastHigh),
                            "price_disp_down_min", yen(now),
                            "price_disp_down_max", yen(nowHigh),
                            "down_rate_min", String.valueOf(Math.min(rate, rateHigh)),
                            "down_rate_max", String.valueOf(Math.max(rate, rateHigh)))));
        }
        Map<String, Object> detail = obj("total_count", notices.size(), "read_count", readCount,
                "unread_count", notices.size() - readCount);
        if (op.equals("list")) {
            detail.put("noticies", notices);
            for (Object notice : notices) {
                @SuppressWarnings("unchecked")
                Map<String, Object> context = (Map<String, Object>) ((Map<String, Object>) notice).get("context");
                read.add((String) context.get("item_no"));
            }
        }
        ex.json(obj("status", 200, "detail", detail));
    }

    // ---- web pages and images

    /**
     * A web page of the shop (any path the stand-ins serve nothing else for). Its script stores the device's duid in
     * localStorage, as the shop's pages do; the duid is the cookie "duid", made on the first visit.
     */
    void page(Exchange ex) throws IOException {
        String duid = ex.cookies.get("duid");
        if (duid == null || duid.isEmpty()) {
            duid = accounts.newId(16);
            ex.setCookie("duid", duid);
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + ex.host + ex.path + "</title></head>"
                + "<body><h1>" + ex.host + "</h1><p>" + ex.path + "</p>"
                + "<script>localStorage.setItem('duid','" + duid + "');var totalCartCount = " + cartAmount(ex) + ";</script>"
                + "</body></html>";
        ex.send(200, "text/html; charset=utf-8", html);
    }

    /** A 120 x 120 PNG of one colour ("RRGGBB"). */
    static byte[] png(String rgb) throws IOException {
        int size = 120;
        int color = Integer.parseInt(rgb, 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                zip.write(0);
                for (int x = 0; x < size; x++) {
                    zip.write(color >> 16);
                    zip.write(color >> 8);
                    zip.write(color);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
