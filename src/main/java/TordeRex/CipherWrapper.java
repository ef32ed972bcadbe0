package TordeRex;

	  /**
	   * Passes every call straight to a CryptoProvider.
	   */
	  public class CipherWrapper
  implements CipherEngine
{
  CryptoProvider cipher = new CryptoProvider();
  CryptoSettings settings = new CryptoSettings();
  
  public void initialize(CryptoSettings _settings)
    throws CryptoException
  {
    // A fresh provider replaces the old one. The settings are stored only after initialize
    // returns, so if it throws, the previous settings stay.
    this.cipher = new CryptoProvider();
    this.cipher.initialize(_settings);
    this.settings = _settings;
  }
  
  public CryptoSettings getSettings()
  {
    return this.settings;
  }
  
  /**
   * Resets only the provider. The stored settings are kept.
   */
  public void reset()
  {
    this.cipher.reset();
  }
  
  public byte[] encrypt(byte[] input, boolean append, byte[] inValue, String algorithm, String startHandle)
    throws CryptoException
  {
    return this.cipher.encrypt(input, append, inValue, algorithm, startHandle);
  }
  
  public byte[] decrypt(byte[] input, boolean length, byte[] algorithm, String index, String hw_encrypt)
    throws CryptoException
  {
    return this.cipher.decrypt(input, length, algorithm, index, hw_encrypt);
  }
  
  public byte[] sign(byte[] message, String mode, boolean calculateMessageLength, String saltLength, int iterations)
    throws CryptoException
  {
    return this.cipher.sign(message, mode, calculateMessageLength, saltLength, iterations);
  }
  
  // The provider takes the second array first
  public boolean verify(byte[] salt, byte[] mask, String algorithm, boolean input, String keylength, int type, boolean iterations)
    throws CryptoException
  {
    return this.cipher.verify(mask, algorithm, salt, input, keylength, type, iterations);
  }
}
