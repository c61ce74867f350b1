/*
 * Stand-in for the com.gzsll.jsbridge WebView bridge (outside code, not served): a small working
 * bridge written from its callers. The page loads https://__bridge_loaded__ to ask for the script;
 * the script queues calls and loads https://__wvjb_queue_message__/ when it has some; the native
 * side fetches the queue, calls the registered handler and sends each answer back.
 */
package com.gzsll.jsbridge;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVJBWebView extends WebView {
  private static final String BRIDGE_JS = "(function(){"
      + "if(window.WebViewJavascriptBridge)return;"
      + "var queue=[],callbacks={},uid=0;"
      + "function signal(){var f=document.createElement('iframe');f.style.display='none';"
      + "f.src='https://__wvjb_queue_message__/';document.documentElement.appendChild(f);"
      + "setTimeout(function(){f.parentNode.removeChild(f);},0);}"
      + "window.WebViewJavascriptBridge={"
      + "callHandler:function(name,data,cb){var m={handlerName:name,data:data};"
      + "if(cb){m.callbackId='cb_'+(++uid);callbacks[m.callbackId]=cb;}queue.push(m);signal();},"
      + "_fetchQueue:function(){var s=JSON.stringify(queue);queue=[];return s;},"
      + "_handleMessageFromNative:function(m){var cb=callbacks[m.responseId];"
      + "if(cb){delete callbacks[m.responseId];cb(m.responseData);}}};"
      + "var cbs=window.WVJBCallbacks;delete window.WVJBCallbacks;"
      + "if(cbs)for(var i=0;i<cbs.length;i++)cbs[i](window.WebViewJavascriptBridge);"
      + "})();";

  public interface WVJBHandler {
    void request(Object data, WVJBResponseCallback callback);
  }

  public interface WVJBResponseCallback {
    void callback(Object data);
  }

  private final Map<String, WVJBHandler> handlers = new HashMap<String, WVJBHandler>();

  public WVJBWebView(Context context) {
    super(context);
  }

  public void registerHandler(String name, WVJBHandler handler) {
    handlers.put(name, handler);
  }

  public void injectJavascriptFile() {
    evaluateJavascript(BRIDGE_JS, null);
  }

  public void flushMessageQueue() {
    evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", new ValueCallback<String>() {
      @Override public void onReceiveValue(String value) {
        try {
          // The script returns a string, which the WebView hands over JSON-encoded.
          String queue = value.startsWith("\"") ? new JSONArray("[" + value + "]").getString(0) : value;
          JSONArray messages = new JSONArray(queue);
          for (int i = 0; i < messages.length(); i++) {
            dispatch(messages.getJSONObject(i));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void dispatch(JSONObject message) {
    WVJBHandler handler = handlers.get(message.optString("handlerName"));
    if (handler == null) {
      return;
    }
    JSONObject data = message.optJSONObject("data");
    final String callbackId = message.optString("callbackId", null);
    handler.request(data == null ? new JSONObject() : data, new WVJBResponseCallback() {
      @Override public void callback(Object responseData) {
        if (callbackId == null) {
          return;
        }
        try {
          JSONObject response = new JSONObject();
          response.put("responseId", callbackId);
          response.put("responseData", responseData);
          evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + response + ");", null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
}
