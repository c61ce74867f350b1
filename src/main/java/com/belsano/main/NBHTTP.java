/*
 * Runs each NB request on a new thread, turns the reply or any exception into one JSONObject, and
 * hands that to the NBHTTPResult through the main looper. getCommonReqParams adds the fields every
 * request carries before post is called; request builds the form body, can switch to another
 * origin, and reads the whole reply as UTF-8.
 */
package com.belsano.main;

import android.os.Handler;
import android.os.Looper;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Form POSTs to NB's server on a background thread. An answer with code 0 is a success; any other
 * code, or a request that fails, is a failure. Both are given on the main thread.
 */
public class NBHTTP {
  private static final String TAG = "NBHTTP";
  private static NBHTTP sInstance;
  /**
   * Bound to the main looper, so callbacks reach the main thread whichever thread called post.
   */
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());

  public static synchronized NBHTTP getInstance() {
    if (sInstance == null) {
      sInstance = new NBHTTP();
    }
    return sInstance;
  }

  /** Adds the game id, the pfid and the time in seconds that every request carries. */
  public static HashMap<String, String> getCommonReqParams(HashMap<String, String> params) {
    // Changes and returns the caller's own map; pfid is null before init has succeeded, and
    // request sends that as empty.
    params.put("game_id", String.valueOf(ConstNB.GAME_ID));
    params.put("pfid", NB.getInstance().getPFid());
    // Whole seconds since the epoch, e.g. 12345 ms gives "12".
    params.put("time", String.valueOf(System.currentTimeMillis() / 1000));
    return params;
  }

  public void post(final String url, final Map<String, String> params, final NBHTTPResult result) {
    // A new thread per call with no queue, so answers to two posts may arrive in either order.
    new Thread(new Runnable() {
      @Override public void run() {
        JSONObject answer;
        try {
          // A reply that is not JSON, an HTTP error status (getInputStream throws for it) or a
          // timeout all end up in the catch below.
          answer = new JSONObject(request(url, params));
        } catch (Exception e) {
          answer = new JSONObject();
          try {
            // Code -1 with the exception text as msg, so callers get an ordinary failure that
            // still carries a message.
            answer.put("code", -1);
            answer.put("msg", e.toString());
          } catch (Exception ignored) {
          }
        }
        NBUtils.log(TAG, url + " -> " + answer);
        final JSONObject json = answer;
        mMainHandler.post(new Runnable() {
          @Override public void run() {
            // A missing code counts as -1, so only an explicit 0 is a success.
            if (json.optInt("code", -1) == 0) {
              result.onSuccess(json);
            } else {
              result.onFailed(json);
            }
          }
        });
      }
    }).start();
  }

  private static String request(String url, Map<String, String> params) throws Exception {
    // When the nb.server system property is set, only URLs that start with ConstNB.SERVER get a
    // new origin with the same path: SERVER + "/nb/pay" becomes the property's value + "/nb/pay".
    String server = System.getProperty("nb.server");
    if (server != null && url.startsWith(ConstNB.SERVER)) {
      url = server + url.substring(ConstNB.SERVER.length());
    }
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      // Null values are sent as empty; keys and values are form-encoded as UTF-8 and joined with
      // &, e.g. a=1&b=.
      String value = entry.getValue() == null ? "" : entry.getValue();
      body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
          .append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Ten-second limits on connecting and reading; going past either throws into post's catch.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Copies the reply in chunks of up to 4096 bytes until the stream ends.
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
      in.close();
      return bytes.toString("UTF-8");
    } finally {
      // Runs even when writing or reading throws.
      connection.disconnect();
    }
  }
}
