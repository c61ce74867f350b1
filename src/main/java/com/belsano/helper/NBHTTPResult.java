package com.belsano.helper;

import org.json.JSONObject;

/** The answer of one request to NB's server, given on the main thread. */
public interface NBHTTPResult {
  void onSuccess(JSONObject result);

  void onFailed(JSONObject result);
}
