package jp.co.taltario.shoppingsearch.error;

/**
 * 商品検索APIの結果コード(rcd)が正常でなく、商品データが取得できなかった場合の例外
 */
public class ItemSearchApiNoDataException extends Exception {
}
