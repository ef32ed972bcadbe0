/*
 * Both constructors have empty bodies, so no argument is kept and neither ever throws the
 * DriverException it declares.
 */
package TordeRex;

/**
 * Base of a provider named by its class; nothing reads the class names, options or index it is made with.
 */
public class ProviderBase {
    public ProviderBase(String className, String malClassName, ProviderOptions options, int i) throws DriverException {
    }

    public ProviderBase() throws DriverException {
    }
}
