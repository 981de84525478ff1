// Stand-in de React Native (l'hôte) : tient l'instance React de l'application et ses packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  /** Crée l'instance au premier appel. */
  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager = new ReactInstanceManager(application, getPackages());
    }
    return reactInstanceManager;
  }

  /** Détruit l'instance et ses modules. */
  public synchronized void clear() {
    if (reactInstanceManager != null) {
      reactInstanceManager.destroy();
      reactInstanceManager = null;
    }
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
