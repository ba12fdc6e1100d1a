/*
 * Plain holder for a request's result string and the session identifier it returned, set and read
 * through accessors.
 */
package jp.co.taltario.shoppingsearch.model.entity;

public class AppMemberAuthData {
	private String result;
	private String ssi;

	/**
	 * リクエストの結果
	 */
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	/**
	 * セッション識別子
	 */
	public String getSsi() {
		return ssi;
	}
	public void setSsi(String ssi) {
		this.ssi = ssi;
	}

}
