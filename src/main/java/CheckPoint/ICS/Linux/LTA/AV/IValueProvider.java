package CheckPoint.ICS.Linux.LTA.AV;

/**
 * Interface for finding for vendor-specific values.
 */
public interface IValueProvider
{

    /**
     * @return is antivirus product installed
     */
    public boolean is_installed();

    /**
     * @return is antivirus is running and actually scans
     */
    public boolean is_running();

    /**
     * @return is antivirus product enabled (separated from "is_running()", when the both in docs are exists)
     */
    public boolean is_enabled();

    /**
     * @return if file of package not found return "" (empty string)
     */
    public String get_dat_file_version();

    /**
     * @return if file of package not found return null
     */
    public String get_dat_file_date();

    /**
     * @return if not found return "" (empty string)
     */
    public String get_engine_version();
} // IValueProvider
