// Stand-in for androidx.webkit (not served by any registry here): what adding a document-start
// script returns; the WebView here never returns one.
package androidx.webkit;

public interface ScriptHandler {
}
