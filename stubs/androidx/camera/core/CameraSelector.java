// Stand-in for CameraX (not served by any registry here): picks the camera to bind from the
// available ones by lens facing and the filters added.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class CameraSelector {
  public static final int LENS_FACING_BACK = 1;
  public static final CameraSelector DEFAULT_BACK_CAMERA =
      new Builder().requireLensFacing(LENS_FACING_BACK).build();

  /** Narrows the available cameras down to the acceptable ones. */
  public interface CameraFilter {
    List<CameraInfo> filter(List<CameraInfo> cameraInfos);
  }

  private final List<CameraFilter> filters;

  private CameraSelector(List<CameraFilter> filters) {
    this.filters = filters;
  }

  /** The cameras that pass every filter, in the order given. */
  public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
    List<CameraInfo> result = cameraInfos;
    for (CameraFilter f : filters) result = f.filter(result);
    return result;
  }

  public static final class Builder {
    private final List<CameraFilter> filters = new ArrayList<>();

    public Builder requireLensFacing(int lensFacing) {
      // The stand-in camera device has one lens, facing back.
      if (lensFacing != LENS_FACING_BACK) filters.add(infos -> new ArrayList<>());
      return this;
    }

    public Builder addCameraFilter(CameraFilter filter) {
      filters.add(filter);
      return this;
    }

    public CameraSelector build() {
      return new CameraSelector(new ArrayList<>(filters));
    }
  }
}
