package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant, as a Flutter app has it: FlutterActivity calls it on start to
 * attach each plugin to the engine.
 */
public final class GeneratedPluginRegistrant {
  private GeneratedPluginRegistrant() {}

  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.garvorix.shield.GamuShieldPlugin());
    flutterEngine.getPlugins().add(new com.garvorix.usage.GamuUsagePlugin());
  }
}
