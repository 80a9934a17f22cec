/*
 * Type-safe enumeration with exactly two instances and a private constructor, so callers compare
 * values with ==, as ProcessInfo does.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

public final class ProcessInfoType
{
    public final static ProcessInfoType LONG = new ProcessInfoType("LONG");
    public final static ProcessInfoType STANDARD = new ProcessInfoType("STANDARD");

    private final String myName;

    private ProcessInfoType ( String name )
    {
        myName = name;
    }

    public String toString()
    {
        return myName;
    }
}
