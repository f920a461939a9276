// Stand-in for androidx.webkit (not served by any registry here): the calls of features that the
// WebView here does not support, which throw as on such a WebView.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;
import java.util.Set;

public final class WebViewCompat {
  private WebViewCompat() {
  }

  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
      WebMessageListener listener) {
    throw new UnsupportedOperationException(WebViewFeature.WEB_MESSAGE_LISTENER + " is not supported");
  }

  public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
    throw new UnsupportedOperationException(WebViewFeature.DOCUMENT_START_SCRIPT + " is not supported");
  }
}
