package com.bravalor.capture;

public final class R {
  private R() {
  }

  public static final class array {
    public static int capture_extra_reasons = 0x7f030001;

    private array() {
    }
  }

  public static final class id {
    public static int captionText = 0x7f090073;

    public static int extraButton = 0x7f0900c8;

    public static int finishButton = 0x7f0900d5;

    public static int gridRecycler = 0x7f0900e8;

    public static int hintText = 0x7f0900f0;

    public static int instructionText = 0x7f090102;

    public static int metricsText = 0x7f09012f;

    public static int planView = 0x7f09018a;

    public static int previewView = 0x7f09018f;

    public static int progressText = 0x7f090191;

    public static int retakeButton = 0x7f090198;

    public static int reviewButton = 0x7f09019b;

    public static int rowTitle = 0x7f0901a2;

    public static int rowValue = 0x7f0901a3;

    public static int rowsRecycler = 0x7f0901a5;

    public static int shutterButton = 0x7f0901c3;

    public static int skipButton = 0x7f0901c5;

    public static int startButton = 0x7f0901dc;

    public static int statusText = 0x7f0901e3;

    public static int summaryText = 0x7f0901e8;

    public static int thumbnail = 0x7f09020b;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_capabilities = 0x7f0c001d;

    public static int activity_capture = 0x7f0c001e;

    public static int activity_review = 0x7f0c0022;

    public static int item_capability_row = 0x7f0c0038;

    public static int item_review_frame = 0x7f0c0039;

    private layout() {
    }
  }

  public static final class string {
    public static int camera_permission_continue = 0x7f11002f;

    public static int camera_permission_later = 0x7f110030;

    public static int camera_permission_reason = 0x7f110031;

    public static int camera_permission_title = 0x7f110032;

    public static int cap_row_android = 0x7f110033;

    public static int cap_row_arcore = 0x7f110034;

    public static int cap_row_camera_prefix = 0x7f110035;

    public static int cap_row_depth = 0x7f110036;

    public static int cap_row_level = 0x7f110037;

    public static int cap_row_model = 0x7f110038;

    public static int cap_start_button = 0x7f110039;

    public static int cap_title = 0x7f11003a;

    public static int cap_value_basic = 0x7f11003b;

    public static int cap_value_checking = 0x7f11003c;

    public static int cap_value_no = 0x7f11003d;

    public static int cap_value_unknown = 0x7f11003e;

    public static int cap_value_yes = 0x7f11003f;

    public static int capture_all_done = 0x7f110040;

    public static int capture_extra_button = 0x7f110041;

    public static int capture_extra_pick = 0x7f110042;

    public static int capture_extra_pick_title = 0x7f110043;

    public static int capture_extra_reason_more = 0x7f110044;

    public static int capture_extra_title = 0x7f110045;

    public static int capture_extra_to_current = 0x7f110046;

    public static int capture_extra_to_last = 0x7f110047;

    public static int capture_extra_unbound = 0x7f110048;

    public static int capture_hint_blurry = 0x7f110049;

    public static int capture_hint_hold_still = 0x7f11004a;

    public static int capture_hint_hold_still_ok = 0x7f11004b;

    public static int capture_hint_level_horizon = 0x7f11004c;

    public static int capture_hint_low_light = 0x7f11004d;

    public static int capture_hint_reaim = 0x7f11004e;

    public static int capture_hint_tilt_down = 0x7f11004f;

    public static int capture_hint_tilt_up = 0x7f110050;

    public static int capture_hint_tilt_up_ceiling = 0x7f110051;

    public static int capture_hint_too_bright = 0x7f110052;

    public static int capture_hint_too_dark = 0x7f110053;

    public static int capture_intro_toast = 0x7f110054;

    public static int capture_metrics = 0x7f110055;

    public static int capture_no_room = 0x7f110056;

    public static int capture_optional_mark = 0x7f110057;

    public static int capture_plan_legend = 0x7f110058;

    public static int capture_plan_title = 0x7f110059;

    public static int capture_progress = 0x7f11005a;

    public static int capture_review_button = 0x7f11005b;

    public static int capture_shutter_button = 0x7f11005c;

    public static int capture_skip_button = 0x7f11005d;

    public static int review_finish_button = 0x7f1100e9;

    public static int review_finish_hint = 0x7f1100ea;

    public static int review_low_light = 0x7f1100eb;

    public static int review_retake = 0x7f1100ec;

    public static int review_saved = 0x7f1100ed;

    public static int review_shoot = 0x7f1100ee;

    public static int review_status_done = 0x7f1100ef;

    public static int review_status_done_auto = 0x7f1100f0;

    public static int review_status_done_manual = 0x7f1100f1;

    public static int review_status_low_light_suffix = 0x7f1100f2;

    public static int review_status_missing = 0x7f1100f3;

    public static int review_status_optional = 0x7f1100f4;

    public static int review_summary = 0x7f1100f5;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Capture = 0x7f12026f;

    private style() {
    }
  }
}
