package jp.co.taltario.shoppingsearch.model.event;

/**
 * Dismiss LoadingView
 */
public class RequestToDismissLoadingViewEvent {
    // Just an empty event
}
