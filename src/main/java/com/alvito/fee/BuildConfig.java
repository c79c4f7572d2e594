package com.alvito.fee;

/**
 * 编译信息。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.zcst_star.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "1.1.65";
}
