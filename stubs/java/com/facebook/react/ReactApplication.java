// Stand-in de React Native (l'hôte) : application qui porte un ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {

  ReactNativeHost getReactNativeHost();
}
