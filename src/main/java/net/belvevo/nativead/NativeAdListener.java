package net.belvevo.nativead;

/**
 * ネイティブ広告のイベントを受け取るリスナーです.
 */
public abstract class NativeAdListener {

    /**
     * 読み出し成功時に通知されます.
     *
     * @param ad 設定に従い読み出したネイティブ広告
     */
    public void onLoadAd(NativeAd ad) {

    }

    /**
     * 広告が存在しない場合に通知されます.
     */
    public void onNotExistAd() {

    }

    /**
     * サーバとの通信に失敗、表示用データが不正なときに通知されます.
     */
    public void onFailure(Exception e) {

    }
}
