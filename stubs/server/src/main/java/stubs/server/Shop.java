// Part of the stand-in servers (stubs.server): the stand-in shop's catalogue, read from shop.json, and the item search
// and item detail that the shop's API (www.shop.example/api/v1/item/...) answers from it, in the API's JSON shapes.
package stubs.server;

import static stubs.server.Exchange.obj;

import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Shop {

    static final String BASE_URL = "https://www.shop.example";
    static final int STOCK = 20;
    private static final Pattern IMAGE_COLOR = Pattern.compile("_(\\d{3})\\.\\w+$");

    // ---- the data file

    static class Named {
        String id;
        String name;
    }

    static class Category extends Named {
        List<Named> children = List.of();
    }

    static class Color extends Named {
        String rgb;
    }

    static class Size extends Named {
        String group;
    }

    static class Brand extends Named {
        String kana;
        String logo;
    }

    static class ShopInfo {
        String shopCode;
        String categoryCode;
        String name;
        String areaId;
        String path;
        String ranking;
        String icon;
    }

    static class Campaign {
        String area;
        String id;
        String name;
        String comment;
    }

    static class Member {
        String mail;
        String password;
        String customerId;
        String visitorId;
        String nickname;
        String birthday;
        String sexDiv;
        int balancePoint;
        int expirePoint;
        String customerRankId;
        String customerRankName;
        String cardId;
        String validationCode;
        int ecOrderCount;
    }

    static class Item {
        String code;
        String name;
        String shop;
        String category;
        String brand;
        List<String> colors;
        List<String> sizes;
        int basePrice;
        int price;
        Map<String, Integer> sizePlus = Map.of();
        Map<String, Integer> stock = Map.of();
        List<String> tags = List.of();
        List<String> dispTags = List.of();
        String salesDiv;
        boolean returnable = true;
        List<String> campaigns = List.of();
        String discountSince;
        String priceNote;
        int sold;
        int favorites;
        int reviewCount;
        double reviewScore;
        int arrivalDays;
        String description;
        String material;
        String country;
        String washing;
        Map<String, List<String>> measures;
    }

    static class TimeSale {
        String areaId;
        String name;
        List<TimeSaleItem> items;
    }

    static class TimeSaleItem {
        String item;
        int discount;
        int startMinutes;
        int endMinutes;
    }

    /** A message of the Leanplum inbox: minutes count back from the server's start; displayEnd as the app reads it. */
    static class InboxMessage {
        String id;
        String title;
        String url;
        String displayEnd;
        int minutesAgo;
        boolean read;
    }

    JsonObject version;
    JsonObject maintenance;
    Member member;
    List<ShopInfo> shops;
    List<String> rankingShops;
    List<Category> categories;
    List<Color> colors;
    List<Named> sizeGroups;
    List<Size> sizes;
    List<Brand> brands;
    List<Category> tags;
    List<Named> dispTags;
    List<Campaign> campaigns;
    List<Item> items;
    List<TimeSale> timeSales;
    JsonObject keyVisuals;
    JsonObject popup;
    JsonObject obiBanner;
    JsonObject leanplumVars;
    List<InboxMessage> inbox = List.of();

    /** When the server started: the time sales' minutes count from here. */
    transient long startedAt;

    static Shop load() {
        try (Reader reader = new InputStreamReader(Shop.class.getResourceAsStream("shop.json"), StandardCharsets.UTF_8)) {
            Shop shop = Exchange.GSON.fromJson(reader, Shop.class);
            shop.startedAt = System.currentTimeMillis();
            return shop;
        } catch (Exception e) {
            throw new IllegalStateException("stubs/server/shop.json could not be read", e);
        }
    }

    // ---- look-ups

    static <T extends Named> T byId(List<T> list, String id) {
        for (T t : list) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    Item item(String code) {
        String itemCode = itemCode(code);
        for (Item item : items) {
            if (item.code.equals(itemCode)) {
                return item;
            }
        }
        return null;
    }

    /** The 12-letter item code in an item, store item ("NNN" + item) or SKU code. */
    static String itemCode(String code) {
        if (code == null) {
            return "";
        }
        code = code.trim();
        if (code.startsWith("NNN")) {
            code = code.substring(3);
        }
        return code.length() > 12 ? code.substring(0, 12) : code;
    }

    ShopInfo shop(String shopCode) {
        for (ShopInfo shop : shops) {
            if (shop.shopCode.equals(shopCode)) {
                return shop;
            }
        }
        return null;
    }

    Category parentCategory(String categoryId) {
        for (Category top : categories) {
            if (top.id.equals(categoryId) || byId(top.children, categoryId) != null) {
                return top;
            }
        }
        return null;
    }

    Named category(String categoryId) {
        Category top = parentCategory(categoryId);
        return top == null ? null : top.id.equals(categoryId) ? top : byId(top.children, categoryId);
    }

    // ---- prices and stock (prices in the data are without tax; the shop adds 10%)

    static int withTax(int price) {
        return price * 110 / 100;
    }

    static int sellingPrice(Item item, String size) {
        return item.price + item.sizePlus.getOrDefault(size, 0);
    }

    static int basePrice(Item item, String size) {
        return item.basePrice + item.sizePlus.getOrDefault(size, 0);
    }

    static int discount(Item item, String size) {
        int base = basePrice(item, size);
        return (base - sellingPrice(item, size)) * 100 / base;
    }

    static int stock(Item item, String color, String size) {
        return item.stock.getOrDefault(color + "-" + size, STOCK);
    }

    static boolean soldOut(Item item) {
        for (String color : item.colors) {
            for (String size : item.sizes) {
                if (stock(item, color, size) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static int min(Item item, ToIntFunction<String> bySize) {
        return item.sizes.stream().mapToInt(bySize).min().orElse(0);
    }

    static int max(Item item, ToIntFunction<String> bySize) {
        return item.sizes.stream().mapToInt(bySize).max().orElse(0);
    }

    static String skuCode(Item item, String color, String size) {
        return "NNN" + item.code + color + size;
    }

    static String imagePath(Item item, String kind, String color) {
        return "/img/item/" + item.code.substring(0, 5) + "/" + item.code + "/" + item.code + "_" + kind + "_" + color + ".jpg";
    }

    static String itemUrl(Item item) {
        return BASE_URL + "/item/" + item.code;
    }

    /** The colour an image path shows: a colour of the catalogue when its name ends in one, else one made from the path. */
    String imageRgb(String path) {
        Matcher m = IMAGE_COLOR.matcher(path);
        if (m.find() && byId(colors, m.group(1)) != null) {
            return byId(colors, m.group(1)).rgb;
        }
        return String.format("%06X", (path.hashCode() & 0x7F7F7F) + 0x404040);
    }

    String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date(time));
    }

    // ---- item search (www.shop.example/api/v1/item/search/json)

    /**
     * The item search: it filters by the query's area, shops and tags (ta), category (it), colours, sizes, size groups,
     * brands, price, discount, campaign (cp), item codes (sicd) and keyword (fr), sorts (so), pages (page, limit) and
     * gives the facets of all that matched. Items of preferredCategories (the personalised search) come first.
     */
    Map<String, Object> search(Map<String, String> p, Set<String> preferredCategories,
                               Map<String, Integer> liveFavorites, TimeSales timeSales) {
        String area = p.getOrDefault("areaid", "");
        String sort = p.getOrDefault("so", "");
        boolean ranking = false;
        List<String> sicd = new ArrayList<>();
        for (String code : split(p.get("sicd"))) {
            sicd.add(itemCode(code));
        }

        List<Item> matched = new ArrayList<>();
        for (Item item : items) {
            if (!sicd.isEmpty() && !sicd.contains(item.code)) {
                continue;
            }
            if (!inArea(item, area, timeSales)) {
                continue;
            }
            if (!matches(item, p)) {
                continue;
            }
            matched.add(item);
        }
        for (ShopInfo shop : shops) {
            ranking |= area.equals("sp" + shop.categoryCode + "_RI");
        }

        Comparator<Item> order;
        switch (sort) {
            case "NEW": order = Comparator.comparingInt(i -> i.arrivalDays); break;
            case "PROF": order = Comparator.comparingInt(i -> -i.sold); break;
            case "PRC:UP": order = Comparator.comparingInt(i -> withTax(min(i, s -> sellingPrice(i, s)))); break;
            case "PRC:DOWN": order = Comparator.comparingInt(i -> -withTax(max(i, s -> sellingPrice(i, s)))); break;
            case "S10": order = Comparator.comparingInt(i -> -max(i, s -> discount(i, s))); break;
            case "REV:V": order = Comparator.comparingDouble(i -> -i.reviewScore); break;
            case "REV:N": order = Comparator.comparingInt(i -> -i.reviewCount); break;
            case "FAVT": order = Comparator.comparingInt(i -> -(i.favorites + liveFavorites.getOrDefault(i.code, 0))); break;
            default:
                if (ranking) {
                    order = Comparator.comparingInt(i -> -i.sold);
                } else if (!sicd.isEmpty()) {
                    order = Comparator.comparingInt(i -> sicd.indexOf(i.code));
                } else {
                    order = Comparator.comparingInt(i -> -(i.sold + 2 * i.favorites + i.reviewCount));
                }
        }
        if (preferredCategories != null && !preferredCategories.isEmpty()) {
            order = Comparator.<Item>comparingInt(i -> preferredCategories.contains(i.category) ? 0 : 1).thenComparing(order);
        }
        matched.sort(order);

        int limit = intParam(p.get("limit"), 30);
        limit = limit <= 0 ? 30 : Math.min(limit, 200);
        int page = Math.max(1, intParam(p.get("page"), 1));
        int total = matched.size();
        int maxPage = Math.max(1, (total + limit - 1) / limit);
        int from = Math.min(total, (page - 1) * limit);
        int to = Math.min(total, from + limit);

        List<String> colorFilter = split(p.get("co"));
        List<Object> itL = new ArrayList<>();
        for (Item item : matched.subList(from, to)) {
            String color = item.colors.get(0);
            if ("fku".equals(p.get("un"))) {
                for (String c : item.colors) {
                    if (colorFilter.contains(c)) {
                        color = c;
                        break;
                    }
                }
            }
            itL.add(obj("it", searchItem(item, color)));
        }

        Map<String, Object> info = obj(
                "totalHit", total,
                "startNo", to > from ? from + 1 : 0,
                "endNo", to,
                "pgNo", page,
                "maxPgNo", maxPage,
                "itL", itL,
                "facet", facets(matched));
        StringBuilder qy = new StringBuilder();
        p.forEach((k, v) -> qy.append(qy.length() == 0 ? "" : "&").append(k).append('=').append(v));
        return obj("itemSearchInfoXML", obj("rcd", 200, "qy", qy.toString(), "itemSearchInfo", info));
    }

    private boolean inArea(Item item, String area, TimeSales timeSales) {
        if (area.isEmpty()) {
            return true;
        }
        if (area.equals("spsale")) {
            return max(item, s -> discount(item, s)) > 0;
        }
        for (ShopInfo shop : shops) {
            if (area.equals(shop.areaId) || area.equals("sp" + shop.categoryCode + "_RI")) {
                return item.shop.equals(shop.shopCode);
            }
        }
        for (Campaign campaign : campaigns) {
            if (area.equals(campaign.area)) {
                return item.campaigns.contains(campaign.id);
            }
        }
        for (TimeSale sale : timeSales()) {
            if (area.equals(sale.areaId)) {
                return timeSales.entry(sale, item.code) != null;
            }
        }
        // Other areas (the app's item look-up areas such as spPL19MI139) cover the whole catalogue.
        return true;
    }

    private boolean matches(Item item, Map<String, String> p) {
        String categoryId = p.get("it");
        if (categoryId != null && !categoryId.isEmpty() && !categoryId.equals(item.category)) {
            Category top = parentCategory(item.category);
            if (top == null || !top.id.equals(categoryId)) {
                return false;
            }
        }
        List<String> shopTags = new ArrayList<>();
        for (String tag : split(p.get("ta"))) {
            if (shop(tag) != null) {
                shopTags.add(tag);
            } else if (!hasTag(item, tag)) {
                return false;
            }
        }
        if (!shopTags.isEmpty() && !shopTags.contains(item.shop)) {
            return false;
        }
        if (!anyOf(split(p.get("co")), item.colors) || !anyOf(split(p.get("si")), item.sizes)) {
            return false;
        }
        List<String> groups = split(p.get("sig"));
        if (!groups.isEmpty() && item.sizes.stream().noneMatch(s -> groups.contains(byId(sizes, s).group))) {
            return false;
        }
        List<String> brandIds = split(p.get("dbr"));
        if (!brandIds.isEmpty() && !brandIds.contains(item.brand)) {
            return false;
        }
        int low = withTax(min(item, s -> sellingPrice(item, s)));
        int high = withTax(max(item, s -> sellingPrice(item, s)));
        int priceMin = intParam(p.get("pl2"), 0);
        int priceMax = intParam(p.get("pu2"), 0);
        if ((priceMin > 0 && high < priceMin) || (priceMax > 0 && low > priceMax)) {
            return false;
        }
        int discountLow = min(item, s -> discount(item, s));
        int discountHigh = max(item, s -> discount(item, s));
        int discountMin = intParam(p.get("dl"), 0);
        int discountMax = intParam(p.get("du"), 0);
        if ((discountMin > 0 && discountHigh < discountMin) || (discountMax > 0 && discountLow > discountMax)) {
            return false;
        }
        String campaign = p.get("cp");
        if (campaign != null && !campaign.isEmpty() && !item.campaigns.contains(campaign)) {
            return false;
        }
        String keyword = p.get("fr");
        if (keyword != null && !keyword.isBlank()) {
            String text = searchText(item);
            for (String word : keyword.toLowerCase().split("[\\s\u3000]+")) {
                if (!word.isEmpty() && !text.contains(word)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasTag(Item item, String tag) {
        if (item.tags.contains(tag)) {
            return true;
        }
        Category parent = byId(tags, tag);
        return parent != null && parent.children.stream().anyMatch(c -> item.tags.contains(c.id));
    }

    /** The words an item is found by: its name, brand, shop, categories, colours, tags and description. */
    String searchText(Item item) {
        StringBuilder text = new StringBuilder(item.name).append(' ').append(item.description);
        Brand brand = byId(brands, item.brand);
        text.append(' ').append(brand.name).append(' ').append(brand.kana);
        text.append(' ').append(shop(item.shop).name);
        text.append(' ').append(category(item.category).name).append(' ').append(parentCategory(item.category).name);
        for (String color : item.colors) {
            text.append(' ').append(byId(colors, color).name);
        }
        for (String tag : item.tags) {
            for (Category group : tags) {
                Named child = byId(group.children, tag);
                if (child != null) {
                    text.append(' ').append(child.name);
                }
            }
        }
        return text.toString().toLowerCase();
    }

    private static boolean anyOf(List<String> wanted, List<String> present) {
        return wanted.isEmpty() || wanted.stream().anyMatch(present::contains);
    }

    static List<String> split(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.isBlank()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    static int intParam(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** One item of a search result ("it"), shown in the given colour. */
    Map<String, Object> searchItem(Item item, String color) {
        Brand brand = byId(brands, item.brand);
        Map<String, Object> it = obj(
                "itCd", item.code,
                "itNm", item.name,
                "cId", item.category,
                "dBrId", brand.id,
                "dBrNm", brand.name,
                "dBrKn", brand.kana,
                "dBrLg", brand.logo,
                "img", imagePath(item, "m", color),
                "itUrl", itemUrl(item));
        putPrices(it, item);
        it.putAll(obj(
                "salesDivList", List.of(item.salesDiv),
                "sr2", "",
                "dCoCnt", item.colors.size(),
                "sFlg", soldOut(item),
                "revc", item.reviewCount,
                "revs", item.reviewScore,
                "nFlg", item.arrivalDays <= 14,
                "reFlg", false,
                "dSiNmMin", byId(sizes, item.sizes.get(0)).name,
                "dSiNmMax", byId(sizes, item.sizes.get(item.sizes.size() - 1)).name,
                "dispTagList", dispTagList(item),
                "exCoList", exColorList(item)));
        return it;
    }

    private void putPrices(Map<String, Object> it, Item item) {
        it.put("spwl", min(item, s -> sellingPrice(item, s)));
        it.put("spwh", max(item, s -> sellingPrice(item, s)));
        it.put("spl", withTax(min(item, s -> sellingPrice(item, s))));
        it.put("sph", withTax(max(item, s -> sellingPrice(item, s))));
        it.put("rpwl", min(item, s -> basePrice(item, s)));
        it.put("rpwh", max(item, s -> basePrice(item, s)));
        it.put("bpl", withTax(min(item, s -> basePrice(item, s))));
        it.put("bph", withTax(max(item, s -> basePrice(item, s))));
        it.put("dcl", min(item, s -> discount(item, s)));
        it.put("dch", max(item, s -> discount(item, s)));
    }

    List<Object> dispTagList(Item item) {
        List<Object> list = new ArrayList<>();
        for (String id : item.dispTags) {
            list.add(obj("dispTag", obj("id", id, "nm", byId(dispTags, id).name)));
        }
        return list;
    }

    /** The detail's display tags also name the item's shop (its first "SH" tag is the shop id the app reads). */
    private List<Object> detailDispTagList(Item item) {
        List<Object> list = dispTagList(item);
        list.add(obj("dispTag", obj("id", item.shop, "nm", shop(item.shop).name)));
        return list;
    }

    private List<Object> exColorList(Item item) {
        List<Object> list = new ArrayList<>();
        for (String id : item.colors) {
            list.add(obj("exCo", obj("id", id, "nm", byId(colors, id).name)));
        }
        return list;
    }

    /** The facets of a search: what the matched items offer, with how many items offer each. */
    private Map<String, Object> facets(List<Item> matched) {
        Map<String, Integer> hits = new HashMap<>();
        for (Item item : matched) {
            Set<String> keys = new LinkedHashSet<>();
            keys.add("it:" + item.category);
            keys.add("it:" + parentCategory(item.category).id);
            item.colors.forEach(c -> keys.add("co:" + c));
            item.sizes.forEach(s -> keys.add("si:" + s));
            item.sizes.forEach(s -> keys.add("sig:" + byId(sizes, s).group));
            keys.add("dbr:" + item.brand);
            item.tags.forEach(t -> keys.add("ta:" + t));
            for (Category group : tags) {
                if (group.children.stream().anyMatch(c -> item.tags.contains(c.id))) {
                    keys.add("ta:" + group.id);
                }
            }
            keys.add("sh:" + item.shop);
            keys.forEach(k -> hits.merge(k, 1, Integer::sum));
        }

        List<Object> categoryFacets = treeFacets(categories, "it:", hits);
        List<Object> tagFacets = treeFacets(tags, "ta:", hits);
        // The shops the items come from, as the tag "SH" (the time sale's shop filter reads it).
        List<Object> shopFacets = new ArrayList<>();
        for (ShopInfo shop : shops) {
            if (hits.containsKey("sh:" + shop.shopCode)) {
                shopFacets.add(obj("f", obj("id", shop.shopCode, "nm", shop.name, "hit", hits.get("sh:" + shop.shopCode), "childL", List.of())));
            }
        }
        tagFacets.add(obj("f", obj("id", "SH", "nm", "ショップ", "hit", matched.size(), "childL", shopFacets)));

        return obj(
                "itcaFcList", categoryFacets,
                "coFcList", simpleFacets(colors, "co:", hits),
                "sizeFcList", simpleFacets(sizes, "si:", hits),
                "sizeGrFcList", simpleFacets(sizeGroups, "sig:", hits),
                "dBrFcList", simpleFacets(brands, "dbr:", hits),
                "itemTagFcList", tagFacets);
    }

    /** The groups with hits, each with its children with hits under "childL". */
    private static List<Object> treeFacets(List<Category> groups, String prefix, Map<String, Integer> hits) {
        List<Object> list = new ArrayList<>();
        for (Category group : groups) {
            if (hits.containsKey(prefix + group.id)) {
                List<Object> children = new ArrayList<>();
                for (Named child : group.children) {
                    if (hits.containsKey(prefix + child.id)) {
                        children.add(obj("f", obj("id", child.id, "nm", child.name, "hit", hits.get(prefix + child.id), "childL", List.of())));
                    }
                }
                list.add(obj("f", obj("id", group.id, "nm", group.name, "hit", hits.get(prefix + group.id), "childL", children)));
            }
        }
        return list;
    }

    private static List<Object> simpleFacets(List<? extends Named> all, String prefix, Map<String, Integer> hits) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Named n = all.get(i);
            if (hits.containsKey(prefix + n.id)) {
                list.add(obj("f", obj("id", n.id, "nm", n.name, "ord", String.valueOf(i + 1), "hit", hits.get(prefix + n.id))));
            }
        }
        return list;
    }

    // ---- item detail (www.shop.example/api/v1/item/detail/<code>/json)

    Map<String, Object> detail(String code) {
        Item item = item(code);
        if (item == null) {
            return obj("itemInfoXML", obj("rcd", 404));
        }
        Brand brand = byId(brands, item.brand);
        Named category = category(item.category);
        Category parent = parentCategory(item.category);

        List<Object> mainImages = new ArrayList<>();
        List<Object> colorImages = new ArrayList<>();
        List<Object> exColors = new ArrayList<>();
        List<Object> colorLabels = new ArrayList<>();
        for (int i = 0; i < item.colors.size(); i++) {
            Color color = byId(colors, item.colors.get(i));
            Map<String, Object> image = obj("imgInfo", obj("path", imagePath(item, "l", color.id), "ord", i + 1,
                    "id", color.id, "dcoNm", color.name, "comment", color.name));
            if (i == 0) {
                mainImages.add(image);
            }
            colorImages.add(image);
            exColors.add(obj("exCo", obj("id", color.id, "nm", color.name)));
            colorLabels.add(obj("variLabel", color.name));
        }
        List<Object> subImages = List.of(
                obj("imgInfo", obj("path", imagePath(item, "l", "d01"), "ord", 1, "id", "d01", "dcoNm", null, "comment", "素材アップ")),
                obj("imgInfo", obj("path", imagePath(item, "l", "d02"), "ord", 2, "id", "d02", "dcoNm", null, "comment", "着用イメージ")));

        List<Object> sizeList = new ArrayList<>();
        List<Object> sizeLabels = new ArrayList<>();
        List<Object> measureRows = new ArrayList<>();
        for (int i = 0; i < item.sizes.size(); i++) {
            Size size = byId(sizes, item.sizes.get(i));
            sizeList.add(obj("sInfo", obj("id", size.id, "nm", size.name)));
            sizeLabels.add(obj("variLabel", size.name));
            if (item.measures != null && item.measures.containsKey(size.id)) {
                List<Object> cells = new ArrayList<>();
                List<String> labels = item.measures.get("labels");
                for (int j = 0; j < labels.size(); j++) {
                    cells.add(obj("label", labels.get(j), "dtl", item.measures.get(size.id).get(j)));
                }
                measureRows.add(obj("lineNo", String.format("%02d", i + 1), "nm", size.name, "msList", cells));
            }
        }

        List<Object> skus = new ArrayList<>();
        List<Object> patterns = new ArrayList<>();
        for (String colorId : item.colors) {
            Color color = byId(colors, colorId);
            for (String sizeId : item.sizes) {
                Size size = byId(sizes, sizeId);
                int stock = stock(item, colorId, sizeId);
                String sku = skuCode(item, colorId, sizeId);
                skus.add(obj("skuInfo", obj(
                        "saSkuCd", sku, "saItId", "NNN" + item.code, "saDiv", item.salesDiv, "reFlg", false,
                        "bp", withTax(basePrice(item, sizeId)), "sp", withTax(sellingPrice(item, sizeId)),
                        "dc", discount(item, sizeId), "bpwt", basePrice(item, sizeId), "spwt", sellingPrice(item, sizeId),
                        "sId", size.id, "sNm", size.name, "eSiId", size.id, "eSiNm", size.name,
                        "sFlg", stock == 0, "dCoId", color.id, "dCoNm", color.name, "eCoId", color.id, "eCoNm", color.name,
                        "limitedStockFlg", stock > 0 && stock <= 3, "limitedStock", stock,
                        "shDtBme", stock > 0 ? "2〜4日でお届け" : "", "shDtMin", 2, "shDtMax", 4,
                        "shippingDtReqFlg", false, "saEdDt", "")));
                patterns.add(obj("saSkuCd", sku, "pattern", color.name + "%%%" + size.name));
            }
        }

        Map<String, Object> it = obj(
                "itCd", item.code,
                "saItCd", "NNN" + item.code,
                "itNm", item.name,
                "cId", item.category,
                "cNm", category.name,
                "pcId", parent.id,
                "pcNm", parent.name,
                "saMeDiv", "10",
                "saDiv", item.salesDiv,
                "saStDt", format(startedAt - item.arrivalDays * 86400000L),
                "dBrId", brand.id,
                "dBrNm", brand.name,
                "dBrKn", brand.kana,
                "dBrLg", brand.logo);
        putPrices(it, item);
        int points = min(item, s -> sellingPrice(item, s)) / 100;
        it.putAll(obj(
                "pth", max(item, s -> sellingPrice(item, s)) / 100,
                "ptl", points,
                "dispTagList", detailDispTagList(item),
                "mainImgList", mainImages,
                "subImgList", subImages,
                "coImgList", colorImages,
                "sList", sizeList,
                "exCoList", exColors,
                "msTable", obj("remark", measureRows.isEmpty() ? "" : "商品実寸（cm）です。", "msInfoList", measureRows),
                "desc", item.description,
                "cty", item.country,
                "mtr", item.material,
                "wic", item.washing,
                "rpf", item.returnable,
                "reFlg", false,
                "raFlg", false,
                "dFlg", false,
                "bFlg", false,
                "nFlg", item.arrivalDays <= 14,
                "crfs", true,
                "sFlg", soldOut(item),
                "revc", item.reviewCount,
                "revs", item.reviewScore,
                "vTypeList", List.of(obj("vTypeLabel", "カラー", "variList", colorLabels),
                        obj("vTypeLabel", "サイズ", "variList", sizeLabels)),
                "vPtList", patterns,
                "skuList", skus));
        if (item.discountSince != null) {
            it.put("rmk1", item.discountSince);
        }
        return obj("itemInfoXML", obj("rcd", 200, "item", it));
    }

    /** The sold-out check of several items (www.shop.example/api/v1/item/detail-list/json?bics=...). */
    Map<String, Object> detailList(String codes, int limit) {
        List<Object> itL = new ArrayList<>();
        for (String code : split(codes)) {
            Item item = item(code);
            if (item != null && itL.size() < (limit <= 0 ? 200 : limit)) {
                itL.add(obj("itD", obj("itSt", 1, "itCd", item.code, "item", obj("itCd", item.code, "sFlg", soldOut(item)))));
            }
        }
        return obj("itemListInfoXML", obj("rcd", 200, "count", itL.size(), "checkedIndex", 0, "itL", itL));
    }

    /** Items for a recommendation: the same category first, then the same parent category, then the same shop. */
    List<Item> related(Item base, int count) {
        List<Item> list = new ArrayList<>(items);
        list.remove(base);
        list.sort(Comparator.comparingInt((Item i) -> i.category.equals(base.category) ? 0
                : parentCategory(i.category) == parentCategory(base.category) ? 1 : i.shop.equals(base.shop) ? 2 : 3)
                .thenComparingInt(i -> -i.sold));
        list.removeIf(i -> !i.category.equals(base.category) && parentCategory(i.category) != parentCategory(base.category)
                && !i.shop.equals(base.shop));
        return list.subList(0, Math.min(count, list.size()));
    }

    /** Items that look alike (the image recommendation): those sharing a colour with the item, best sellers first. */
    List<Item> lookAlike(Item base, int count) {
        List<Item> list = new ArrayList<>();
        for (Item item : items) {
            if (item != base && !Collections.disjoint(item.colors, base.colors)) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparingInt(i -> -i.sold));
        return list.subList(0, Math.min(count, list.size()));
    }

    List<TimeSale> timeSales() {
        return timeSales == null ? List.of() : timeSales;
    }
}
