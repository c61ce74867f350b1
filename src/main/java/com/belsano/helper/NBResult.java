package com.belsano.helper;

import java.util.Collections;
import java.util.Map;

/** The game's listener for every SDK result code. */
public interface NBResult {
  Map<String, String> DEFAULT_RESULT = Collections.emptyMap();

  void onResult(int nbResultCode, Map<String, String> result);
}
