// Stand-in for CameraX (not served by any registry here): the preview use case; the surface
// provider is handed what the camera sees.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
  /** Receives the picture the bound camera sees. */
  public interface SurfaceProvider {
    void onSurfaceRequested(Bitmap frame);
  }

  private SurfaceProvider surfaceProvider;

  private Preview() {
  }

  public void setSurfaceProvider(SurfaceProvider provider) {
    surfaceProvider = provider;
  }

  public SurfaceProvider getSurfaceProvider() {
    return surfaceProvider;
  }

  public static final class Builder {
    public Preview build() {
      return new Preview();
    }
  }
}
