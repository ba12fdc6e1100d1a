/*
 * Holds one suggestion entry with its keyword, category name and code, count and URL, and derives
 * a shop id from the category code.
 */
package jp.co.taltario.shoppingsearch.model.entity;

public class Suggest {

	private String url;

	// キーワード
	private String dipsKeyword;

	// 表示カテゴリー名
	private String dispCategoryName;

	// カテゴリーコード
	private String selectCategoryCD;
	
	// 件数
	private int count;
	
	// 削除キー
	private String delKey = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDipsKeyword() {
		return dipsKeyword;
	}

	public void setDipsKeyword(String dipsKeyword) {
		this.dipsKeyword = dipsKeyword;
	}

	public String getDispCategoryName() {
		return dispCategoryName;
	}

	public void setDispCategoryName(String dispCategoryName) {
		this.dispCategoryName = dispCategoryName;
	}

	public String getSelectCategoryCD() {
		return selectCategoryCD;
	}

	public void setSelectCategoryCD(String selectCategoryCD) {
		this.selectCategoryCD = selectCategoryCD;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDelKey() {
		return delKey;
	}

	public void setDelKey(String delKey) {
		this.delKey = delKey;
	}

	public String getShopId() {
		// Null or empty gives "", and "CAT00" gives "SHRoot". Another code starting with "CAT" has
		// every "CAT" replaced by "SH", so "CAT12" becomes "SH12". Any other code falls back to
		// "SHRoot".
		if (this.selectCategoryCD == null || this.selectCategoryCD.isEmpty()) {
			return "";
		} else if (this.selectCategoryCD.equals("CAT00")) {
			return "SHRoot";
		} else if (this.selectCategoryCD.startsWith("CAT")) {
			return this.selectCategoryCD.replace("CAT", "SH");
		} else {
			return "SHRoot";
		}
	}
}
