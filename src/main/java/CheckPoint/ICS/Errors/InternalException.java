package CheckPoint.ICS.Errors;

/**
 * Checked exception that carries an ErrorCodes value and an optional wrapped exception.
 */
public class InternalException extends Exception
{
    /**
     * Internal exception.
     */
    private Exception _exception;

    /**
     * Error code.
     */
    private ErrorCodes _code;

    /**
     * Default constructor of InternalException.
     * Error code is INTERNAL.
     */
    public InternalException()
    {
        // The message stays null in this constructor.
        _exception = null;
        _code = ErrorCodes.INTERNAL;
    }

    /**
     * Constructor of InternalException.
     */
    public InternalException(String message, Exception cause, ErrorCodes code)
    {
        super(message);
        // The cause is stored only in _exception and is not passed to super. Because of this,
        // getCause() does not return it; use get_exception().
        _exception = cause;
        // The code is stored as given, so passing null makes get_code() return null.
        _code = code;
    }

    /**
     * Constructor of InternalException.
     * Error code is INTERNAL.
     */
    public InternalException(String message, Exception cause)
    {
        super(message);
        _exception = cause;
        _code = ErrorCodes.INTERNAL;
    }

    /**
     * Constructor of InternalException.
     * Error code is INTERNAL.
     */
    public InternalException(String message)
    {
        super(message);
        _exception = null;
        _code = ErrorCodes.INTERNAL;
    }

    /**
     * Constructor of InternalException.
     */
    public InternalException(String message, ErrorCodes code)
    {
        super(message);
        _exception = null;
        _code = code;
    }

    /**
     * Returns the internal error code.
     */
    public ErrorCodes get_code()
    {
        return _code;
    }

    /**
     * Returns the internal error exception.
     */
    public Exception get_exception()
    {
        return _exception;
    }
}
