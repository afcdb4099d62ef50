/*
 * Exposes a zoom factor to WebView JavaScript through getZoom and setZoom; the value starts at 1.0
 * and is stored here and, while debugEnabled is true, logged.
 */
package com.mk.utils;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class JScript
{
  private boolean debugEnabled;

  private double curZoom;

  public JScript()
  {
    debugEnabled = true;

    curZoom = 1.0;
  }

  void Log(String Message)
  {
    if (debugEnabled)
      Log.d("JS", Message);
  }

  @JavascriptInterface
  public double getZoom()
  {
    double zoom = curZoom;

    Log("getZoom: returns " + zoom);

    return zoom;
  }

  @JavascriptInterface
  public void setZoom(double zoom)
  {
    Log("setZoom: " + zoom);

    curZoom = zoom;
  }
}
