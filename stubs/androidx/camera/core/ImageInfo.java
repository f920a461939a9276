// Stand-in for CameraX (not served by any registry here): metadata of one image.
package androidx.camera.core;

public interface ImageInfo {
  int getRotationDegrees();

  long getTimestamp();
}
