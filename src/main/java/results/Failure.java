package results;

/** A failed result that holds the throwable that caused it. */
public final class Failure {
    public final Throwable exception;

    private Failure(Throwable exception) { this.exception = exception; }

    public static Failure of(Throwable exception) { return new Failure(exception); }
}
