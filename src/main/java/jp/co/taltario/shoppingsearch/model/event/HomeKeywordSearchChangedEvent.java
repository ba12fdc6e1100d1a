/*
 * Holds a single keyword string, set once in the constructor and exposed read-only.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class HomeKeywordSearchChangedEvent {

    private String keyword;

    public HomeKeywordSearchChangedEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
