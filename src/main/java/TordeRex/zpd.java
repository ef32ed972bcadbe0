/*
 * Context contract. The key passed to a(key) is the one hnb.d() holds, and the result comes back
 * as an hjb.
 */
package TordeRex;

/**
 * The context fields are built in: k() tells whether values are kept as written, a(key) gives the
 * value of a parameter.
 */
interface zpd {
    boolean k();

    hjb a(String key) throws Exception;
}
