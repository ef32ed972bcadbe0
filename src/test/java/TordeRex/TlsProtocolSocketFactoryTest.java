/*
 * Checks that filterSupportedProtocols keeps only the protocols that are both selected in a bit
 * mask and offered by the runtime, and throws when none are left.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TlsProtocolSocketFactoryTest {
    /**
     * ORs the TlsVersions mask of each listed name; a name missing from TlsVersions.names adds
     * nothing.
     */
    private static int mask(String... names) {
        int mask = 0;
        for (int i = 0; i < TlsVersions.names.length; i++) {
            if (Arrays.asList(names).contains(TlsVersions.names[i])) {
                mask |= TlsVersions.masks[i];
            }
        }
        return mask;
    }

    @Test
    void keepsOnlyWantedProtocolsTheRuntimeSupports() {
        String[] supported = {"TLSv1.3", "TLSv1.2", "SSLv2Hello"};
        // TLSv1 is wanted but unsupported and SSLv2Hello supported but unwanted, so both are
        // dropped, and the result's order differs from the supported array's.
        assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3"},
                TlsProtocolSocketFactory.filterSupportedProtocols(mask("TLSv1", "TLSv1.2", "TLSv1.3"), supported));
    }

    @Test
    void failsWhenNoWantedVersionIsSupported() {
        DriverRuntimeException ex = assertThrows(DriverRuntimeException.class,
                () -> TlsProtocolSocketFactory.filterSupportedProtocols(mask("SSLv3", "TLSv1"), new String[] {"TLSv1.2"}));
        assertTrue(ex.getMessage().contains("not supported"));
    }
}
