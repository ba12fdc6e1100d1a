// Part of the stand-in servers (stubs.server): a stand-in for the shop's member services (service-apl.shop.example/AP/ws,
// XML in and out): it issues auth tokens and digital cards, and logs the member of shop.json in by mail and password or
// by card and validation code. It also keeps the shop site's sessions (the ssi cookie) that those tokens open. All of it
// lives in memory while the server runs.
package stubs.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Accounts implements StubServers.Service {

    /** An auth token: a guest's (from issueAuthToken) or the member's (from a login). */
    static final class Token {
        final boolean member;
        final String visitorId;
        String cardId;

        Token(boolean member, String visitorId, String cardId) {
            this.member = member;
            this.visitorId = visitorId;
            this.cardId = cardId;
        }
    }

    private final Shop shop;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** The shop site's sessions: ssi cookie value to the token that opened it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong cardNumbers = new AtomicLong(2900000100000L);

    Accounts(Shop shop) {
        this.shop = shop;
    }

    String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    @Override
    public boolean handle(Exchange ex) throws IOException {
        String token = tag(ex.body, "authenticatedToken");
        Token known = token == null ? null : tokens.get(token);
        switch (ex.path) {
            case "/AP/ws/issueAuthToken/v1": {
                String newToken = newId(16);
                tokens.put(newToken, new Token(false, "G" + newId(8), null));
                ex.xml("<out><statusCode>200</statusCode><authenticatedToken>" + newToken + "</authenticatedToken></out>");
                return true;
            }
            case "/AP/ws/issueDigitalCard/v1":
                if (known == null) {
                    ex.xml("<out><statusCode>401</statusCode></out>");
                } else {
                    if (known.cardId == null) {
                        known.cardId = String.valueOf(cardNumbers.incrementAndGet());
                    }
                    ex.xml("<out><statusCode>200</statusCode><cardId>" + known.cardId + "</cardId></out>");
                }
                return true;
            case "/AP/ws/activateByPassword/v1":
                login(ex, known, shop.member.mail.equalsIgnoreCase(String.valueOf(tag(ex.body, "mailAddress")))
                        && shop.member.password.equals(tag(ex.body, "password")));
                return true;
            case "/AP/ws/activateByCardId/v1":
                login(ex, known, shop.member.cardId.equals(tag(ex.body, "cardId"))
                        && shop.member.validationCode.equals(tag(ex.body, "validationCode")));
                return true;
            default:
                return false;
        }
    }

    /** A login needs a token this server issued; it gives the member a new token and the member's card. */
    private void login(Exchange ex, Token known, boolean credentialsMatch) throws IOException {
        if (known == null || !credentialsMatch) {
            ex.xml("<out><statusCode>" + (known == null ? "401" : "200") + "</statusCode>"
                    + "<isAuthenticated>false</isAuthenticated></out>");
            return;
        }
        String newToken = newId(16);
        tokens.put(newToken, new Token(true, shop.member.visitorId, shop.member.cardId));
        ex.xml("<out><statusCode>200</statusCode><isAuthenticated>true</isAuthenticated><cardId>" + shop.member.cardId
                + "</cardId><newAuthenticatedToken>" + newToken + "</newAuthenticatedToken></out>");
    }

    /** The text of the first element of that name in an XML body, unescaped, or null. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---- the shop site's sessions

    /**
     * The shop's app authentication (www.shop.example/app/member/authenticate): the authenticatedToken cookie must
     * be a token issued here; it opens a session, set as the ssi cookie.
     */
    void authenticate(Exchange ex) throws IOException {
        String token = ex.cookies.get("authenticatedToken");
        if (token == null || !tokens.containsKey(token)) {
            ex.json(Exchange.obj("statusCode", "401"));
            return;
        }
        String ssi = newId(20);
        sessions.put(ssi, token);
        ex.http.getResponseHeaders().add("Set-Cookie", "ssi=" + ssi + "; Path=/; Secure; HttpOnly");
        ex.json(Exchange.obj("statusCode", "200"));
    }

    /** The token behind the request's ssi cookie, or null without a session. */
    Token session(Exchange ex) {
        String token = sessions.get(ex.cookies.getOrDefault("ssi", ""));
        return token == null ? null : tokens.get(token);
    }

    /** Whose favourites, cart and price-down notices a request reaches: "member", "guest:..." or null. */
    String owner(Exchange ex) {
        Token token = session(ex);
        return token == null ? null : token.member ? "member" : "guest:" + token.visitorId;
    }
}
