/*
 * Keeps string parameters in an in-memory Properties table that init fills from properties.txt in
 * the directory bound under the data-dir context name and that shutdown writes back to that file.
 * It also resolves file names against a temporary directory read from the same naming context.
 * init has to run first: until then the directory and file name are null, so createTemporaryFile
 * throws, getTemporaryFileRoot returns null and shutdown writes nothing. setParameter and
 * getParameter touch only the table, so a change reaches disk only at shutdown.
 */
package com.zenvotro.sharedlet.framework;

import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.PersistentStoreService;
import com.zenvotro.util.misc.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Persistent store service that keeps its parameters in a properties file
 * inside the session's data directory and hands out files in the session's
 * temporary directory.
 */
public class DefaultPersistentStoreService implements PersistentStoreService {

    /**
     * Naming-context entries read once in init: the temporary directory and the directory that
     * holds the properties file.
     */
    private final static String TEMPDIR_PARAM = "session_param/zenvotro.tempdir";
    private final static String DATADIR_PARAM = "session_param/zenvotro.datadir";
    private final static String SCREEN_WIDTH = "session_param/system.screenwidth";
    private final static String SCREEN_HEIGHT = "session_param/system.screenheight";
    
	private String m_screenWidth = "1024";
	private String m_screenHeight = "768";
	
    private String m_rootTempDirectory;
	
    private Properties m_properties = new Properties();
    /**
     * Full path of the properties file, or null when a lookup in init failed; null turns off both
     * loading and saving.
     */
    private String m_propertiesFileName;

    private Context       m_ctx;
    
  /**
     * Returns a file of the given name inside the temporary directory.
     * The file itself is not created.
     * @throws IOException if no temporary directory is defined
     */
    public File createTemporaryFile(String fileName)
    		throws IOException {
    		
    		// Null before init, or when the temporary-directory lookup in init threw.
    		if (m_rootTempDirectory == null)
    			throw new IOException("No temporary work space defined");
    		
    		return new File(m_rootTempDirectory, fileName);
    	}
    
    public String getTemporaryFileRoot() {
    		// No temporary directory was found in init
    		if (m_rootTempDirectory == null)
    			return null;
    		File file = new File(m_rootTempDirectory);
    		// A relative configured directory is resolved against the process working directory
    		// here, while createTemporaryFile keeps it relative.
    		return file.getAbsolutePath();
    	}
    
    public void init() {
    	
        m_ctx = ContextManager.getInitialContext();

            try {
                // Both lookups share one try, so if the temporary-directory lookup throws, the
                // properties file name is never set and this service stores nothing on disk.
                m_rootTempDirectory = (String) m_ctx.lookup(TEMPDIR_PARAM);
                LogManager.log("PersistentStore", "Found temporary directory at: " + m_rootTempDirectory);        
                // A data directory of "/var/s" gives "/var/s/properties.txt".
                m_propertiesFileName = (String) m_ctx.lookup(DATADIR_PARAM) + "/" + "properties.txt";
                LogManager.log("PersistentStore", "Found properties file: " + m_propertiesFileName);
            }
            
            catch (NamingException e) {
            	LogManager.err("PersistentStore", "Unable to find root temporary directory " + TEMPDIR_PARAM);
            }
            
            if (m_propertiesFileName != null) {
            
		        try {
		            // On a first run with no file, the IOException is logged and the table starts
		            // empty.
		            FileInputStream fis = new FileInputStream(m_propertiesFileName);
		            m_properties.load(fis);
		            fis.close();
		        }
		        catch (IOException e) {
		        	LogManager.err("PersistentStore", "Unable to load peristent parameter file " + m_propertiesFileName);
				}
			}
		}
	

    /* (non-Javadoc)
     * @see com.zenvotro.sharedlet.PersistentStoreService#setParameter(java.lang.String, java.lang.String)
     */
    public void setParameter(String parameter, String value) {
    	
    	// A null value removes the key, because Properties is a Hashtable and put throws
    	// NullPointerException on a null value.
    	if (value == null)
    		m_properties.remove(parameter);
    	
    	else
    		m_properties.put(parameter, value);
    	}
    
    /* (non-Javadoc)
     * @see com.zenvotro.sharedlet.PersistentStoreService#getParameter(java.lang.String)
     */
    public String getParameter(String parameter) {
    		// Returns null for an absent key; the cast holds because both load and setParameter
    		// store only strings.
    		return (String)m_properties.get(parameter);
    	}
    
    public void suspend() {
    	
    	}
        
    public void shutdown() {
    	
        try {
         	if (m_propertiesFileName != null) {
   	            File file = new File(m_propertiesFileName);
 	            // A failed delete is only logged; the FileOutputStream below truncates the
 	            // existing file anyway.
 	            if (file.exists() && !file.delete())
 	            		LogManager.err("PersistentStore", "Unable to delete " + m_propertiesFileName + " prior to rewrite");
 		            
	            FileOutputStream fos = new FileOutputStream(m_propertiesFileName);
	            // Writes every entry currently in the table, including ones loaded at init and
	            // never changed.
	            m_properties.store(fos, "");
	            fos.close();
         	}
       }
        
        catch (IOException e) {
        		LogManager.err("PersistentStore", "Unable to save current persistent parameters", e);
        	}
        
        	}
    
    public void resume() {
            }
}
