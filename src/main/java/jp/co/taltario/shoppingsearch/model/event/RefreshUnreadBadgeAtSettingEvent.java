/*
 * Stateless marker type with no fields; only its class carries meaning.
 */
package jp.co.taltario.shoppingsearch.model.event;

public class RefreshUnreadBadgeAtSettingEvent {
    // Empty
}
