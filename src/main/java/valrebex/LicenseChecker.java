package valrebex;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Asks the licence server for an updated licence file. The server address is the setting
 * SERVER_KEY in the SharedPreferences PREFS. getResult: the server's code ("0".."3", "100".."103"
 * = licence updated), "-18" when the server refuses, "-15" when no server is reachable.
 */
public class LicenseChecker {
    public static final String PREFS = "nalib";
    public static final String SERVER_KEY = "licence_server";
    public static final String[] UPDATED = {"0", "1", "2", "3", "100", "101", "102", "103"};
    public final Activity activity;
    public String result = "-15";

    public LicenseChecker(Activity activity) {
        this.activity = activity;
    }

    public void verify() {
        String server = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString(SERVER_KEY, "");
        try {
            String licence;
            try {
                licence = LicenseDateFile.read(LicenseManager.licenseFile);
            } catch (IOException e) {
                licence = "";
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            String body = "package=" + URLEncoder.encode(activity.getPackageName(), "UTF-8")
                    + "&licence=" + URLEncoder.encode(licence, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = "-18";
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            // first line: result code; the rest: the new licence file
            String[] parts = reply.toString("UTF-8").split("\n", 2);
            result = parts[0].trim();
            if (Arrays.asList(UPDATED).contains(result) && parts.length > 1) {
                try (OutputStream out = new FileOutputStream(LicenseManager.licenseFile)) {
                    out.write(parts[1].getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            result = "-15";
        }
    }

    public String getResult() {
        return result;
    }
}
