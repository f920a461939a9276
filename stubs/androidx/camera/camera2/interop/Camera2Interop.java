// Stand-in for CameraX's Camera2 interop (not served by any registry here). The stand-in camera
// has no Camera2 capture session, so the callback it is given never receives a result.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CameraCaptureSession;

public final class Camera2Interop {
  private Camera2Interop() {
  }

  public static final class Extender<T> {
    public Extender(T builder) {
    }

    public Extender<T> setSessionCaptureCallback(CameraCaptureSession.CaptureCallback callback) {
      return this;
    }
  }
}
