// Stand-in de React Native (l'hôte) : module natif exposé au JS sous son nom.
package com.facebook.react.bridge;

public interface NativeModule {

  String getName();

  void initialize();

  void onCatalystInstanceDestroy();
}
