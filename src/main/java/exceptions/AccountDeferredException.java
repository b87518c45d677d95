package exceptions;

/**
 * The account is locked out until the given time (milliseconds since the epoch).
 */
public class AccountDeferredException extends SerializableException {

    private final long deferredUntil;

    public AccountDeferredException(long deferredUntil) {
        super("The account is deferred until " + deferredUntil);
        this.deferredUntil = deferredUntil;
    }

    public long getDeferredUntil() {
        return deferredUntil;
    }
}
