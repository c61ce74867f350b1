/*
 * Stand-in for NB's server (a game's server, not rebuilt): a small HTTP server on 127.0.0.1 that
 * answers each of NB's calls from the request, in the JSON form NBHTTP reads ({code, msg, data}).
 * Its pfid for the game is its own setting. Having no phone to text, it prints the codes it sends.
 */
package com.belsano.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class NBServer {
  private final String pfid;
  private final Random random = new Random();
  private final Map<String, String> uids = new HashMap<>(); // openid -> uid
  private final Map<String, String> tokens = new HashMap<>(); // uid -> token
  private final Map<String, Integer> orders = new HashMap<>(); // sdk order id -> amount in fen
  private final Set<String> delivered = new HashSet<>();
  private final Map<String, String> codes = new HashMap<>(); // mobile -> code sent
  private final Map<String, String> phones = new HashMap<>(); // uid -> bound mobile
  private final Map<String, List<Map<String, String>>> calls = new HashMap<>();
  private HttpServer http;
  private int port;

  public NBServer(String pfid) {
    this.pfid = pfid;
  }

  /** Listens on 127.0.0.1; a restart after stop() takes the same port and keeps all state. */
  public synchronized NBServer start() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.start();
    port = http.getAddress().getPort();
    return this;
  }

  public synchronized void stop() {
    http.stop(0);
  }

  public String url() {
    return "http://127.0.0.1:" + port;
  }

  /** The requests made so far to one path, each as its form fields. */
  public synchronized List<Map<String, String>> calls(String path) {
    return new ArrayList<>(calls.getOrDefault(path, new ArrayList<>()));
  }

  private void handle(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    in.transferTo(body);
    Map<String, String> params = new HashMap<>();
    for (String pair : body.toString("UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    byte[] answer;
    try {
      answer = answer(exchange.getRequestURI().getPath(), params).toString().getBytes("UTF-8");
    } catch (Exception e) {
      answer = ("{\"code\":500,\"msg\":" + JSONObject.quote(e.toString()) + "}").getBytes("UTF-8");
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  private synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
    calls.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
    JSONObject data = new JSONObject();
    String uid = p.getOrDefault("uid", "");
    switch (path) {
      case "/nb/init":
        data.put("pfid", pfid);
        data.put("kefu_appkey", "kefu" + p.get("game_id"));
        break;
      case "/nb/login":
        String openid = p.getOrDefault("openid", "");
        if (openid.isEmpty()) {
          return failed(1, "缺少openid");
        }
        uid = uids.computeIfAbsent(openid, k -> String.valueOf(10001 + uids.size()));
        tokens.put(uid, UUID.randomUUID().toString().replace("-", ""));
        data.put("uid", uid);
        data.put("token", tokens.get(uid));
        break;
      case "/nb/pay":
        if (!tokens.containsKey(uid) || !tokens.get(uid).equals(p.get("token"))) {
          return failed(2, "登录已失效");
        }
        int amount = p.getOrDefault("order_amount", "").matches("\\d+") ? Integer.parseInt(p.get("order_amount")) : 0;
        if (amount <= 0) {
          return failed(3, "订单金额错误");
        }
        String orderId = "NB" + System.currentTimeMillis() + (orders.size() + 1);
        orders.put(orderId, amount);
        data.put("sdk_order_id", orderId);
        data.put("order_amount", amount);
        break;
      case "/pf/qq/goods":
        String sdkOrderId = p.get("sdk_order_id");
        if (!orders.containsKey(sdkOrderId) || !delivered.add(sdkOrderId)) {
          return failed(4, "订单不存在或已发货");
        }
        break;
      case "/nb/role":
        break;
      case "/nb/auth_code":
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(p.get("mobile"), code);
        System.out.println("NB server: auth code " + code + " sent to " + p.get("mobile"));
        break;
      case "/nb/bind_mobile":
        String sent = codes.get(p.get("mobile"));
        if (sent == null || !sent.equals(p.get("code"))) {
          return failed(5, "验证码错误");
        }
        codes.remove(p.get("mobile"));
        phones.put(uid, p.get("mobile"));
        break;
      case "/nb/bind_check":
        data.put("bound", phones.containsKey(uid));
        break;
      default:
        return failed(404, "no such call: " + path);
    }
    return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
  }

  private static JSONObject failed(int code, String msg) throws Exception {
    return new JSONObject().put("code", code).put("msg", msg);
  }
}
