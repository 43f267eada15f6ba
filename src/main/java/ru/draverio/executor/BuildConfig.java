package ru.draverio.executor;

public final class BuildConfig {
    public static final String API_BASE = "https://service.example";
    public static final String VERSION_NAME = "0.1.21";
    public static final int VERSION_CODE = 22;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.draverio.executor";
    public static final String BUILD_TYPE = "release";
}
