package tomtom.platform;

/** Additional location definitions */
public class LocationXtra {
    /**
     * Constant holder. The constructor throws RuntimeException, and GET_PROVIDER_VERSION pairs
     * with PROVIDER_VERSION_PARAM.
     */
    public LocationXtra() {
        throw new RuntimeException("stub");
    }

    /**
     * Command to get the provider info.
     *
     * @see #PROVIDER_VERSION_PARAM
     */
    public static final String GET_PROVIDER_VERSION = "getVersion";
    
    /**
     * Name of the extra bundle parameter to the {@link #GET_PROVIDER_VERSION} command
     * containing the version information of the provider.
     *
     * @see #GET_PROVIDER_VERSION
     */
    public static final String PROVIDER_VERSION_PARAM = "version";
}
