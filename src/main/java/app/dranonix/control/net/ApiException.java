/*
 * Carries a failure category and an HTTP status, which ApiClient sets to 0 when no status was
 * read, alongside the message shown to users.
 */
package app.dranonix.control.net;

/** Network/API failure with a user-safe Portuguese message and status-aware retry meaning. */
public final class ApiException extends Exception {
    public enum Kind {
        AUTH, NOT_FOUND, CLIENT, SERVER, NETWORK, TIMEOUT, TLS, BAD_RESPONSE
    }

    public final Kind kind;
    public final int status;

    public ApiException(Kind kind, int status, String message) {
        super(message);
        this.kind = kind;
        this.status = status;
    }

    /**
     * True only for the network, timeout and bad-response kinds; every status-mapped kind returns
     * false.
     */
    public boolean outcomeUnknown() {
        return kind == Kind.NETWORK || kind == Kind.TIMEOUT || kind == Kind.BAD_RESPONSE;
    }
}
