package eu.mc.sync.rest.service;

/**
 * How the API disposed of a single outbound message.
 */
public enum SendOutcome {

    /** The API accepted the message. */
    DELIVERED,

    /** Keep the message for a retry. */
    RETRY_LATER,

    /** Drop the message instead of retrying. */
    DISCARD
}
