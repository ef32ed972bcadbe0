package TordeRex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// An SSLSocketFactory implementation that is designed to configure socket connections with enabled TLS
// protocols and enabled cipher suites
class TlsProtocolSocketFactory extends SSLSocketFactory
{
    /**
     * All sockets come from this factory and are then adjusted by applySocketConfig.
     */
    private SSLSocketFactory	delegate = null;
    private String[]			enabledCipherSuites = null;
    // The mask value for the required TLS versions
    private int tlsVersionMask = 0;

    // Constructor
    public TlsProtocolSocketFactory(String cipherSuites, int tlsVersions, SSLSocketFactory baseSocketFactory)
    {
        if (baseSocketFactory == null) {
            // Use the default SSL socket factory created by the system
            this.delegate = (SSLSocketFactory)SSLSocketFactory.getDefault();
        }
        else {
            this.delegate = baseSocketFactory;
        }
        // A null, empty or "*" list leaves the delegate's default cipher suites in place.
        if ((cipherSuites != null) && (cipherSuites.length() > 0) && (!cipherSuites.equalsIgnoreCase("*")) ) {
            // A list of cipher suites to use for this connection.
            // The suites are delimited by the character ";".
            this.enabledCipherSuites = cipherSuites.split(";");
        }
        // A mask of 0 leaves each socket's default protocols unchanged.
        this.tlsVersionMask = tlsVersions;
    }

    // Constructor
    public TlsProtocolSocketFactory()
    {
        // Uses the system default factory with no cipher or protocol overrides.
        this(null,0,null);
    }


    // This utility function is used to return a list of effective TLS versions (in string format)
    public static String[] filterSupportedProtocols(int mask,String[] tlsVersions)
    {
        Vector effectiveVersions = new Vector();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<TlsVersions.masks.length;i++) {
            if ((mask & TlsVersions.masks[i]) != 0) {
                int len = sb.length();
                for (int j=0;j<tlsVersions.length;j++) {
                    if (TlsVersions.names[i].equals(tlsVersions[j])) {
                        effectiveVersions.addElement(TlsVersions.names[i]);
                        sb.append((sb.length() > 0) ? "; " + TlsVersions.names[i] : TlsVersions.names[i]);
                        break;
                    }
                }
                if (len != sb.length())
                    continue;
            }
        }
        // No TLS support found. Raise an error.
        if (sb.length() == 0) {
            Exception ex = new Exception("The specified TLS versions are not supported in this runtime environment.");
            throw new DriverRuntimeException(ex);
        }
        // Return the new list of TLS protocols
        return (String[])effectiveVersions.toArray(new String[effectiveVersions.size()]);
    }

    // Override some required methods originating SSLSocketFactory
    @Override
    public String[] getDefaultCipherSuites()
    {
        return this.delegate.getDefaultCipherSuites();
    }
    @Override
    public String[] getSupportedCipherSuites()
    {
        return this.delegate.getSupportedCipherSuites();
    }

    // This function allows to assign Cipher Suites to a given SSLSocket object
    private void applySocketConfig(SSLSocket sock)
    {
        // Cipher suites are set before protocols. Each is applied only when configured.
        if ((this.enabledCipherSuites != null) && (this.enabledCipherSuites.length > 0) ) {
            sock.setEnabledCipherSuites(this.enabledCipherSuites);
        }
        if (this.tlsVersionMask != 0) {
            String[] supportedProtocols = filterSupportedProtocols(this.tlsVersionMask,sock.getSupportedProtocols());
            if ((supportedProtocols != null) && (supportedProtocols.length > 0)) {
                sock.setEnabledProtocols(supportedProtocols);
            }
        }
    }

    // Each socket created by the delegate gets the configured cipher suites and protocols
    @Override
    public Socket createSocket(Socket s,String host,int port,boolean autoClose) throws IOException {
        // Every createSocket overload configures the socket before returning it, so none reaches
        // the caller with delegate defaults. The cast assumes the delegate returns an SSLSocket.
        SSLSocket sock = (SSLSocket)this.delegate.createSocket(s,host,port,autoClose);
        applySocketConfig(sock);
        return sock;
    }
    @Override
    public Socket createSocket(String host,int port) throws IOException, UnknownHostException {
        SSLSocket sock = (SSLSocket)this.delegate.createSocket(host,port);
        applySocketConfig(sock);
        return sock;
    }
    @Override
    public Socket createSocket(String host,int port,InetAddress localHost,int localPort)throws IOException, UnknownHostException {
        SSLSocket sock = (SSLSocket)this.delegate.createSocket(host,port,localHost,localPort);
        applySocketConfig(sock);
        return sock;
    }
    @Override
    public Socket createSocket(InetAddress host,int port) throws IOException {
        SSLSocket sock = (SSLSocket)this.delegate.createSocket(host,port);
        applySocketConfig(sock);
        return sock;
    }
    @Override
    public Socket createSocket(InetAddress address,int port,InetAddress localAddress,int localPort) throws IOException {
        SSLSocket sock = (SSLSocket)this.delegate.createSocket(address,port,localAddress,localPort);
        applySocketConfig(sock);
        return sock;
    }
}
