/*
 * Holds one key visual's data as plain strings: its index and type, image path, two link URLs, a
 * login-check URL, display and campaign start and end times, two lottery probability values and a
 * display state. Each field has a matching getter and setter, with no validation or conversion, so
 * whoever reads the object must parse the times or probabilities. It is Serializable and Cloneable
 * but does not override clone(), so only this class or a subclass can call the inherited protected
 * Object.clone().
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.io.Serializable;

/**
 * キービジュアル情報のEntity
 * 
 *
 */
public class KeyVisual implements Serializable, Cloneable {

	/**
	 * Fixed version ID for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -4090308585128302635L;

	/** キービジュアルインデックス */
	private String index;
	/** キービジュアル種別 */
	private String type;
	/** 画像ファイルパス */
	private String imgFilePath;
	/** 遷移先URL */
	private String linkUrl;
	/** 遷移先URL(ref付き) */
	private String linkUrlWithRef;
	/** ログインチェックURL */
	private String loginCheckUrl;
	/** 表示開始時間 */
	private String displayStarttime;
	/** 表示終了時間 */
	private String displayEndtime;
	/** キャンペーン対象開始時間 */
	private String targetStarttime;
	/** キャンペーン対象終了時間 */
	private String targetEndtime;
	/** 抽選による当選確率情報(一次) */
	private String lotFirstProbability;
	/** 抽選による当選確率情報(二次) */
	private String lotSecondProbability;
	/** 表示状態 */
	private String displayType;

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImgFilePath() {
		return imgFilePath;
	}

	public void setImgFilePath(String imgFilePath) {
		this.imgFilePath = imgFilePath;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkUrlWithRef() {
		return linkUrlWithRef;
	}

	/**
	 * Stored separately from linkUrl; setting one does not update the other.
	 */
	public void setLinkUrlWithRef(String linkUrlWithRef) {
		this.linkUrlWithRef = linkUrlWithRef;
	}

	public String getLoginCheckUrl() {
		return loginCheckUrl;
	}

	public void setLoginCheckUrl(String loginCheckUrl) {
		this.loginCheckUrl = loginCheckUrl;
	}

	public String getDisplayStarttime() {
		return displayStarttime;
	}

	/**
	 * Times are kept as unparsed strings, and nothing here checks that a start precedes its end.
	 */
	public void setDisplayStarttime(String displayStarttime) {
		this.displayStarttime = displayStarttime;
	}

	public String getDisplayEndtime() {
		return displayEndtime;
	}

	public void setDisplayEndtime(String displayEndtime) {
		this.displayEndtime = displayEndtime;
	}

	public String getTargetStarttime() {
		return targetStarttime;
	}

	public void setTargetStarttime(String targetStarttime) {
		this.targetStarttime = targetStarttime;
	}

	public String getTargetEndtime() {
		return targetEndtime;
	}

	public void setTargetEndtime(String targetEndtime) {
		this.targetEndtime = targetEndtime;
	}

	public String getLotFirstProbability() {
		return lotFirstProbability;
	}

	/**
	 * Probabilities are raw strings with no range or format check.
	 */
	public void setLotFirstProbability(String lotFirstProbability) {
		this.lotFirstProbability = lotFirstProbability;
	}

	public String getLotSecondProbability() {
		return lotSecondProbability;
	}

	public void setLotSecondProbability(String lotSecondProbability) {
		this.lotSecondProbability = lotSecondProbability;
	}

	/**
	 * 表示状態を取得します。
	 * @return 表示状態
	 */
	public String getDisplayType() {
		return displayType;
	}

	/**
	 * 表示状態を設定します。
	 * @param displayType 表示状態
	 */
	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}


}
