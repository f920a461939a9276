// Stand-in for CameraX's Camera2CameraInfo (not served by any registry here): the Camera2 id of a
// stand-in camera.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.StandInCamera;

public final class Camera2CameraInfo {
  private final String cameraId;

  private Camera2CameraInfo(String cameraId) {
    this.cameraId = cameraId;
  }

  public static Camera2CameraInfo from(CameraInfo info) {
    return new Camera2CameraInfo(((StandInCamera) info).getCameraId());
  }

  public String getCameraId() {
    return cameraId;
  }
}
