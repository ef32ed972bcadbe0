/*
 * Final checked exception with only the implicit no-argument constructor and no message.
 */
package TordeRex;

final class CodecException extends Exception
{
}
