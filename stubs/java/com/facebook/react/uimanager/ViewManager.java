// Stand-in de React Native (l'hôte) : gestionnaire de vues natives (aucun dans cette app).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
