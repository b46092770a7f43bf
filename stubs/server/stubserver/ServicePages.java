/*
 * The stand-in's dashboard pages, plain HTML under /page/ and at the commands that the SDK's
 * dashboard relays (/login_complete, /sso_response, /from_aff_app_launch), and the coin balance
 * per user from data.json's "balances". The inviter's form ends at /page/invited, which the SDK's
 * dashboard catches; the stand-in serves nothing there.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class ServicePages implements HttpHandler {
    private final PlatformServer server;

    ServicePages(PlatformServer server) {
        this.server = server;
    }

    /** The signed-in user's coin balance. */
    JSONObject balance(String userId) throws PlatformServer.ApiError, JSONException {
        if (userId == null) {
            throw new PlatformServer.ApiError(401, "no user signed in");
        }
        return new JSONObject().put("balance", server.data.getJSONObject("balances").optLong(userId));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String body;
        try {
            synchronized (server) {
                body = page(page, query);
            }
        } catch (JSONException e) {
            body = null;
        } catch (PlatformServer.ApiError e) {
            body = null;
        }
        PlatformServer.send(exchange, body != null ? 200 : 404, "text/html",
                "<!DOCTYPE html><html><body>" + (body != null ? body : "<p>Not found.</p>") + "</body></html>");
    }

    private String page(String page, Map<String, String> query) throws PlatformServer.ApiError, JSONException {
        JSONObject users = server.data.getJSONObject("users");
        String userId = query.get("userId");
        JSONObject user = userId != null ? users.optJSONObject(userId) : null;
        switch (page) {
            case "portal":
                return "<h1>Portal</h1><p>The platform's games.</p>";
            case "profile":
                return user == null ? null : "<h1>" + escape(user.optString("nickname")) + "</h1><p>User " + escape(userId) + "</p>";
            case "bank":
                return user == null ? null : "<h1>Bank</h1><p>" + escape(user.optString("nickname")) + " has "
                        + server.data.getJSONObject("balances").optLong(userId) + " coins.</p>";
            case "inviter":
                if (user == null) {
                    return null;
                }
                StringBuilder html = new StringBuilder("<h1>Invite friends</h1><p>")
                        .append(escape(query.containsKey("message") ? query.get("message") : "")).append("</p>");
                if (query.containsKey("image")) {
                    html.append("<img src=\"").append(escape(query.get("image"))).append("\">");
                }
                html.append("<form action=\"/page/invited\" method=\"get\">");
                for (String friendId : server.social.friends(userId)) {
                    html.append("<label><input type=\"checkbox\" name=\"userId\" value=\"").append(escape(friendId))
                            .append("\">").append(escape(users.getJSONObject(friendId).optString("nickname")))
                            .append("</label><br>");
                }
                return html.append("<button type=\"submit\">Invite</button></form>").toString();
            case "login_complete":
                return told(query, "token", "Signed in with token ");
            case "sso_response":
                return told(query, "code", "Single sign-on answered with code ");
            case "from_aff_app_launch":
                return told(query, "app", "Back from ");
            default:
                return null;
        }
    }

    /** A plain page that tells the query's value of the name after the text; null without it. */
    private static String told(Map<String, String> query, String name, String text) {
        return query.containsKey(name) ? "<p>" + escape(text + query.get(name)) + "</p>" : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
