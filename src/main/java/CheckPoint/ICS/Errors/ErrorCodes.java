package CheckPoint.ICS.Errors;

/**
 * Fixed set of error codes. The constructor is private, so the constants below are the only
 * instances.
 */
public class ErrorCodes
{
    /**
     * Internal error.
     */
    public static final ErrorCodes INTERNAL = new ErrorCodes(500);

    /**
     * Caller not have permissions for operation.
     */
    public static final ErrorCodes HAVE_NOT_PERMISSIONS = new ErrorCodes(501);

    /**
     * File not found.
     */
    public static final ErrorCodes FILE_NOT_FOUND = new ErrorCodes(502);

    /**
     * Wrong data format.
     */
    public static final ErrorCodes WRONG_DATA_FORMAT = new ErrorCodes(503);

    /**
     * I/O error.
     */
    public static final ErrorCodes IO = new ErrorCodes(504);

    /**
     * The remote server is not a trusted server.
     */
    public static final ErrorCodes NOT_TRUSTED_SERVER = new ErrorCodes(108);

    /**
     * Internal code
     */
    private final int _code;

    private ErrorCodes(int code)
    {
        _code = code;
    }

    /**
     * Return error code.
     */
    public int get_code()
    {
        return _code;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof ErrorCodes))
        {
            return false;
        }

        // Instances are equal when their numeric codes match.
        if (((ErrorCodes) obj)._code != _code)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns the code itself, so instances that are equal also hash the same.
     */
    @Override
    public int hashCode()
    {
        return _code;
    }
}
