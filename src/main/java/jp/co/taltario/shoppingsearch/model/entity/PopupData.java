/*
 * Settings for one launch popup: its display chance in percent, the image to show and the link it
 * leads to, held in plain fields with matching getters and setters.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * 起動時ポップアップ(レビュー・キャンペーン)Entity
 */
public class PopupData {

    /** 表示確率(%) */
    private int probability;
    /** 画像URL */
    private String imageUrl;
    /** リンク先URL */
    private String url;

    public int getProbability() {
        return probability;
    }

    public void setProbability(int probability) {
        this.probability = probability;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
