// Stand-in for CameraX (not served by any registry here): controls of a bound camera.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
  ListenableFuture<Void> setZoomRatio(float ratio);
}
