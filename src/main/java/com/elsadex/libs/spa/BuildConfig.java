package com.elsadex.libs.spa;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.elsadex.libs.spa";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "stage";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.10.17";

    public static final String PREVIEW_SPA_BASE_URL = "https://preview.api.example/spa/v3/";
    public static final String PREVIEW_SPA_FILEPOST_ENDPOINT = PREVIEW_SPA_BASE_URL + "Files";
    public static final String PREVIEW_WEBSITE = "https://preview.api.example/spa/sdk/v4";

    public static final String PRODUCTION_SPA_BASE_URL = "https://api.example/spa/v3/";
    public static final String PRODUCTION_SPA_FILEPOST_ENDPOINT = PRODUCTION_SPA_BASE_URL + "Files";
    public static final String PRODUCTION_WEBSITE = "https://api.example/spa/sdk/v4";

    public static final String STAGE_SPA_BASE_URL = "https://stage.api.example/spa/v3/";
    public static final String STAGE_SPA_FILEPOST_ENDPOINT = STAGE_SPA_BASE_URL + "Files";
    public static final String STAGE_WEBSITE = "https://stage.api.example/spa/SDK";
}
