/*
 * Stand-in helper, not vendor code: reads the data file that feeds the stand-ins of the PSAM
 * module (speedatacom.a3310libs) and the contactless reader (com.speedata.r6lib). The file is the
 * .properties file named by the system property ktp.card; see stubs/ktp-card.properties.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class KtpCardFile {

    /**
     * The file's keys, or null when there is no file (no SAM card and no KTP-el card).
     */
    public static Properties load() {
        String path = System.getProperty("ktp.card");
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            Properties values = new Properties();
            values.load(in);
            return values;
        } catch (IOException e) {
            return null;
        }
    }
}
