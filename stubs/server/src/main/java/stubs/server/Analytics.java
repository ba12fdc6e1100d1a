// Part of the stand-in servers (stubs.server): plain stand-ins for the analytics and messaging services that the app and
// its SDKs call. Leanplum's API (api.leanplum.com/api) answers each request of the SDK's batches with success, and its
// start (and getVars) with the variables of shop.json, so the SDK reports a successful start and calls the
// variables-changed callbacks; the app's own setUserAttributes gets success too. The inbox (newsfeed) holds the
// messages of shop.json: start and getVars ask the SDK to sync it when there are any, getNewsfeedMessages gives them
// and markNewsfeedMessageAsRead marks one read while the server runs. Probance tracking (an empty body), Google Analytics,
// Firebase installations, FCM token registration and Crashlytics settings take what is sent and give a minimal valid
// answer. Nothing else is kept.
package stubs.server;

import static stubs.server.Exchange.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Analytics implements StubServers.Service {

    private final Shop shop;
    /** The inbox messages read since the server started. */
    private final Set<String> read = ConcurrentHashMap.newKeySet();

    Analytics(Shop shop) {
        this.shop = shop;
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        switch (ex.host) {
            case "api.leanplum.com":
                if (!ex.path.equals("/api")) {
                    return false;
                }
                leanplum(ex);
                return true;
            case "firebaseinstallations.googleapis.com":
                String fid = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                Map<String, Object> authToken = obj("token", "stub-" + fid, "expiresIn", "604800s");
                ex.json(ex.path.endsWith(":generateAuthToken") ? authToken
                        : obj("name", "projects/stub/installations/" + fid, "fid", fid, "refreshToken", "stub-" + fid, "authToken", authToken));
                return true;
            case "fcmtoken.googleapis.com":
                ex.send(200, "text/plain", "token=stub-" + UUID.randomUUID());
                return true;
            case "www.google-analytics.com":
            case "ssl.google-analytics.com":
                // The body is empty here, while the real collection endpoint answers with a
                // one-pixel GIF.
                ex.send(200, "image/gif", new byte[0]);
                return true;
            case "jp2.probance.jp":
                // Probance's tracking answers with an empty body; the app counts a longer one as a failure.
                ex.send(200, "text/plain", new byte[0]);
                return true;
            default:
                // FCM sends and Crashlytics: accepted as they are.
                ex.json(obj());
                return true;
        }
    }

    /**
     * The SDK posts a form whose "data" holds its queued requests ({"data":[{"action","reqId",...}]}) with
     * action=multi, and reads back {"response":[{"reqId","success",...}]}; a single action (the app's
     * setUserAttributes, a JSON body) gets {"response":[{"success":true}]}.
     */
    private void leanplum(Exchange ex) throws IOException {
        Map<String, String> form = ex.form();
        String action = ex.query.getOrDefault("action", form.getOrDefault("action", ""));
        List<Object> responses = new ArrayList<>();
        if (action.equals("multi")) {
            JsonObject data = JsonParser.parseString(form.getOrDefault("data", "{\"data\":[]}")).getAsJsonObject();
            for (JsonElement request : data.getAsJsonArray("data")) {
                JsonObject r = request.getAsJsonObject();
                if (r.has("newsfeedMessageId") && "markNewsfeedMessageAsRead".equals(r.get("action").getAsString())) {
                    read.add(r.get("newsfeedMessageId").getAsString());
                }
                responses.add(answer(r.has("action") ? r.get("action").getAsString() : "",
                        r.has("reqId") ? r.get("reqId").getAsString() : null));
            }
        } else {
            responses.add(answer(action, null));
        }
        ex.json(obj("response", responses));
    }

    private Map<String, Object> answer(String action, String reqId) {
        Map<String, Object> response = obj("success", true);
        if (reqId != null) {
            response.put("reqId", reqId);
        }
        if (action.equals("start") || action.equals("getVars")) {
            response.putAll(obj(
                    "vars", shop.leanplumVars,
                    "messages", obj(),
                    "regions", obj(),
                    "variants", List.of(),
                    "interfaceRules", List.of(),
                    "interfaceEvents", List.of(),
                    "token", UUID.randomUUID().toString(),
                    "syncNewsfeed", !shop.inbox.isEmpty()));
        } else if (action.equals("getNewsfeedMessages")) {
            Map<String, Object> messages = obj();
            for (Shop.InboxMessage m : shop.inbox) {
                Map<String, Object> data = obj("url", m.url);
                if (m.displayEnd != null) {
                    data.put("display_end", m.displayEnd);
                }
                messages.put(m.id, obj(
                        "messageData", obj("vars", obj("Title", m.title, "Data", data)),
                        "deliveryTimestamp", shop.startedAt - m.minutesAgo * 60_000L,
                        "isRead", m.read || read.contains(m.id)));
            }
            response.put("newsfeedMessages", messages);
        }
        return response;
    }
}
