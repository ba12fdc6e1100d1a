// Part of the stand-in servers (stubs.server): a stand-in for the time-sale server (api.shop.example/v3,
// timesale.shop.example/v3): the sale's times, its items on sale now and starting soon (times relative to the server's
// start), the device ids it hands out and each device's watch list, kept in memory.
package stubs.server;

import static stubs.server.Exchange.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

final class TimeSales implements StubServers.Service {

    private final Shop shop;
    /** Item codes on each device's watch list, by "uuid area". */
    private final Map<String, Set<String>> watchLists = new ConcurrentHashMap<>();

    TimeSales(Shop shop) {
        this.shop = shop;
    }

    long start(Shop.TimeSaleItem entry) {
        return shop.startedAt + entry.startMinutes * 60_000L;
    }

    long end(Shop.TimeSaleItem entry) {
        return shop.startedAt + entry.endMinutes * 60_000L;
    }

    /** The sale's entry for an item that has not ended yet, or null. */
    Shop.TimeSaleItem entry(Shop.TimeSale sale, String itemCode) {
        for (Shop.TimeSaleItem entry : sale.items) {
            if (entry.item.equals(itemCode) && end(entry) > System.currentTimeMillis()) {
                return entry;
            }
        }
        return null;
    }

    private Shop.TimeSale sale(String areaId) {
        for (Shop.TimeSale sale : shop.timeSales()) {
            if (sale.areaId.equals(areaId)) {
                return sale;
            }
        }
        return null;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        if (!ex.path.startsWith("/v3/")) {
            return false;
        }
        String name = ex.path.substring(4);
        switch (name) {
            case "get_device_id.php":
                ex.json(obj("status_code", "200", "uuid", UUID.randomUUID().toString()));
                return true;
            case "get_timesale_info.php":
                info(ex);
                return true;
            case "get_timesale_list.php":
            case "get_beforesale_list.php":
            case "get_watch_list.php":
                list(ex, name);
                return true;
            case "add_watch_list.php":
            case "remove_watch_list.php":
                changeWatchList(ex, name.startsWith("add"));
                return true;
            default:
                return false;
        }
    }

    /** The sale's first start and last end among the items not ended yet. */
    private void info(Exchange ex) throws IOException {
        Shop.TimeSale sale = sale(ex.param("areaid"));
        long first = Long.MAX_VALUE;
        long last = 0;
        if (sale != null) {
            for (Shop.TimeSaleItem entry : sale.items) {
                if (end(entry) > System.currentTimeMillis()) {
                    first = Math.min(first, start(entry));
                    last = Math.max(last, end(entry));
                }
            }
        }
        if (last == 0) {
            ex.json(obj("status_code", "404"));
        } else {
            ex.json(obj("status_code", "200", "start_datetime", shop.format(first), "end_datetime", shop.format(last)));
        }
    }

    private void list(Exchange ex, String name) throws IOException {
        String uuid = ex.param("uuid");
        Shop.TimeSale sale = sale(ex.param("areaid"));
        if (uuid.isEmpty() || sale == null) {
            ex.json(obj("status_code", "401"));
            return;
        }
        Set<String> watched = watchLists.getOrDefault(uuid + " " + sale.areaId, Set.of());
        List<String> shops = Shop.split(ex.param("ta"));
        long now = System.currentTimeMillis();
        List<Shop.TimeSaleItem> entries = new ArrayList<>();
        for (Shop.TimeSaleItem entry : sale.items) {
            Shop.Item item = shop.item(entry.item);
            boolean wanted = name.equals("get_timesale_list.php") ? start(entry) <= now && now < end(entry)
                    : name.equals("get_beforesale_list.php") ? now < start(entry)
                    : watched.contains(entry.item) && now < end(entry);
            if (wanted && (shops.isEmpty() || shops.contains(item.shop))) {
                entries.add(entry);
            }
        }
        Comparator<Shop.TimeSaleItem> order;
        switch (ex.param("so")) {
            case "DATE:START:DESC": order = Comparator.comparingLong(e -> -start(e)); break;
            case "DATE:END": order = Comparator.comparingLong(this::end); break;
            case "S10": order = Comparator.comparingInt(e -> -discount(e, true)); break;
            case "PRC:UP": order = Comparator.comparingInt(e -> price(e, false)); break;
            case "PRC:DOWN": order = Comparator.comparingInt(e -> -price(e, true)); break;
            case "WLNO": order = Comparator.comparingInt(e -> -watchCount(sale, e.item)); break;
            default: order = Comparator.comparingLong(this::start);
        }
        entries.sort(order);
        int limit = Shop.intParam(ex.param("limit"), 200);
        List<Object> itL = new ArrayList<>();
        for (Shop.TimeSaleItem entry : entries.subList(0, Math.min(entries.size(), Math.max(limit, 0)))) {
            itL.add(obj("it", item(sale, entry, watched.contains(entry.item))));
        }
        ex.json(obj("status_code", "200", "result", obj("itemSearchInfoXML", obj("rcd", 200,
                "itemSearchInfo", obj("totalHit", itL.size(), "itL", itL)))));
    }

    /** The time-sale price of an item's cheapest (or dearest) size, without tax. */
    private int price(Shop.TimeSaleItem entry, boolean highest) {
        Shop.Item item = shop.item(entry.item);
        return highest ? Shop.max(item, s -> Shop.sellingPrice(item, s) * (100 - entry.discount) / 100)
                : Shop.min(item, s -> Shop.sellingPrice(item, s) * (100 - entry.discount) / 100);
    }

    /** The discount of the time-sale price from the base price, in percent. */
    private int discount(Shop.TimeSaleItem entry, boolean highest) {
        Shop.Item item = shop.item(entry.item);
        ToIntFunction<String> rate = s -> {
            int base = Shop.basePrice(item, s);
            return (base - Shop.sellingPrice(item, s) * (100 - entry.discount) / 100) * 100 / base;
        };
        return highest ? Shop.max(item, rate) : Shop.min(item, rate);
    }

    private int watchCount(Shop.TimeSale sale, String itemCode) {
        int count = 0;
        for (Map.Entry<String, Set<String>> list : watchLists.entrySet()) {
            if (list.getKey().endsWith(" " + sale.areaId) && list.getValue().contains(itemCode)) {
                count++;
            }
        }
        return count;
    }

    private Map<String, Object> item(Shop.TimeSale sale, Shop.TimeSaleItem entry, boolean watched) {
        Shop.Item item = shop.item(entry.item);
        List<Object> colors = new ArrayList<>();
        for (String id : item.colors) {
            colors.add(obj("exCo", obj("id", id, "nm", Shop.byId(shop.colors, id).name)));
        }
        List<Object> sizes = new ArrayList<>();
        for (String id : item.sizes) {
            sizes.add(obj("exSi", obj("id", id, "nm", Shop.byId(shop.sizes, id).name)));
        }
        return obj(
                "itCd", item.code,
                "itNm", item.name,
                "img", Shop.imagePath(item, "m", item.colors.get(0)),
                "itUrl", Shop.itemUrl(item) + "?areaid=" + sale.areaId,
                "tspwl", price(entry, false),
                "tspwh", price(entry, true),
                "tspl", Shop.withTax(price(entry, false)),
                "tsph", Shop.withTax(price(entry, true)),
                "tdcl", discount(entry, false),
                "tdch", discount(entry, true),
                "startDt", shop.format(start(entry)),
                "endDt", shop.format(end(entry)),
                "wlFlag", watched,
                "wlNo", watchCount(sale, item.code),
                "sFlg", Shop.soldOut(item),
                "salesDivList", List.of("03"),
                "exCoList", colors,
                "dCoCnt", item.colors.size(),
                "exSiList", sizes,
                "dSiNmMin", Shop.byId(shop.sizes, item.sizes.get(0)).name,
                "dSiNmMax", Shop.byId(shop.sizes, item.sizes.get(item.sizes.size() - 1)).name);
    }

    /** Adds items to (or removes them from) a device's watch list; only items of the sale not ended yet are taken. */
    private void changeWatchList(Exchange ex, boolean add) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(ex.body).getAsJsonObject();
        } catch (RuntimeException e) {
            ex.json(obj("status_code", "400"));
            return;
        }
        String uuid = request.has("uuid") ? request.get("uuid").getAsString() : "";
        Shop.TimeSale sale = sale(request.has("areaid") ? request.get("areaid").getAsString() : "");
        JsonArray items = request.has("items") ? request.getAsJsonArray("items") : new JsonArray();
        if (uuid.isEmpty() || sale == null) {
            ex.json(obj("status_code", "401"));
            return;
        }
        Set<String> list = watchLists.computeIfAbsent(uuid + " " + sale.areaId, k -> ConcurrentHashMap.newKeySet());
        for (JsonElement element : items) {
            String code = element.getAsJsonObject().get("itCd").getAsString();
            if (!add) {
                list.remove(code);
            } else if (entry(sale, code) != null) {
                list.add(code);
            } else {
                ex.json(obj("status_code", "400"));
                return;
            }
        }
        ex.json(obj("status_code", "200"));
    }
}
