/*
 * Provider whose constructors pass straight to ProviderBase; its static helpers wrap a Handle in a
 * DefaultHandleWrapper and return null from resolveName for any input.
 */
package TordeRex;

public class SqlFactory extends ProviderBase {
    public static HandleWrapper wrap(Handle handle) {
        return new DefaultHandleWrapper(handle);
    }

    public SqlFactory(String className, String malClassName, ProviderOptions options, int i) throws DriverException {
        super(className, malClassName, options, i);
    }

    public SqlFactory() throws DriverException {
    }

    public static String resolveName(String className) {
        return null;
    }
}
