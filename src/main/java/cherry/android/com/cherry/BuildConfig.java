package cherry.android.com.cherry;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cherry.android.com.tcsstandalone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TCSStandalone";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.09";
  public static final Date BUILD_TIME = new Date(1693263105372L);
}
