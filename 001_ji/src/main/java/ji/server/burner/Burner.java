package ji.server.burner;

/**
 * The server-side burn engine (jiBurner): a burnable document with the server's configuration,
 * parameters and listener.
 */
public interface Burner extends BurnDocument
{
}
