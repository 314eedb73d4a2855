package au.org.lorlalor.birdata;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.org.lorlalor.birdata";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 234;
  public static final String VERSION_NAME = "2026.01.2";
}
