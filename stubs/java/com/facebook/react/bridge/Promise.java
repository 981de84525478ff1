// Stand-in de React Native (l'hôte) : promesse JS réglée par un module natif.
package com.facebook.react.bridge;

public interface Promise {

  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
