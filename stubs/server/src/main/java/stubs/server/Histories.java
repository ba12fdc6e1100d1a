// Part of the stand-in servers (stubs.server): stand-ins for the keyword server (keyword.shop.example: suggest, keyword
// history save/share/delete, JSONP), the browsing-history server (browsing.shop.example: watch history select, delete,
// share, and the history stream that also takes the category history of cate-hist.shop.example) and the recommendation
// server (gapi.shop.example / api.shopping.example: efs_mreco, d3, JSONP). Histories are kept in memory per user (when
// logged in) or per device id.
package stubs.server;

import static stubs.server.Exchange.obj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Histories implements StubServers.Service {

    static final int MAX_WATCH_HISTORY = 50;
    static final int MAX_KEYWORD_HISTORY = 20;

    /** One searched keyword: the words, the suggest category (CAT00 or CATnn) and the key that deletes it. */
    static final class Keyword {
        final String word;
        final String category;
        final String key;

        Keyword(String word, String category, String key) {
            this.word = word;
            this.category = category;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Keyword && ((Keyword) o).word.equals(word) && ((Keyword) o).category.equals(category);
        }

        @Override
        public int hashCode() {
            return word.hashCode() * 31 + category.hashCode();
        }
    }

    private final Shop shop;
    private final AtomicLong keys = new AtomicLong();
    /** Newest first, by "user:<id>" or "tan:<device id>". */
    private final Map<String, List<Keyword>> keywords = new ConcurrentHashMap<>();
    /** Item codes watched, newest first, by "user:<id>" or "tan:<device id>". */
    private final Map<String, List<String>> watched = new ConcurrentHashMap<>();
    /** The category history's contexts as sent, newest first, by the same keys. */
    private final Map<String, List<Object>> categoryViews = new ConcurrentHashMap<>();

    Histories(Shop shop) {
        this.shop = shop;
    }

    private static String owner(String userId, boolean loggedIn, String deviceId) {
        return loggedIn && !userId.isEmpty() ? "user:" + userId : "tan:" + deviceId;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        switch (ex.path) {
            // keyword server; its loginkbn is 0 when logged in
            case "/autocomplete_dev":
                suggest(ex, owner(ex.param("userid"), "0".equals(ex.param("loginkbn")), ex.param("tanid")));
                return true;
            case "/save_log_dev":
                saveKeyword(ex, owner(ex.param("userid"), "0".equals(ex.param("loginkbn")), ex.param("tanid")));
                return true;
            case "/dev_share_dev":
                ex.jsonp(obj("overview", List.of(obj("registration_result",
                        shareKeywords(ex.param("tanid"), ex.param("userid")) ? "1" : "0"))));
                return true;
            case "/del_log":
                deleteKeyword(ex, owner(ex.param("userid"), "0".equals(ex.param("loginkbn")), ex.param("tanid")));
                return true;
            // browsing-history server; its loginflg is 1 when logged in
            case "/select":
                selectWatched(ex, owner(ex.param("user"), "1".equals(ex.param("loginflg")), ex.param("tan")));
                return true;
            case "/delete":
            case "/alldelete":
                deleteWatched(ex, owner(ex.param("user"), "1".equals(ex.param("loginflg")), ex.param("tan")));
                return true;
            case "/share":
                boolean shared = !ex.param("user").isEmpty();
                if (shared) {
                    merge(watched, "tan:" + ex.param("tan"), "user:" + ex.param("user"), MAX_WATCH_HISTORY);
                }
                ex.json(obj("overview", obj("service_status", 1, "registration_result", shared ? 1 : 0)));
                return true;
            case "/streams/history_stream/record":
                record(ex);
                return true;
            // recommendation server
            case "/efs_mreco":
                recommend(ex, shop.item(ex.param("sales_sku_item_cd")), false);
                return true;
            case "/d3":
                recommend(ex, shop.item(ex.param("gazo_reco_hinban")), true);
                return true;
            case "/efs_mreco_gazo":
                recommend(ex, shop.item(ex.param("gazo_reco_sku")), true);
                return true;
            default:
                return false;
        }
    }

    // ---- keywords

    private String categoryName(String category) {
        Shop.ShopInfo shopInfo = shop.shop(category.replace("CAT", "SH"));
        return shopInfo == null ? "すべてのカテゴリ" : shopInfo.name;
    }

    /** How many items of the suggest category the words find. */
    private int count(String words, String category) {
        Shop.ShopInfo shopInfo = shop.shop(category.replace("CAT", "SH"));
        int count = 0;
        for (Shop.Item item : shop.items) {
            if ((shopInfo == null || item.shop.equals(shopInfo.shopCode)) && shop.searchText(item).contains(words.toLowerCase())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Suggestions for what is typed: the user's own keywords that contain it (deletable), then the catalogue's words
     * (item, brand, category, colour and tag names) that contain it, most items first. Nothing typed: the user's keywords.
     */
    private void suggest(Exchange ex, String owner) throws IOException {
        String typed = ex.param("word").trim().toLowerCase();
        String category = ex.param("category").isEmpty() ? "CAT00" : ex.param("category");
        int max = Shop.intParam(ex.param("reqCnt"), 10);
        List<Object> items = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Keyword keyword : keywords.getOrDefault(owner, List.of())) {
            if (items.size() < max && keyword.word.toLowerCase().contains(typed) && seen.add(keyword.word.toLowerCase())) {
                items.add(suggestion(keyword.word, keyword.category, keyword.key));
            }
        }
        if (!typed.isEmpty()) {
            Map<String, Integer> words = new LinkedHashMap<>();
            for (String word : catalogueWords()) {
                if (word.toLowerCase().contains(typed) && !seen.contains(word.toLowerCase())) {
                    int count = count(word, category);
                    if (count > 0) {
                        words.put(word, count);
                    }
                }
            }
            words.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(Math.max(0, max - items.size()))
                    .forEach(w -> items.add(suggestion(w.getKey(), category, null)));
        }
        ex.jsonp(obj("items", items));
    }

    private Map<String, Object> suggestion(String word, String category, String deleteKey) {
        Map<String, Object> item = obj(
                "dispKeyWord", word,
                "dispCategoryName", categoryName(category),
                "selectCategoryCD", category,
                "url", Shop.BASE_URL + "/search/?fr=" + URLEncoder.encode(word, StandardCharsets.UTF_8),
                "count", count(word, category));
        if (deleteKey != null) {
            item.put("deleteKeyValue", deleteKey);
        }
        return item;
    }

    private Set<String> catalogueWords() {
        Set<String> words = new LinkedHashSet<>();
        for (Shop.Item item : shop.items) {
            words.add(item.name);
        }
        shop.brands.forEach(b -> words.add(b.name));
        for (Shop.Category top : shop.categories) {
            words.add(top.name);
            top.children.forEach(c -> words.add(c.name));
        }
        shop.colors.forEach(c -> words.add(c.name));
        for (Shop.Category group : shop.tags) {
            group.children.forEach(t -> words.add(t.name));
        }
        return words;
    }

    private void saveKeyword(Exchange ex, String owner) throws IOException {
        String word = ex.param("sword").trim();
        String category = ex.param("scategory").isEmpty() ? "CAT00" : ex.param("scategory");
        if (!word.isEmpty()) {
            List<Keyword> list = keywords.computeIfAbsent(owner, k -> new ArrayList<>());
            synchronized (list) {
                list.removeIf(k -> k.word.equals(word) && k.category.equals(category));
                list.add(0, new Keyword(word, category, String.valueOf(keys.incrementAndGet())));
                while (list.size() > MAX_KEYWORD_HISTORY) {
                    list.remove(list.size() - 1);
                }
            }
        }
        ex.jsonp(obj("overview", List.of(obj("registration_result", word.isEmpty() ? "0" : "1"))));
    }

    /** A login shares the device's keywords with the user's. */
    private boolean shareKeywords(String deviceId, String userId) {
        if (userId.isEmpty()) {
            return false;
        }
        merge(keywords, "tan:" + deviceId, "user:" + userId, MAX_KEYWORD_HISTORY);
        return true;
    }

    private void deleteKeyword(Exchange ex, String owner) throws IOException {
        String key = ex.param("dkey");
        List<Keyword> list = keywords.getOrDefault(owner, new ArrayList<>());
        boolean deleted;
        synchronized (list) {
            deleted = list.removeIf(k -> k.key.equals(key));
        }
        ex.jsonp(obj("result", deleted ? "DELETE_OK" : "DELETE_NG"));
    }

    /** Moves the entries of one history in front of another's, without repeats. */
    private static <T> void merge(Map<String, List<T>> histories, String from, String to, int max) {
        List<T> moved = histories.remove(from);
        if (moved == null) {
            return;
        }
        List<T> list = histories.computeIfAbsent(to, k -> new ArrayList<>());
        synchronized (list) {
            List<T> merged = new ArrayList<>(moved);
            for (T t : list) {
                if (!merged.contains(t)) {
                    merged.add(t);
                }
            }
            list.clear();
            list.addAll(merged.subList(0, Math.min(max, merged.size())));
        }
    }

    // ---- watch history

    private void selectWatched(Exchange ex, String owner) throws IOException {
        int num = Shop.intParam(ex.param("num"), MAX_WATCH_HISTORY);
        List<Object> items = new ArrayList<>();
        for (String code : new ArrayList<>(watched.getOrDefault(owner, List.of()))) {
            if (items.size() < num) {
                Shop.Item item = shop.item(code);
                items.add(obj("item_no", code, "category_id", item == null ? null : item.category));
            }
        }
        ex.jsonp(obj("overview", obj("service_status", 1), "items", items));
    }

    private void deleteWatched(Exchange ex, String owner) throws IOException {
        List<String> list = watched.getOrDefault(owner, new ArrayList<>());
        boolean deleted;
        synchronized (list) {
            if (ex.path.equals("/alldelete")) {
                list.clear();
                deleted = true;
            } else {
                deleted = list.remove(Shop.itemCode(ex.param("item_no")));
            }
        }
        ex.json(obj("overview", obj("service_status", 1, "registration_result", deleted ? 1 : 0)));
    }

    /** The history stream: {"Data":{"registType","tanmatsuId","userId","loginState","context"},"PartitionKey"}. */
    private void record(Exchange ex) throws IOException {
        JsonObject data;
        try {
            data = JsonParser.parseString(ex.body).getAsJsonObject().getAsJsonObject("Data");
        } catch (RuntimeException e) {
            ex.send(400, "application/json", "{\"result\":\"NG\"}");
            return;
        }
        String owner = owner(string(data, "userId"), "1".equals(string(data, "loginState")), string(data, "tanmatsuId"));
        JsonObject context = data.has("context") && data.get("context").isJsonObject() ? data.getAsJsonObject("context") : new JsonObject();
        if ("WATCH_HISTORY".equals(string(data, "registType"))) {
            Shop.Item item = shop.item(string(context, "item_no"));
            if (item != null) {
                List<String> list = watched.computeIfAbsent(owner, k -> new ArrayList<>());
                synchronized (list) {
                    list.remove(item.code);
                    list.add(0, item.code);
                    while (list.size() > MAX_WATCH_HISTORY) {
                        list.remove(list.size() - 1);
                    }
                }
            }
        } else {
            List<Object> list = categoryViews.computeIfAbsent(owner, k -> new ArrayList<>());
            synchronized (list) {
                list.add(0, context);
                while (list.size() > MAX_WATCH_HISTORY) {
                    list.remove(list.size() - 1);
                }
            }
        }
        ex.json(obj("result", "OK"));
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    /** The categories of the items a user watched, for the personalised search. */
    Set<String> watchedCategories(String userId) {
        Set<String> categories = new LinkedHashSet<>();
        for (String code : new ArrayList<>(watched.getOrDefault("user:" + userId, List.of()))) {
            Shop.Item item = shop.item(code);
            if (item != null) {
                categories.add(item.category);
            }
        }
        return categories;
    }

    // ---- recommendations

    private void recommend(Exchange ex, Shop.Item item, boolean byLooks) throws IOException {
        int num = Shop.intParam(ex.param("num"), 12);
        List<Object> items = new ArrayList<>();
        if (item != null) {
            for (Shop.Item other : byLooks ? shop.lookAlike(item, num) : shop.related(item, num)) {
                items.add(obj("item_cd", other.code));
            }
        }
        ex.jsonp(obj("items", items));
    }
}
