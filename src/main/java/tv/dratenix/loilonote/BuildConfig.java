package tv.dratenix.loilonote;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pro.luoluo.luoluobiji";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "luoluo";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "2.6.1";
  public static final String INVARIANT_APPLICATION_NAME = "LuoLuoBiJi";
}
