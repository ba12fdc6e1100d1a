/*
 * Holds a review rating, review count and review URL as strings, each with a plain getter and
 * setter.
 */
package jp.co.taltario.shoppingsearch.model.entity;

public class ReviewInfo {

	/** レビュー評価 */
	private String evaluation;
	/** レビュー件数 */
	private String count;
	/** レビューURL */
	private String itemUrl;


	public String getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(String evaluation) {
		this.evaluation = evaluation;
	}

	/**
	 * The count is a String, so callers must parse it before doing arithmetic.
	 */
	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getItemUrl() {
		return itemUrl;
	}

	public void setItemUrl(String itemUrl) {
		this.itemUrl = itemUrl;
	}
}
