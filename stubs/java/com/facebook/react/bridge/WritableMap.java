// Stand-in de React Native (l'hôte) : objet passé au JS.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {

  void putString(String key, String value);

  void putInt(String key, int value);

  void putBoolean(String key, boolean value);

  void putArray(String key, WritableArray value);

  HashMap<String, Object> toHashMap();
}
