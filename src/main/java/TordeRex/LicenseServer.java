/*
 * Every call throws a 403 DriverException naming the procedure, so a licence request never
 * succeeds.
 */
package TordeRex;

/**
 * Stands in for the licence server that SYS_ACTIVATELICENSE and SYS_INSTALLTRIALLICENSE reach. It
 * refuses every request: no key, name, date or setting passes it, and no licence file is written.
 */
public class LicenseServer {

    public static void request(String procedure) throws DriverException {
        throw new DriverException("403", "The licence server refused " + procedure + ": no licence can be activated or installed.");
    }
}
