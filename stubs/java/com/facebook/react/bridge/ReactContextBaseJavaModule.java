// Stand-in de React Native (l'hôte) : base des modules natifs qui ont besoin du contexte.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  @Override
  public void initialize() {}

  @Override
  public void onCatalystInstanceDestroy() {}
}
