package mywallpaper.livewallpaper.com.myapplication;

/**
 * 自动生成的文件。不要修改。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrivel.forestlivewallpaper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ScaryForestLiveWallpaper";
  public static final int VERSION_CODE = 160328;
  public static final String VERSION_NAME = "2.0";
}
