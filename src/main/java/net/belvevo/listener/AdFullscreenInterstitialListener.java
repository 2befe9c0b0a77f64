package net.belvevo.listener;

/**
 * Every callback has an empty default body, so subclasses override only the events they need. Load
 * failures and show failures come through separate methods.
 */
public abstract class AdFullscreenInterstitialListener {

    /**
     * invoke on interstitial ad received.
     */
    public void onReceiveAd() {

    }

    /**
     * invoke on interstitial ad showed.
     */
    public void onShowAd() {

    }

    /**
     * オプト選択場面で"あとで"を選択した場合に通知されます
     * オプトの可否を判断する統計情報を取得することができます
     */
    public void onCancelDisplayRate() {

    }

    /**
     * invoke on interstitial ad clicked.
     */
    public void onTapAd() {

    }

    /**
     * invoke on interstitial ad close.
     */
    public void onCloseAd() {

    }

    /**
     * 読み込み失敗時に例外を通知します
     * @param e 読み込み失敗の原因がここで分かります
     */
    public void onLoadFailure(Exception e) {

    }

    /**
     * 表示失敗時に例外を通知します
     * @param e 表示失敗の原因がここで分かります
     */
    public void onShowFailure(Exception e) {

    }
}
