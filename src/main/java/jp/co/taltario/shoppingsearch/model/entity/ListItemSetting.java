/*
 * Holds one list view row's text, an optional tag and whether the row is a section header.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * ListView用　表示項目設定Entity
 * 
 *
 */
public class ListItemSetting {

	private boolean sectionFlag;
	private String text;
	private String tag;

	/**
	 * コンストラクタ
	 * @param text
	 */
	public ListItemSetting(String text) {
		this.text = text;
		// The explicit false matches the field default; tag stays null.
		this.sectionFlag = false;
	}
	
	/**
	 * コンストラクタ
	 * @param text
	 * @param sectionFlag
	 */
	public ListItemSetting(String text, boolean sectionFlag) {
		this.text = text;
		this.sectionFlag = sectionFlag;
	}
	
	/**
	 * コンストラクタ
	 * @param text
	 * @param tag
	 */
	public ListItemSetting(String text, String tag) {
		// sectionFlag is not assigned here, so it keeps its default false until setSectionFlag is
		// called.
		this.text = text;
		this.tag = tag;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isSection() {
		return sectionFlag;
	}

	public void setSectionFlag(boolean sectionFlag) {
		this.sectionFlag = sectionFlag;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
