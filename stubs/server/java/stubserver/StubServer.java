/*
 * Stand-in for the calteTo backend, which cannot be had here: a small working replacement that
 * keeps its state in memory (accounts, SMS codes, ads with their pictures, messages, badge
 * counters, push settings) and computes every answer from it. Its SMS gateway is a stand-in too:
 * a code is printed on the console and kept in an outbox (lastSmsCode) instead of being sent.
 *
 * Protocol (the one WebService speaks): POST /<call> with form-encoded parameters, among them the
 * caller's identity (deviceId, phoneNumber, devToken); the reply is a JSON array, a number or
 * plain text. uploadPictureForAdWithId sends its parameters in the query string and the picture
 * as the body. GET /pictures/<ad>-<n>.jpg serves a picture, the same name with ".png" its
 * thumbnail; GET /terms/<page>.html a terms page. Countries, makes, fuels, vehicle types and the
 * terms pages are read from stubs/server/data at each start.
 *
 * Run: StubServer [--port N] [--expiry-seconds N] [--blacklist FILE]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final String DATA = "stubs/server/data";
    private static final String[] BADGES = {"adv", "myAdv", "mySoldAdv", "msg"};
    private static final String[] SELLER = {"mobile", "pi", "ragione", "citta", "regione", "nazione", "email"};
    private static final String[] BUYER = {"buyerMobile", "buyerPI", "buyerRagione", "buyerCitta", "buyerRegione", "buyerNazione", "buyerEmail"};
    /** Ad fields copied as sent by newAdWithInfos. */
    private static final String[] AD_FIELDS = {"title", "year", "month", "km", "price", "vat", "carburante", "categoria",
            "damages", "note", "licensePlate", "librettoService", "kmUltimoSerivce", "annoLastService", "meseLastService",
            "chassis", "language"};

    private static class Account {
        String number, vat, company, city, country, email;
        boolean ceo, enabled;
        String pushAdv = "1", pushMsg = "1";
        int[] badges = new int[BADGES.length];
    }

    private static class Ad {
        JSONObject json;
        long published;
    }

    private static final Object lock = new Object();
    private static final Random random = new Random();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static HttpServer server;
    private static long expiryMillis;
    private static Set<String> blacklist;
    private static JSONObject lists;
    private static Map<String, String> terms;
    private static Map<String, Integer> codeRequests;
    private static Map<String, String> smsOutbox;
    /** Phone number -> the device id it was verified on with the right SMS code. */
    private static Map<String, String> verified;
    private static Map<String, Account> accounts;
    private static Map<String, Ad> ads;
    private static Map<String, JSONObject> messages;
    private static Map<String, byte[]> pictures;
    private static int lastAd, lastMessage;

    public static void main(String[] args) throws IOException {
        int port = 8765;
        long expirySeconds = 7 * 24 * 3600;
        List<String> blacklisted = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--expiry-seconds")) {
                expirySeconds = Long.parseLong(args[i + 1]);
            } else if (args[i].equals("--blacklist")) {
                for (String line : Files.readAllLines(Paths.get(args[i + 1]))) {
                    if (!line.trim().isEmpty()) blacklisted.add(line.trim());
                }
            } else {
                throw new IllegalArgumentException("usage: StubServer [--port N] [--expiry-seconds N] [--blacklist FILE]");
            }
        }
        start(port, expirySeconds * 1000, blacklisted);
        System.out.println("calteTo stub server on http://localhost:" + port + "/");
    }

    /**
     * Starts listening on localhost:port with a fresh, empty state (stopping a running server
     * first). An unsold ad is "inScadenza" once older than expiryMillis; the blacklisted numbers
     * get 3 from login and checkRegistration.
     */
    public static synchronized void start(int port, long expiryMillis, Collection<String> blacklist) {
        stop();
        System.setProperty("java.awt.headless", "true");
        try {
            synchronized (lock) {
                StubServer.expiryMillis = expiryMillis;
                StubServer.blacklist = new HashSet<>(blacklist);
                lists = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA, "lists.json")), StandardCharsets.UTF_8));
                terms = new HashMap<>();
                for (File page : new File(DATA).listFiles()) {
                    if (page.getName().matches("terms_.*\\.html")) {
                        terms.put(page.getName().replaceAll("terms_|\\.html", ""), new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
                    }
                }
                codeRequests = new HashMap<>();
                smsOutbox = new HashMap<>();
                verified = new HashMap<>();
                accounts = new LinkedHashMap<>();
                ads = new LinkedHashMap<>();
                messages = new LinkedHashMap<>();
                pictures = new HashMap<>();
                lastAd = 0;
                lastMessage = 0;
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The SMS gateway stand-in's outbox: the last code sent to that number, or null. */
    public static String lastSmsCode(String phoneNumber) {
        synchronized (lock) {
            return smsOutbox == null ? null : smsOutbox.get(phoneNumber);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> p = new HashMap<>();
            form(exchange.getRequestURI().getRawQuery(), p);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            synchronized (lock) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                String page = name.replace(".html", "");
                if (pictures.containsKey(path)) {
                    out = pictures.get(path);
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (path.startsWith("/terms/") && terms.containsKey(page)) {
                    out = terms.get(page).getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else if (path.lastIndexOf('/') == 0) {
                    String reply = call(name, p, body, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
                    out = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
                    type = reply != null && reply.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
                } else {
                    out = null;
                    type = "text/plain";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
            status = 500;
            type = "text/plain";
        }
        if (out == null && status == 200) status = 404;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
        if (out != null) exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Answers one call, or null for an unknown one. Runs under lock. */
    private static String call(String name, Map<String, String> p, byte[] body, String base) throws Exception {
        String number = arg(p, "phoneNumber");
        String deviceId = arg(p, "deviceId");
        String now = dateFormat.format(new Date());
        // Calls open to anyone, signed in or not
        switch (name) {
            case "getCountries":
                return lists.getJSONArray("countries").toString();
            case "getMakes":
                return lists.getJSONArray("makes").toString();
            case "getFuels":
                return named(lists.getJSONObject("fuels"), "carburante", arg(p, "countryCode"));
            case "getVehicleTypes":
                return named(lists.getJSONObject("vehicleTypes"), "categoria", arg(p, "countryCode"));
            case "getTermsAndConditionsInfos": {
                String page = terms.containsKey(arg(p, "countryCode")) ? arg(p, "countryCode") : "default";
                return new JSONArray().put(new JSONObject().put("url", base + "terms/" + page + ".html")
                        .put("version", Integer.toHexString(terms.get(page).hashCode()))).toString();
            }
            case "login":
                return "" + login(number, deviceId);
            case "checkRegistration": {
                // A waiting agent is still registered as an agent
                int login = login(number, deviceId);
                return "" + (login == 4 ? 2 : login);
            }
            case "checkMobile": {
                int requests = codeRequests.containsKey(number) ? codeRequests.get(number) + 1 : 1;
                codeRequests.put(number, requests);
                if (requests > 3) return "0";
                String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
                smsOutbox.put(number, code);
                System.out.println("SMS to " + number + ": " + (arg(p, "countryCode").equals("it") ? "il tuo codice calteTo è " : "your calteTo code is ") + code);
                return "1";
            }
            case "checkSMSCodeWithSmsCode":
                if (!arg(p, "smsCode").equals(smsOutbox.get(number))) return "0";
                verified.put(number, deviceId);
                return "1";
            case "registerNewUserWithOwner": {
                if (!deviceId.equals(verified.get(number)) || accounts.containsKey(number)) return "0";
                boolean ceo = arg(p, "ownerType").equals("1");
                Account company = ceoOf(arg(p, "vat"));
                // A CEO needs a free VAT number, an agent one that a CEO already holds
                if ((company != null) == ceo) return "2";
                Account a = new Account();
                a.number = number;
                a.vat = arg(p, "vat");
                a.email = arg(p, "email");
                a.ceo = ceo;
                a.enabled = ceo;
                a.company = ceo ? arg(p, "company") : company.company;
                a.city = ceo ? arg(p, "city") : company.city;
                a.country = ceo ? arg(p, "countryCode") : company.country;
                accounts.put(number, a);
                return "1";
            }
        }
        int login = login(number, deviceId);
        if (login != 1 && login != 2) {
            return name.equals("getMyVatNumber") || name.equals("newAdWithInfos") ? "" : name.startsWith("get") ? "[]" : "0";
        }
        Account me = accounts.get(number);
        Ad ad = ads.get(arg(p, "adId"));
        JSONObject message = messages.get(arg(p, "messageId"));
        boolean own = ad != null && ad.json.getString("pi").equals(me.vat);
        boolean sold = ad != null && !ad.json.getString("buyerPI").equals("");
        switch (name) {
            case "getMyVatNumber":
                return me.vat;
            case "getBadgeCounters": {
                JSONObject counters = new JSONObject();
                for (int i = 0; i < BADGES.length; i++) {
                    counters.put(BADGES[i], "" + me.badges[i]);
                    me.badges[i] = 0;
                }
                return new JSONArray().put(counters).toString();
            }
            case "getAds": {
                // Own company's ads always, ads it bought, and other companies' enabled unsold ads
                JSONArray list = new JSONArray();
                for (Ad each : ads.values()) {
                    JSONObject json = each.json;
                    boolean unsold = json.getString("buyerPI").equals("");
                    if (json.getString("pi").equals(me.vat) || json.getString("buyerPI").equals(me.vat)
                            || (unsold && json.getString("enabled").equals("1"))) {
                        json.put("inScadenza", unsold && System.currentTimeMillis() - each.published >= expiryMillis ? "1" : "0");
                        list.put(json);
                    }
                }
                return list.toString();
            }
            case "newAdWithInfos": {
                String make = null;
                JSONArray makes = lists.getJSONArray("makes");
                for (int i = 0; i < makes.length(); i++) {
                    if (makes.getJSONObject(i).has(arg(p, "makerid"))) make = makes.getJSONObject(i).getString(arg(p, "makerid"));
                }
                if (make == null) return "";
                Ad created = new Ad();
                created.published = System.currentTimeMillis();
                // Enabled, and announced to the others, once its first picture is stored
                created.json = new JSONObject().put("idAdv", "" + (++lastAd)).put("enabled", "0").put("pubDate", now)
                        .put("buyDate", "").put("inScadenza", "0").put("pictures", new JSONArray()).put("brand", make);
                for (String field : AD_FIELDS) created.json.put(field, arg(p, field));
                party(created.json, SELLER, me);
                party(created.json, BUYER, null);
                ads.put("" + lastAd, created);
                return "" + lastAd;
            }
            case "uploadPictureForAdWithId": {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
                if (!own || sold || image == null) return "0";
                JSONArray list = ad.json.getJSONArray("pictures");
                String picture = "/pictures/" + ad.json.getString("idAdv") + "-" + (list.length() + 1);
                boolean jpeg = body.length > 1 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8;
                pictures.put(picture + ".jpg", jpeg ? body : encode(image, "jpg", image.getWidth()));
                pictures.put(picture + ".png", encode(image, "png", 200));
                list.put(new JSONObject().put("url", base + picture.substring(1) + ".jpg"));
                if (list.length() == 1) {
                    ad.json.put("enabled", "1").put("pubDate", now);
                    ad.published = System.currentTimeMillis();
                    for (Account a : accounts.values()) {
                        if (a != me) a.badges[a.vat.equals(me.vat) ? 1 : 0]++;
                    }
                }
                return "1";
            }
            case "deleteAdWithId":
                if (!own || sold) return "0";
                String prefix = "/pictures/" + ad.json.getString("idAdv") + "-";
                ads.remove(ad.json.getString("idAdv"));
                pictures.keySet().removeIf(k -> k.startsWith(prefix));
                return "1";
            case "buyNowAdWithId":
                if (ad == null || own || sold || !ad.json.getString("enabled").equals("1")) return "0";
                party(ad.json, BUYER, me);
                ad.json.put("buyDate", now);
                for (Account a : accounts.values()) {
                    if (a.vat.equals(ad.json.getString("pi"))) a.badges[2]++;
                }
                return "1";
            case "extendExpirationForAdWithId":
                if (!own || sold || !arg(p, "price").matches("[0-9]+")) return "0";
                ad.json.put("price", arg(p, "price")).put("pubDate", now);
                ad.published = System.currentTimeMillis();
                return "1";
            case "getMessages":
                return new JSONArray(messages.values()).toString();
            case "newMessageWithText": {
                String id = "" + (++lastMessage);
                messages.put(id, new JSONObject().put("id", id).put("text", arg(p, "text")).put("pubData", now)
                        .put("pi", me.vat).put("mobile", me.number).put("enabled", "1").put("calls", 0));
                for (Account a : accounts.values()) {
                    if (a != me) a.badges[3]++;
                }
                return "1";
            }
            case "deleteMessageWithId":
                if (message == null || !(message.getString("mobile").equals(me.number) || (me.ceo && message.getString("pi").equals(me.vat)))) return "0";
                messages.remove(message.getString("id"));
                return "1";
            case "callPhoneNumberInMessageWithId":
                if (message == null) return "0";
                message.put("calls", message.getInt("calls") + 1);
                return "1";
            case "getAgents": {
                // The CEO's agents, number -> "1" enabled / "0" waiting, beside "result"
                JSONObject agents = new JSONObject().put("result", "1");
                for (Account a : accounts.values()) {
                    if (me.ceo && !a.ceo && a.vat.equals(me.vat)) agents.put(a.number, a.enabled ? "1" : "0");
                }
                if (agents.length() == 1) agents.put("agents", "empty");
                return new JSONArray().put(agents).toString();
            }
            case "setAgentStatus": {
                Account agent = accounts.get(arg(p, "agent"));
                if (!me.ceo || agent == null || agent.ceo || !agent.vat.equals(me.vat)) return "0";
                agent.enabled = !arg(p, "status").equals("0");
                return "1";
            }
            case "getPushStatus":
                return new JSONArray().put(new JSONObject().put("pushLimitAdv", me.pushAdv).put("pushLimitMsg", me.pushMsg)).toString();
            case "setPushStatus":
                me.pushAdv = arg(p, "adv").equals("0") ? "0" : "1";
                me.pushMsg = arg(p, "msg").equals("0") ? "0" : "1";
                return "1";
        }
        return null;
    }

    /** 0 unknown or not verified on this device, 1 CEO, 2 enabled agent, 3 blacklisted, 4 waiting agent. */
    private static int login(String number, String deviceId) {
        Account a = accounts.get(number);
        if (blacklist.contains(number)) return 3;
        if (a == null || !deviceId.equals(verified.get(number))) return 0;
        return a.ceo ? 1 : a.enabled ? 2 : 4;
    }

    private static Account ceoOf(String vat) {
        for (Account a : accounts.values()) {
            if (a.ceo && a.vat.equals(vat)) return a;
        }
        return null;
    }

    /** Puts a company party's details (an ad's seller or buyer) under keys, or "" for none. */
    private static void party(JSONObject json, String[] keys, Account a) throws JSONException {
        String[] values = a == null ? new String[keys.length]
                : new String[]{a.number, a.vat, a.company, a.city, a.city, a.country.toLowerCase(), a.email};
        for (int i = 0; i < keys.length; i++) json.put(keys[i], values[i] == null ? "" : values[i]);
    }

    /** [{key: name}] for the Italian names with "it", the English ones otherwise. */
    private static String named(JSONObject byLanguage, String key, String countryCode) throws JSONException {
        JSONArray names = byLanguage.getJSONArray(countryCode.equals("it") ? "it" : "en");
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length(); i++) list.put(new JSONObject().put(key, names.getString(i)));
        return list.toString();
    }

    /** The image scaled down to at most width pixels across, in format ("jpg" or "png"). */
    private static byte[] encode(BufferedImage image, String format, int width) throws IOException {
        int w = Math.min(width, image.getWidth());
        int h = Math.max(1, image.getHeight() * w / image.getWidth());
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(scaled, format, bytes);
        return bytes.toByteArray();
    }

    private static String arg(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static void form(String text, Map<String, String> p) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
