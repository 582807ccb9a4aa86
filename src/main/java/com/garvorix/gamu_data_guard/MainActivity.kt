/*
 * Hosts the Flutter app using the stock FlutterActivity behaviour with nothing overridden.
 */
package com.garvorix.gamu_data_guard

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
