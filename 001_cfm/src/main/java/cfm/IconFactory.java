package cfm;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Caching factory for loading {@link ImageIcon}s from the classpath. In case
 * the same icon is required from various places in the UI, the factory will
 * return a reference to the cached {@link ImageIcon} rather than creating a new
 * one.
 *
 */
public class IconFactory {

    /**
     * Keyed by the "resources/"-prefixed file name, so different descriptors that map to one file
     * share an icon. HashMap is unsynchronized, so concurrent get calls need outside locking.
     */
    private final HashMap<String, ImageIcon> ICON_MAP = new HashMap<String, ImageIcon>();
    private final ResourceBundle resources;

    /**
     * @param bundleLocation the location of the resource bundle to be used.
     * This resource bundle should contain {@code <filekey,filename>} pairs used
     * by the application in a sub-directory of the package where it's being
     * called. Thus, in a bundle "foo.properties", there may be an entry
     * "about=about.gif".
     */
    public IconFactory(final String bundleLocation) {
        resources = ResourceBundle.getBundle(bundleLocation);
    }

    public IconFactory(final ResourceBundle resourceBundle) {
        resources = resourceBundle;
    }

    /**
     * Instantiate an {@link IconFactory} which does NOT perform filename
     * lookups from a resource bundle.
     */
    public IconFactory() {
        this.resources = null;
    }

    /**
     * @param descriptor used to look up the actual filename. This should be
     *                   used with resource bundles which contain
     *                   {@code <filekey, filename>} pairs for internationalized
     *                   applications.
     * @return an {@link ImageIcon} for the the file name. Note, the file name
     *         should be the un-localized version; however, the actual file name
     *         passed in will be localized
     *         if it is a resource bundle was used during instantiation.
     *
     */
    public ImageIcon get(final String descriptor) {

        return get(descriptor, Locale.getDefault());
    }

    /**
     * The locale argument is unused; localisation comes only from the bundle chosen at
     * construction.
     */
    private ImageIcon get(final String descriptor, final Locale locale) {

        String fileName = getLocalizedFilename(descriptor);

        fileName = "resources/" + fileName;

        ImageIcon result = ICON_MAP.get(fileName);

        if (result == null) {
            result = new ImageIcon(getUrlFromFileName(fileName));
            ICON_MAP.put(fileName, result);
        }

        return result;
    }

    private String getLocalizedFilename(String fileDescriptor) {

        String fileName;
        if (resources != null) {
            // ResourceBundle.getString throws MissingResourceException for an unknown key rather
            // than returning null.
            fileName = resources.getString(fileDescriptor);
        } else {
            fileName = fileDescriptor;
        }

        // Rejects an empty mapping, for example "about=" in the bundle.
        if ((fileName == null) || (fileName.length() < 1)) {
            throw new IllegalArgumentException("file descriptor, did not produce a file name."
                    + "  fileDescriptor = " + fileDescriptor);
        }
        return fileName;
    }

    private URL getUrlFromFileName(String fileName) throws IllegalArgumentException {
        // The path is resolved relative to MasterTask's package, so "about.gif" is loaded from
        // "<package of MasterTask>/resources/about.gif".
        URL imageUrl = MasterTask.class.getResource(fileName);

        if (imageUrl == null) {
            throw new IllegalArgumentException("fileName is not a valid file. :  fileName = " + fileName);
        }
        return imageUrl;
    }

    /**
     * @return every icon in the cache.
     */
    public Collection<ImageIcon> getAllIcons() {

        // A live view of the cache, not a copy.
        return ICON_MAP.values();
    }
}
