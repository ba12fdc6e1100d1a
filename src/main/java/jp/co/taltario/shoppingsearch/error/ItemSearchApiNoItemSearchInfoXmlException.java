package jp.co.taltario.shoppingsearch.error;

/**
 * 商品検索APIのレスポンスに itemSearchInfoXML が無い場合の例外
 */
public class ItemSearchApiNoItemSearchInfoXmlException extends Exception {
}
