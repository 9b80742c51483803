package org.zalmevio.tool.jhove_1_1;

import edu.harvard.hul.ois.jhove.AgentType;

import java.io.File;
import java.net.URI;

/**
 * Values shared by the ZIP-ptc and GZIP-ptc modules.
 */
public final class PTC_Jhove_Constants {

    /** Agent type of the vendor that the no-argument module constructors name */
    public static final AgentType PORTICOAGENTTYPE = AgentType.NONPROFIT;

    /** Scheme prefix of a file URI */
    private static final String FILE_SCHEME = "file:";

    private PTC_Jhove_Constants() {
    }

    /**
     * Returns the rights statement of a module.
     *
     * @param year Copyright year
     */
    public static String RIGHTS(String year) {
        return "Copyright " + year + " by Example Archive.";
    }

    /**
     * Returns the file that a RepInfo URI names. JHOVE passes a plain path through as given, and a
     * <code>file:</code> argument as that URI string.
     *
     * @param uriString A <code>file:</code> URI or a path
     */
    public static File makeFileFromUriString(String uriString) {
        if (uriString.startsWith(FILE_SCHEME)) {
            return new File(URI.create(uriString));
        }
        return new File(uriString);
    }
}
