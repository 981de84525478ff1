// Stand-in de React Native (l'hôte) : interface d'un module JS appelé depuis le natif.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
