/*
 * Hosts the Capacitor web app, registering EvvoliaSecurityPlugin before the bridge starts in
 * super.onCreate.
 */
package com.evvolia.team;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(EvvoliaSecurityPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
