package TordeRex;

/**
 * Options a provider is made with.
 */
public class ProviderOptions {
}
