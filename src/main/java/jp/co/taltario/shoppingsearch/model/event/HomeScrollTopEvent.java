package jp.co.taltario.shoppingsearch.model.event;

/**
 * Carries no data; its type alone is the whole signal.
 */
public class HomeScrollTopEvent {
    // Empty Event just means back to top
}
