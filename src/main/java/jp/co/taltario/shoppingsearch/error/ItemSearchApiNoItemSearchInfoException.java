package jp.co.taltario.shoppingsearch.error;

/**
 * 商品検索APIのレスポンスの itemSearchInfoXML に itemSearchInfo が無い場合の例外
 */
public class ItemSearchApiNoItemSearchInfoException extends Exception {
}
