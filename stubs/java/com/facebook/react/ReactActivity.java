// Stand-in de React Native (l'hôte) : activité qui démarre l'instance React de l'application.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  /** Nom du composant JS affiché ; sans nom, l'instance n'est pas démarrée. */
  protected String getMainComponentName() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getMainComponentName() != null) {
      ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
        .createReactContextInBackground();
    }
  }
}
