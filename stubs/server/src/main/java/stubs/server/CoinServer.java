// Part of the stand-in servers (stubs.server): a stand-in for the app's content server (app.coin.shop.example/NSS and
// the names the code also writes for it): the start-up check (version, maintenance, shops, ranking shops), key visuals
// and banners, start-up popups, the item detail's band banner and the price notes, all from shop.json.
package stubs.server;

import static stubs.server.Exchange.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CoinServer implements StubServers.Service {

    private final Shop shop;

    CoinServer(Shop shop) {
        this.shop = shop;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        switch (ex.path) {
            case "/NSS/Android/InitializeCheck.php":
                ex.json(startupCheck());
                return true;
            case "/common/keyvisual/v3/KeyVisual.php":
            case "/NSS/Common/KeyVisual/v3/KeyVisual.php":
                ex.json(keyVisuals());
                return true;
            case "/NSS/Common/Popup.json":
                ex.json(shop.popup);
                return true;
            case "/NSS/Common/ObiBanner/v2/ObiBanner.php":
                ex.json(obj("obi", shop.obiBanner));
                return true;
            case "/Common/PriceNote.json":
            case "/NSS/Common/PriceNote.json":
                Map<String, String> notes = new LinkedHashMap<>();
                for (Shop.Item item : shop.items) {
                    if (item.priceNote != null) {
                        notes.put(item.code, item.priceNote);
                    }
                }
                ex.json(obj("price_note", notes));
                return true;
            default:
                return false;
        }
    }

    private Map<String, Object> startupCheck() {
        Map<String, Object> shops = new LinkedHashMap<>();
        List<String> indices = new ArrayList<>();
        for (Shop.ShopInfo info : shop.shops) {
            shops.put(info.shopCode, info);
            indices.add(info.shopCode);
        }
        return obj(
                "version", shop.version,
                "maintenance", shop.maintenance,
                "shops", shops,
                "shop_indices", indices,
                "ranking_indices", shop.rankingShops);
    }

    /** The key visuals, banners, pickup and limited banners, shown from a day ago for a month. */
    private JsonObject keyVisuals() {
        JsonObject response = shop.keyVisuals.deepCopy();
        String from = shop.format(System.currentTimeMillis() - 86_400_000L);
        String to = shop.format(System.currentTimeMillis() + 30 * 86_400_000L);
        for (Map.Entry<String, JsonElement> list : response.entrySet()) {
            for (JsonElement element : list.getValue().getAsJsonArray()) {
                JsonObject content = element.getAsJsonObject();
                if (!content.has("login_check_url")) {
                    content.addProperty("login_check_url", "");
                }
                content.addProperty("display_starttime", from);
                content.addProperty("display_endtime", to);
                content.addProperty("target_starttime", from);
                content.addProperty("target_endtime", to);
                content.addProperty("lot_first_probability", "");
                content.addProperty("lot_second_probability", "");
            }
        }
        return response;
    }
}
