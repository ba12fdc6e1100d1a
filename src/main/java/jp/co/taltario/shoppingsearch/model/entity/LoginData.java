/*
 * Result of the login and card activation calls, filled field by field from the XML reply.
 * Authentication is stored as a boolean derived from the text value.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * ログイン・カード有効化APIの結果Entity
 */
public class LoginData {

    /** ステータスコード */
    private String statusCode;
    /** 認証結果 */
    private boolean authenticated;
    /** カードID */
    private String cardId;
    /** 新しい認証トークン */
    private String newAuthenticatedToken;

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * 認証結果を設定します。
     * @param authenticated XMLのisAuthenticatedの値。"true"の場合だけ認証済み
     */
    public void setAuthenticated(String authenticated) {
        // Only the exact lowercase "true" authenticates; null, "TRUE" and "1" all give false.
        // Comparing from the literal keeps a null value from throwing.
        this.authenticated = "true".equals(authenticated);
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getNewAuthenticatedToken() {
        return newAuthenticatedToken;
    }

    public void setNewAuthenticatedToken(String newAuthenticatedToken) {
        this.newAuthenticatedToken = newAuthenticatedToken;
    }
}
