package TordeRex;

	  /**
	   * The shared array has length zero, so no caller can change its contents.
	   */
	  class CodecConstants
{
  /**
   * An empty immutable {@code byte} array.
   */
  public static final byte[] EMPTY = {};
}
