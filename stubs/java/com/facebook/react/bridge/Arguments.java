// Stand-in de React Native (l'hôte) : objets et tableaux pour le JS, sur une map et une liste Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public class Arguments {

  /**
   * In this stub it returns a plain Java HashMap, whereas React Native's createMap returns a
   * natively backed map.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  private static final class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
      put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
      put(key, value.toArrayList());
    }

    @Override
    public HashMap<String, Object> toHashMap() {
      return new HashMap<>(this);
    }
  }

  private static final class JavaOnlyArray extends ArrayList<Object> implements WritableArray {

    @Override
    public void pushInt(int value) {
      add(value);
    }

    @Override
    public void pushMap(WritableMap map) {
      add(map.toHashMap());
    }

    @Override
    public ArrayList<Object> toArrayList() {
      return new ArrayList<>(this);
    }
  }
}
