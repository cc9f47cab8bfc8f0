package cfm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java Properties saved to a file on disk.
 */
public class FileProperties {

    private final Properties properties = new Properties();
    private final String propertiesFile;
    private final String defaultsFile;

    /**
     * Creates a new instance of Configuration
     *
     * @param fileName Name of the configuration file
     * @param defaultsFileName Name of the resource bundle holding the defaults, or null
     */
    public FileProperties(final String fileName, final String defaultsFileName) {
        this.propertiesFile = fileName;
        this.defaultsFile = defaultsFileName;
        reload();
    }

    /**
     * Restores the Configuration from the file system. If the file cannot be
     * read and a defaults bundle was given, one is created and populated with
     * the defaults from that bundle.
     */
    public final void reload() {

        // The stream is opened in the try so a missing file is handled like a corrupt one; the
        // finally block closes it whichever way the load ends.
        InputStream is = null;
        try {
            is = new FileInputStream(propertiesFile);
            properties.load(is);
        } catch (IOException ex) {
            //config file wasn't found or is corrupt, so create one
            if (defaultsFile == null) {
                // With no defaults bundle the properties stay as loaded so far, which may be
                // empty, and no file is written.
                return;
            }
            // Throws MissingResourceException if the bundle cannot be found, so a bad defaults
            // name fails the constructor.
            ResourceBundle rb = ResourceBundle.getBundle(defaultsFile);
            Enumeration<String> configKeys = rb.getKeys();
            // Filling and writing happen under one lock so a concurrent synchronized setProperty
            // cannot save a half-populated set.
            synchronized (this) {
                while (configKeys.hasMoreElements()) {
                    String k = configKeys.nextElement();
                    properties.setProperty(k, rb.getString(k));
                }
                // The defaults are written straight away so the next reload finds a readable file;
                // a write failure surfaces as IllegalStateException.
                createBackingFile();
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    private void createBackingFile() {
        OutputStream os = null;
        try {
            os = new FileOutputStream(propertiesFile);
            properties.store(os, null);
        } catch (Exception ex) {
            throw new IllegalStateException("unable to save Config file", ex);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Unlike createBackingFile, this logs write failures and returns, so a failed save leaves
     * memory and disk out of step.
     */
    private void safeSaveToFile() {
        //errors are logged rather than thrown
        OutputStream os = null;
        try {
            os = new FileOutputStream(propertiesFile);
            properties.store(os, null);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    public synchronized String getProperty(final String key) {
        return properties.getProperty(key);
    }

    public synchronized String getProperty(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Not synchronized; the returned view reflects the underlying Properties at the time it is
     * read.
     */
    public Enumeration<?> propertyNames() {
        return properties.propertyNames();
    }

    public Set<String> stringPropertyNames() {
        return properties.stringPropertyNames();
    }

    /**
     * Throws NullPointerException on a null value, before anything is stored.
     */
    public synchronized Object setProperty(final String key, final String value) {
        final String result = (String) properties.setProperty(key, value);
        //only save if we have a change
        if (!value.equals(result)) {
            safeSaveToFile();
        }
        return result;
    }
}
