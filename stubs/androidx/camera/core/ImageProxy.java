// Stand-in for CameraX (not served by any registry here): one image from the camera, as planes.
package androidx.camera.core;

import android.graphics.Rect;
import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
  interface PlaneProxy {
    ByteBuffer getBuffer();

    int getRowStride();

    int getPixelStride();
  }

  PlaneProxy[] getPlanes();

  int getWidth();

  int getHeight();

  Rect getCropRect();

  ImageInfo getImageInfo();

  @Override
  void close();
}
