/*
 * Single-method callback that onEvent hands a RedactionProcessorThread.
 */
package ji.server.burner;

public interface BurnCallback
{
	public void onEvent(RedactionProcessorThread t);
}
