/*
 * Implements CipherEngine by forwarding every call to a CryptoProvider field and keeping the
 * settings last given to initialize. Before initialize runs, calls reach a provider built without
 * settings and getSettings returns a default CryptoSettings.
 */
package TordeRex;

	  public class CipherWrapper
  implements CipherEngine
{
  CryptoProvider cipher = new CryptoProvider();
  CryptoSettings settings = new CryptoSettings();
  
  public void initialize(CryptoSettings _settings)
    throws CryptoException
  {
    // A new provider replaces the old one before it is initialized; settings changes only after
    // provider initialization returns, so a throw leaves the old settings paired with the new
    // provider.
    this.cipher = new CryptoProvider();
    this.cipher.initialize(_settings);
    this.settings = _settings;
  }
  
  public CryptoSettings getSettings()
  {
    return this.settings;
  }
  
  public void reset()
  {
    this.cipher.reset();
  }
  
  public byte[] encrypt(byte[] input, boolean prefixIv, byte[] iv, String transformation, String provider)
    throws CryptoException
  {
    return this.cipher.encrypt(input, prefixIv, iv, transformation, provider);
  }
  
  public byte[] decrypt(byte[] input, boolean ivPrefixed, byte[] iv, String transformation, String provider)
    throws CryptoException
  {
    return this.cipher.decrypt(input, ivPrefixed, iv, transformation, provider);
  }
  
  public byte[] sign(byte[] message, String algorithm, boolean pss, String pssDigest, int pssSaltLength)
    throws CryptoException
  {
    return this.cipher.sign(message, algorithm, pss, pssDigest, pssSaltLength);
  }
  
  // The provider takes the second array first
  public boolean verify(byte[] signature, byte[] message, String algorithm, boolean pss, String pssDigest, int pssSaltLength, boolean strict)
    throws CryptoException
  {
    return this.cipher.verify(message, algorithm, signature, pss, pssDigest, pssSaltLength, strict);
  }
}
