/*
 * Provides three static helpers over one file path: an MD5 digest of the file's bytes, its age in
 * whole days since last modification, and whether it exists. The helpers share no state and can be
 * called in any order. Only the digest throws, as an InternalException with an error code where
 * one applies. The other two log a SecurityException and return a fallback value.
 */
package CheckPoint.ICS.Linux.LTA.Utils;

import CheckPoint.ICS.Crypto.Digests.MD5Digest;
import CheckPoint.ICS.Errors.ErrorCodes;
import CheckPoint.ICS.Errors.InternalException;
import CheckPoint.ICS.Utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileInfo
{
    private static final String LOG_MODULE_NAME = "FileInfo";

    /**
     * Returns md5.getDigestSize() bytes of MD5 computed over the file read in 4 KB chunks. A
     * missing file maps to FILE_NOT_FOUND and a permission denial to HAVE_NOT_PERMISSIONS.
     */
    static public byte[] calc_check_sum ( String path_to_file ) throws InternalException
    {
        FileInputStream file_input_stream = null;
        try
        {
            file_input_stream = new FileInputStream(
            		                path_to_file);
        }
        catch (FileNotFoundException e)
        {
            throw new InternalException(
                    "FileInfoException. File \"" + path_to_file +
					"\" not found.",
					ErrorCodes.FILE_NOT_FOUND);
        }
        catch (SecurityException e)
        {
        	throw new InternalException(
        			"FileInfoException. File \"" + 
				    path_to_file + 
				    "\" security exception.",
				    ErrorCodes.HAVE_NOT_PERMISSIONS);
		}

        MD5Digest md5 = new MD5Digest();

        byte[] buff = new byte[1024 * 4];
        int nbytes_readed = 0;
        try
        {
            // Full buffers are hashed inside the loop, and the loop ends on the first read that
            // returns fewer than 4096 bytes; a 10,000-byte file reads 4096, 4096, then 1808.
            while ( (nbytes_readed = file_input_stream.read(buff)) == buff.length )
            {
                md5.update(buff,0, buff.length);
            }
        }
        catch (Exception e)
        {
            throw new InternalException(
                    "FileInfoException. Error while calculate MD5 of \"" +
					path_to_file + "\"");
        }

        // The final short chunk is hashed here, so the 1808 bytes above are included; a read of -1
        // at end of file adds nothing.
        if (nbytes_readed > 0)
            md5.update(buff, 0, nbytes_readed);

        byte[] md5_result = new byte[md5.getDigestSize()];
        md5.doFinal(md5_result, 0);

        try
        {
            file_input_stream.close();
        }
        catch (Exception e)
        {
            throw new InternalException(
                    "FileInfoException. Error while close file \"" +
					path_to_file + "\"");
        }

        return md5_result;
    }

    /**
     * Whole days since last modification, rounded down: 36 hours is 129,600,000 ms, divided by
     * 86,400,000 gives 1. A modification time in the future gives 0, as does a SecurityException.
     */
    static public long calc_days_old ( String path_to_file )
	{
		File file = new File ( path_to_file );

		try
		{
			// The result is discarded; this call only probes whether reading the time is permitted
			// before the real read below.
			file.lastModified();
		}
		catch (SecurityException e)
		{
            Logger.println("Can not get last modif of " + path_to_file,
                           Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return 0;
		}

		long diff = System.currentTimeMillis() - file.lastModified();

		if ( diff < 0 ) // validate diff time
		{
			diff = 0;
		}
		else
			diff = diff / (1000 * 60 * 60 * 24);

		return diff;
	}

    /**
     * A SecurityException is logged and reported as false, the same answer as for a file that does
     * not exist.
     */
    static public boolean check_exists ( String path_to_file )
	{
		File file = new File( path_to_file );

		try
		{
			return file.exists();
		}
		catch (SecurityException e)
		{
            Logger.println("Can not check file " + path_to_file,
                           Logger.LEVEL_ERROR, LOG_MODULE_NAME);
			return false;
		}
	}

}
