package app.lanvilio.pilot;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor shell activity that hosts the web app and registers the native bridge plugins.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Custom plugins are registered before super.onCreate().
    registerPlugin(SessionVaultPlugin.class);

    registerPlugin(RoomCapturePlugin.class);
    // The bridge is built inside super.onCreate, so plugins must be registered before this call to
    // reach the web layer.
    super.onCreate(savedInstanceState);
  }
}
