/*
 * A row of a sectioned simple list: its display text, whether it is a section header, an optional
 * icon resource and a free tag string.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * ListView用　見出し・行の表示項目Entity
 */
public class ListItemSimple {

	private String text;
	private boolean sectionFlag;
	/**
	 * 0 means no icon.
	 */
	private int iconId;
	private String tag;

	/**
	 * コンストラクタ
	 * @param text
	 * @param sectionFlag
	 */
	public ListItemSimple(String text, boolean sectionFlag) {
		// This constructor leaves iconId at 0 and tag at null.
		this.text = text;
		this.sectionFlag = sectionFlag;
	}

	/**
	 * コンストラクタ
	 * @param text
	 * @param sectionFlag
	 * @param iconId
	 */
	public ListItemSimple(String text, boolean sectionFlag, int iconId) {
		this.text = text;
		this.sectionFlag = sectionFlag;
		this.iconId = iconId;
	}

	public String getText() {
		return text;
	}

	public boolean isSection() {
		return sectionFlag;
	}

	public int getIconId() {
		return iconId;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The tag is the only field that can change after construction.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
}
