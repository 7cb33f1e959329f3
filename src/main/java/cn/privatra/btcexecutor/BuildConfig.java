package cn.privatra.btcexecutor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cn.privatra.btcexecutor.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 109;
    public static final String VERSION_NAME = "1.0.9";
    public static final String LIVE_API_SECRET_SEED = "YOUR_LIVE_API_SECRET_SEED";
    public static final String LIVE_API_SECRET_BLOB_HEX = "YOUR_LIVE_API_SECRET_BLOB_HEX";
    public static final String EXECUTION_SIGNAL_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEYsf5tGwUxdbfHrAje4TteJ9zDEn8G/Y1soyOlpIdxt4Zxax+TWsFibvHL4aiCppb7Jf/VHQzjvABVBKxel1+8Q==";
}
