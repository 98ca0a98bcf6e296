package com.calteto.calteto.calteto;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client of the calteTo backend. Each call is a POST to SERVER_URL followed by the call's name,
 * with the caller's identity (device id, phone number, GCM token) and the call's arguments
 * form-encoded; the reply is a JSON array, a number or plain text. A network failure gives null
 * for JSONArray and String results and -1 for int results. Every call except getDevToken and
 * getDeviceIdAndPhoneNumber goes to the network, so it must run off the UI thread.
 */
public class WebService {

    /**
     * The backend on this machine; the system property calteto.port moves it to another port.
     */
    public static final String SERVER_URL = "http://localhost:" + System.getProperty("calteto.port", "8765") + "/";

    private Context context;

    /**
     * The context gives the identity sent with each call. Without it the identity is sent empty.
     */
    public void Context(Context context) {
        this.context = context;
    }

    private String getPreference(String key) {
        if (context == null)
            return "";
        return context.getSharedPreferences("com.calteTo.calteTo.zaUserInfo", Context.MODE_PRIVATE).getString(key, "");
    }

    private String getDeviceId() {
        if (context == null)
            return "";
        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return deviceId == null ? "" : deviceId;
    }

    /**
     * The GCM token stored by Launcher, "" if none.
     */
    public String getDevToken() {
        return getPreference("DevToken");
    }

    public HashMap<String, String> getDeviceIdAndPhoneNumber() {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("deviceId", getDeviceId());
        info.put("phoneNumber", getPreference("PhoneNumber"));
        return info;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Sends the identity and the name/value pairs in params. With a picture, the pairs go in the
     * query string and the picture is the body. Returns the reply's text, or null on failure.
     */
    private String call(String name, byte[] picture, String... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder("deviceId=" + URLEncoder.encode(getDeviceId(), "UTF-8")
                    + "&phoneNumber=" + URLEncoder.encode(getPreference("PhoneNumber"), "UTF-8")
                    + "&devToken=" + URLEncoder.encode(getDevToken(), "UTF-8"));
            for (int i = 0; i < params.length; i += 2)
                form.append("&").append(params[i]).append("=").append(URLEncoder.encode(params[i + 1], "UTF-8"));
            connection = (HttpURLConnection) new URL(SERVER_URL + name + (picture == null ? "" : "?" + form)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", picture == null ? "application/x-www-form-urlencoded" : "application/octet-stream");
            OutputStream out = connection.getOutputStream();
            out.write(picture == null ? form.toString().getBytes("UTF-8") : picture);
            out.close();
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private JSONArray callForArray(String name, String... params) {
        String reply = call(name, null, params);
        try {
            return reply == null ? null : new JSONArray(reply);
        } catch (JSONException e) {
            return null;
        }
    }

    private int callForInt(String name, String... params) {
        String reply = call(name, null, params);
        return reply == null ? -1 : Integer.parseInt(reply.trim());
    }

    public JSONArray getCountries() {
        return callForArray("getCountries");
    }

    public JSONArray getTermsAndConditionsInfos(String countryCode) {
        return callForArray("getTermsAndConditionsInfos", "countryCode", countryCode);
    }

    public int login() {
        return callForInt("login");
    }

    public int checkMobile(String countryCode) {
        return callForInt("checkMobile", "countryCode", countryCode);
    }

    public int checkSMSCodeWithSmsCode(String smsCode) {
        return callForInt("checkSMSCodeWithSmsCode", "smsCode", smsCode);
    }

    public int checkRegistration() {
        return callForInt("checkRegistration");
    }

    public int registerNewUserWithOwner(String ownerType, String vat, String company, String address, String city, String zip, String countryCode, String email) {
        return callForInt("registerNewUserWithOwner", "ownerType", ownerType, "vat", vat, "company", company,
                "address", address, "city", city, "zip", zip, "countryCode", countryCode, "email", email);
    }

    public String getMyVatNumber() {
        return call("getMyVatNumber", null);
    }

    public JSONArray getBadgeCounters() {
        return callForArray("getBadgeCounters");
    }

    public JSONArray getAds() {
        return callForArray("getAds");
    }

    public int deleteAdWithId(String adId) {
        return callForInt("deleteAdWithId", "adId", adId);
    }

    public int buyNowAdWithId(String adId) {
        return callForInt("buyNowAdWithId", "adId", adId);
    }

    public int extendExpirationForAdWithId(String adId, String price) {
        return callForInt("extendExpirationForAdWithId", "adId", adId, "price", price);
    }

    /**
     * Sends every field of infos under the name the ad carries it by. Returns the new ad's
     * idAdv, or null when the call fails or is refused.
     */
    public String newAdWithInfos(NewAdInfos infos) {
        String reply = call("newAdWithInfos", null, "makerid", infos.makerid, "title", infos.model,
                "year", infos.yyyy, "month", infos.mm, "km", infos.km, "price", infos.price, "vat", infos.vatfree,
                "carburante", infos.fueltype, "categoria", infos.vehicletype, "damages", infos.damages,
                "note", infos.note, "licensePlate", infos.plate, "librettoService", infos.servicebook,
                "kmUltimoSerivce", infos.lastservicekm, "annoLastService", infos.lastserviceyyyy,
                "meseLastService", infos.lastservicemm, "chassis", infos.chassis, "language", infos.language);
        return reply == null || reply.equals("") ? null : reply;
    }

    /**
     * Sends the file at filePath as the ad's next picture. 1 stored, 0 refused, -1 on failure.
     */
    public int uploadPictureForAdWithId(String adId, String filePath) {
        byte[] picture;
        try {
            picture = readAll(new FileInputStream(filePath));
        } catch (IOException e) {
            return -1;
        }
        String reply = call("uploadPictureForAdWithId", picture, "adId", adId);
        return reply == null ? -1 : Integer.parseInt(reply.trim());
    }

    public JSONArray getMakes() {
        return callForArray("getMakes");
    }

    public JSONArray getFuels(String countryCode) {
        return callForArray("getFuels", "countryCode", countryCode);
    }

    public JSONArray getVehicleTypes(String countryCode) {
        return callForArray("getVehicleTypes", "countryCode", countryCode);
    }

    public JSONArray getMessages() {
        return callForArray("getMessages");
    }

    public int newMessageWithText(String text) {
        return callForInt("newMessageWithText", "text", text);
    }

    public int deleteMessageWithId(String messageId) {
        return callForInt("deleteMessageWithId", "messageId", messageId);
    }

    public int callPhoneNumberInMessageWithId(String messageId) {
        return callForInt("callPhoneNumberInMessageWithId", "messageId", messageId);
    }

    public JSONArray getAgents() {
        return callForArray("getAgents");
    }

    public int setAgentStatus(String agent, String status) {
        return callForInt("setAgentStatus", "agent", agent, "status", status);
    }

    public JSONArray getPushStatus() {
        return callForArray("getPushStatus");
    }

    public int setPushStatus(String adv, String msg) {
        return callForInt("setPushStatus", "adv", adv, "msg", msg);
    }
}
