package valrebex;

/**
 * Name and version of this library.
 */
public class SoftwareInfo {
    public static final String NAME = "nalib";
    public static final String VERSION = "1.0";

    public String getInfo() {
        return NAME + " " + VERSION;
    }
}
