package net.belvevo.listener;

import net.belvevo.view.AdFullscreenBanner;

/**
 * AdFullscreenBannerインタースティシャル広告の表示イベントを通知するリスナークラスです
 * AdFullscreenBannerインタースティシャルAdFullscreenBannerに設定することでイベンが通知されます
 * イベンはフル広告読み出しの成否、インプレッションクリックのイベントをその継承先で取得することができます
 */

public abstract class AdFullscreenBannerListener {

    /**
     * AdFullscreenBannerインタースティシャルAdFullscreenBannerの広告が正常に読み出されたタイミングで通知されます
     * @param adFullscreen 読み出された広告のインスタンスを受け取ります
     */
    public void onReceiveAd(AdFullscreenBanner adFullscreen) {}

    /**
     * AdFullscreenBannerインタースティシャルAdFullscreenBannerの広告がクリックされたタイミングで通知されます
     * @param adFullscreen クリックした広告のインスタンスを受け取ります
     */
    public void onTapAd(AdFullscreenBanner adFullscreen) {}

    /**
     * AdFullscreenBannerインタースティシャルAdFullscreenBannerの広告の読み出しが失敗した時に通知されます
     * @param adFullscreen ad読み出しに失敗した広告をインスタンスを受け取ります
     * @param e ad読み出しの失敗時の例外を受け取ります
     */
    public void onFailure(AdFullscreenBanner adFullscreen, Exception e) {}
}
