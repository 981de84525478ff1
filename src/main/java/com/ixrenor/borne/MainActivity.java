/*
 * Hosts the React Native root component and sends each hardware key event to the barcode scanner
 * module first. Only events the module does not consume reach the default dispatch.
 */
package com.ixrenor.borne;

import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.ixrenor.borne.scanner.BarcodeScannerModule;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Pas de restauration d'état : l'état sauvegardé est ignoré.
    super.onCreate(null);
  }

  @Override
  protected String getMainComponentName() {
    return "we_eats_borne";
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // A true result consumes the event, so neither views nor the default key handling see it.
    if (BarcodeScannerModule.handleKeyEvent(event)) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
