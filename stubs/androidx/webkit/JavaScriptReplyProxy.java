// Stand-in for androidx.webkit (not served by any registry here): the page side of a message
// listener, to answer it.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}
