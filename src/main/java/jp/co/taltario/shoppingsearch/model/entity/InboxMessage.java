/*
 * Wraps a Leanplum inbox message for display. The constructor copies the title and reads the
 * optional "url" and "display_end" entries from the message's JSON data. The delivery timestamp
 * and read state are always read live from the wrapped message. isActiveDate and
 * getDeliveryTimestampString both use newDateFormat, so display_end must use the "yyyy-MM-dd
 * HH:mm:ss" pattern.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import com.leanplum.LeanplumInboxMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知メッセージ
 *
 */
public class InboxMessage {

	/**
	 * The delegating methods below need this to be set, so they only work on instances built with
	 * the Leanplum constructor.
	 */
	private LeanplumInboxMessage leanplumInboxMessage;

	/**
	 * 件名
	 */
	private String title;

	/**
	 * URL
	 */
	private String url;

	/**
	 * 表示終了日時
	 */
	private String displayEnd;

	/**
	 * リマインダー
	 */
	public InboxMessage() {
	}

	/**
	 * リマインダー
	 * @param leanplumInboxMessage リマインダー
	 */
	public InboxMessage(LeanplumInboxMessage leanplumInboxMessage) {
		this.leanplumInboxMessage = leanplumInboxMessage;

		title = leanplumInboxMessage.getTitle();
		JSONObject data = leanplumInboxMessage.getData();
		// Missing data or missing keys leave url and displayEnd null. A JSON error is printed and
		// the fields read so far are kept.
		if (data != null) {
			try {
				if (data.has("url")) {
					url = data.getString("url");
				}

				if (data.has("display_end")) {
					displayEnd = data.getString("display_end");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 件名を返す。
	 * @return 件名
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 件名を設定する。
	 * @param title 件名
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * URLを返す。
	 * @return URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * URLを設定する。
	 * @param url URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 表示終了日時を返す。
	 * @return 表示終了日時
	 */
	public String getDisplayEnd() {
		return displayEnd;
	}

	/**
	 * 表示終了日時を設定する。
	 * @param displayEnd 表示終了日時
	 */
	public void setDisplayEnd(String displayEnd) {
		this.displayEnd = displayEnd;
	}

	public Date getDeliveryTimestamp() {
		return leanplumInboxMessage.getDeliveryTimestamp();
	}

	public boolean isRead() {
		return leanplumInboxMessage.isRead();
	}

	public void read() {
		leanplumInboxMessage.read();
	}

	/**
	 * Leanplumのリマインダーを返す。
	 * @return Leanplumのリマインダー
	 */
	public LeanplumInboxMessage getLeanplumInboxMessage() {
		return leanplumInboxMessage;
	}

	public String getDeliveryTimestampString() {

		String deliveryTimestampString = "";
		// A message with no delivery timestamp yields an empty string rather than null.
		if (getDeliveryTimestamp() != null) {
			deliveryTimestampString = newDateFormat().format(getDeliveryTimestamp());
		}
		return deliveryTimestampString;
	}

	public boolean isActiveDate() {
		boolean result = false;
		SimpleDateFormat format = newDateFormat();
		Date now = new Date();
		try {
			// 表示終了日時がない場合は有効、ある場合は現在日時がそれより前なら有効
			if (getDisplayEnd() == null || getDisplayEnd().isEmpty()) {
				return true;
			} else if (getDisplayEnd() != null && now.before(format.parse(getDisplayEnd()))) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * リマインダー日付のフォーマッター
	 * @return フォーマッター
	 */
	public static SimpleDateFormat newDateFormat() {
		// A new formatter is made on each call because SimpleDateFormat holds mutable parse state
		// and should not be shared across threads.
		return new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss",
			Locale.JAPANESE);
	}
}
