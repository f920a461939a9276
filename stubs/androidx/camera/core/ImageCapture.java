// Stand-in for CameraX (not served by any registry here): the still-capture use case; a picture
// taken on the bound camera arrives as one JPEG plane.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
  public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

  public abstract static class OnImageCapturedCallback {
    public void onCaptureSuccess(ImageProxy image) {
      image.close();
    }

    public void onError(ImageCaptureException exception) {
    }
  }

  private int targetRotation;
  /** The stand-in camera this use case is bound to, or null. */
  volatile StandInCamera camera;

  private ImageCapture() {
  }

  public int getTargetRotation() {
    return targetRotation;
  }

  public void setTargetRotation(int rotation) {
    targetRotation = rotation;
  }

  public void takePicture(Executor executor, OnImageCapturedCallback callback) {
    StandInCamera bound = camera;
    executor.execute(() -> {
      if (bound == null) {
        callback.onError(new ImageCaptureException("Not bound to a camera", null));
        return;
      }
      ImageProxy image;
      try {
        image = bound.takeJpeg();
      } catch (RuntimeException e) {
        callback.onError(new ImageCaptureException("Capture failed", e));
        return;
      }
      callback.onCaptureSuccess(image);
    });
  }

  public static final class Builder {
    public Builder setCaptureMode(int mode) {
      return this;
    }

    public ImageCapture build() {
      return new ImageCapture();
    }
  }
}
