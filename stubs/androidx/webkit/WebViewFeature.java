// Stand-in for androidx.webkit (not served by any registry here). The WebView here supports
// neither feature, so Capacitor takes its JavascriptInterface path.
package androidx.webkit;

public final class WebViewFeature {
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
  public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

  private WebViewFeature() {
  }

  public static boolean isFeatureSupported(String feature) {
    return false;
  }
}
