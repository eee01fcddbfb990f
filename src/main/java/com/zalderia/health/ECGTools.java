/*
 * Packs one ECG recording and the patient's details into a JSON record, posts it on a new thread
 * to the URL in the ecg.ai.url property, and passes the trimmed reply body to the static listener.
 * Set the listener before any reply can arrive, because the worker thread calls it when the reply
 * comes in.
 */
package com.zalderia.health;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a recording to the AI analysis service, whose URL is the system property ecg.ai.url, and
 * hands the report's URL that it answers to the listener.
 */
public class ECGTools {
    /**
     * Read by the worker only when its reply arrives, so a listener set later also serves requests
     * already in flight.
     */
    private static IAIDataResponse iaiDataResponse;

    public static void setIaiDataResponse(IAIDataResponse response) {
        iaiDataResponse = response;
    }

    public static void writeForAI(List<Integer> data, String device, int age, int sex, String name, int heart, int maxBP, int minBP) {
        new Thread(() -> {
            try {
                JSONObject record = new JSONObject().put("device", device).put("age", age).put("sex", sex)
                        .put("name", name).put("heart", heart).put("maxBP", maxBP).put("minBP", minBP)
                        .put("data", new JSONArray(data));
                // Read on every call, so a test can point it at a local server beforehand; unset,
                // it falls back to localhost port 8090.
                URL service = new URL(System.getProperty("ecg.ai.url", "http://localhost:8090/ecg"));
                HttpURLConnection connection = (HttpURLConnection) service.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(record.toString().getBytes(StandardCharsets.UTF_8));
                }
                String url;
                try (InputStream in = connection.getInputStream()) {
                    url = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
                iaiDataResponse.onAIUrlResponse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
