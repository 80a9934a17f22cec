package CheckPoint.ICS.Linux.LTA.FW;

/**
 * provides a 3-state boolean value
 */
public interface IValueProvider {
    /**
     * checks the validity of the value
     *
     * @return true if the value is implemented, false if not.
     */
    public boolean is_installed();


    /**
     * if the value described by this class is installed and running, then this method will return true.
     */
    public boolean is_running();

    /**
     * if the value described by this class is installed && running, and enabled then this method will return true.
     */
    public boolean is_enabled();

}
