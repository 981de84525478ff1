// Stand-in de React Native (l'hôte) : tableau passé au JS.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {

  void pushInt(int value);

  void pushMap(WritableMap map);

  ArrayList<Object> toArrayList();
}
