package jp.co.taltario.shoppingsearch.model.entity.timesale;

/**
 * TimeSaleのカテゴリ定義.
 *
 */
public class TimeSaleCategory {

	/** ID. */
	private String id = "";

	/** 名称. */
	private String name = "";


	/**
	 * コンストラクタ.
	 *
	 * @param id
	 * @param name
	 */
	public TimeSaleCategory(final String id, final String name) {
		// Overwrites the "" defaults, so passing null leaves the field null.
		this.id = id;
		this.name = name;
	}


	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}
}
