// Stand-in for androidx.webkit (not served by any registry here): a script added at document start.
package androidx.webkit;

public interface ScriptHandler {
  void remove();
}
