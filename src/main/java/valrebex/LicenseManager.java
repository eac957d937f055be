package valrebex;

/**
 * The licence settings a reader manager hands to CardReader.connect: the check (always on), the
 * licence file and the key (the library code).
 */
public class LicenseManager {
    /** The licence file named by openLibNA. */
    public static volatile String licenseFile = "";
    public final String code;

    public LicenseManager(String code) {
        this.code = code;
    }

    public static LicenseManager load(String code) {
        return new LicenseManager(code);
    }

    public boolean isVerifyEnabled() {
        return true;
    }

    public String getLicenseTag() {
        return licenseFile;
    }

    public String getKeyText() {
        return code;
    }
}
