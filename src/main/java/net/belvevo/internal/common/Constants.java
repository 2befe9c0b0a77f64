/*
 * Holds the fixed endpoints, bundle argument keys, HTTP timeouts and marker strings used across
 * the SDK. Because this is an interface, every field is implicitly public, static and final.
 */
package net.belvevo.internal.common;

/**
 * BelvevoSDK共通の定数
 */
public interface Constants {

    /**
     * 広告・設定取得用のURL
     */
    String AD_URL = "https://sh.adnetwork.example/ga";
    String BANNER_CONFIG_URL = "https://j.adnetwork-cdn.example/ga/b";
    String INTERSTITIAL_CONFIG_URL = "https://j.adnetwork-cdn.example/ga/i";
    String FULLSCREEN_BANNER_CONFIG_URL = "https://j.adnetwork-cdn.example/ga/fpb";
    String FULLSCREEN_INTERSTITIAL_CONFIG_URL = "https://j.adnetwork-cdn.example/ga/fpi";

    /**
     * Bundle キー・タグ名
     */
    String ARGS_NAME_FRAME_ID = "frame_id";
    String ARGS_NAME_SIZE_ADJUST = "size_adjust";

    String AD_CLOSE_URL = "zucksadclose://";

    /**
     * 接続タイムアウト（5秒）
     */
    int HTTP_CONNECTION_TIME_OUT = 5000;
    /**
     * Read timeout in milliseconds, the same 5 seconds as the connect timeout.
     */
    int HTTP_DATA_TIME_OUT = 5000;

    String DEFAULT_CHARACTER_CODE = "UTF-8";

    /**
     * 相対パス解決用の疑似ドメイン
     */
    String SDK_BASE_URL = "http://sdk.adnetwork.example/";

    /**
     * URLに含まれている場合、当該広告のコールバックを呼ばない
     */
    String DO_NOT_CALL_BACK = "belvevo_dncb=1";

    String NATIVE_API_URL = "https://sh.adnetwork.example/ga/native/v1";
}
