package tomtom.platform;

/**
 * Holds the add-on revision only.
 */
public class Build {
    /**
     * ADDON_REVISION is a compile-time constant, so callers inline it. Changing it takes effect
     * only after callers recompile.
     */
    public Build() { throw new RuntimeException("stub"); }

    /**
     * Revision of the platform add-on.
     */
    public static final int ADDON_REVISION = 0;
}
