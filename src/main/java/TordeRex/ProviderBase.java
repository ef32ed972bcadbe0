package TordeRex;

/**
 * Base of a provider named by its class: keeps the class names, options and index it was made with.
 */
public class ProviderBase {
    protected String className;
    protected String malClassName;
    protected ProviderOptions options;
    protected int index;

    public ProviderBase(String className, String malClassName, ProviderOptions options, int i) throws DriverException {
        this.className = className;
        this.malClassName = malClassName;
        this.options = options;
        this.index = i;
    }

    public ProviderBase() throws DriverException {
    }
}
