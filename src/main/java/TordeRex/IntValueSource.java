/*
 * An IntSource that returns the constructor's int on every getValue call.
 */
package TordeRex;

	  class IntValueSource
  extends IntSource
{
  private int value = 0;
  
  public IntValueSource(int rhs)
  {
    this.value = rhs;
  }
  
  public int getValue()
    throws Exception
  {
    return this.value;
  }
}
