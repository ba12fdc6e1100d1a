package jp.co.taltario.shoppingsearch.model.entity;

/**
 * お知らせEntity
 * 
 *
 */
public class News {

	/** タイトル */
	private String title;
	/** リンク先URL */
	private String url;
	/** 対象ランクID */
	private String rankId;
	/** 対象誕生月 */
	private String birthMonth;
	/** 配信先開始 */
	private String deliveredStart;
	/** 配信先終了 */
	private String deleveredEnd;

	/**
	 * タイトルを取得します。
	 * @return タイトル
	 */
	public String getTitle() {
		// Every field is a String that stays null until its setter is called, and no value is
		// checked here.
		return title;
	}

	/**
	 * タイトルを設定します。
	 * @param title タイトル
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * リンク先URLを取得します。
	 * @return リンク先URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * リンク先URLを設定します。
	 * @param url リンク先URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 対象ランクIDを取得します。
	 * @return 対象ランクID
	 */
	public String getRankId() {
		// The rank and birth month only record which readers the notice targets. No matching
		// against a customer is done in this class.
		return rankId;
	}

	/**
	 * 対象ランクIDを設定します。
	 * @param rankId 対象ランクID
	 */
	public void setRankId(String rankId) {
		this.rankId = rankId;
	}

	/**
	 * 対象誕生月を取得します。
	 * @return 対象誕生月
	 */
	public String getBirthMonth() {
		return birthMonth;
	}

	/**
	 * 対象誕生月を設定します。
	 * @param pBirthMonth 対象誕生月
	 */
	public void setBirthMonth(String pBirthMonth) {
		// The parameter is stored as given. No check restricts it to a valid month range.
		this.birthMonth = pBirthMonth;
	}

	/**
	 * 配信先開始を取得します。
	 * @return 配信先開始
	 */
	public String getDeliveredStart() {
		// The delivery start and end are opaque strings. This class neither compares them nor
		// checks that start precedes end.
		return deliveredStart;
	}

	/**
	 * 配信先開始を設定します。
	 * @param deliveredStart 配信先開始
	 */
	public void setDeliveredStart(String deliveredStart) {
		this.deliveredStart = deliveredStart;
	}

	/**
	 * 配信先終了を取得します。
	 * @return 配信先終了
	 */
	public String getDeleveredEnd() {
		return deleveredEnd;
	}

	/**
	 * 配信先終了を設定します。
	 * @param deleveredEnd 配信先終了
	 */
	public void setDeleveredEnd(String deleveredEnd) {
		this.deleveredEnd = deleveredEnd;
	}
}
