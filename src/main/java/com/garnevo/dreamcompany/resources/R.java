package com.garnevo.dreamcompany.resources;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2131427360;

    private string() {}
  }

  public static final class drawable {
    public static final int app_icon = 2131165273;

    public static final int app_icon_round = 2131165274;

    public static final int ic_launcher_background = 2131165283;

    public static final int ic_launcher_foreground = 2131165284;

    public static final int ic_stat_notify = 2131165285;

    private drawable() {}
  }
}
