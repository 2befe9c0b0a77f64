/*
 * Immutable model of one native ad response, built directly from the JSON object the API returns.
 * Every field is required: the constructor reads each key with getString, so a missing key aborts
 * construction with JSONException. The impression URL is parsed here, so a bad one fails at
 * construction rather than when the impression is sent.
 */
package net.belvevo.nativead;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd {

    /**
     * レスポンスステータス.
     */
    public final String status;
    /**
     * 広告表示用の画像のタイプ.
     */
    public final String type;
    /**
     * 広告表示用の画像のURL.
     */
    public final String imageSrc;
    /**
     * 広告表示用の画像の幅.
     */
    public final String width;
    /**
     * 広告表示用の画像の高さ.
     */
    public final String height;
    /**
     * 広告表示用のタイトル.
     */
    public final String title;
    /**
     * 広告表示用の本文.
     */
    public final String bodyText;
    /**
     * 広告表示用の広告タイトル.
     */
    public final String productName;
    /**
     * 広告表示用の広告主名.
     */
    public final String advertiserName;
    /**
     * 広告表示用のリンクテキスト.
     */
    public final String linkButtonText;
    /**
     * 広告表クリック時の遷移先URL.
     */
    public final String landingUrl;
    /**
     * 広告表示計測用URL.
     */
    final URL impUrl;

    /**
     * Callers handle one failure type: NativeApiClient catches JSONException and reports it
     * through the listener's onFailure.
     */
    public NativeAd(JSONObject json) throws JSONException {

        this.status = json.getString("status");
        this.type = json.getString("type");
        this.imageSrc = json.getString("image_src");
        this.width = json.getString("width");
        this.height = json.getString("height");
        this.title = json.getString("title");
        this.bodyText = json.getString("body_text");
        this.productName = json.getString("product_name");
        this.advertiserName = json.getString("advertiser_name");
        this.linkButtonText = json.getString("link_button_text");
        this.landingUrl = json.getString("landing_url");

        try {

            // Package-private, because NativeApiClient reads it to send the impression right after
            // delivering the ad.
            this.impUrl = new URL(json.getString("imp_url"));

        } catch (MalformedURLException e) {

            // Only the message is carried over; the MalformedURLException itself is not attached
            // as the cause.
            throw new JSONException(e.getMessage());
        }
    }
}
