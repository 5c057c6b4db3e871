package ji.server.burner;

import ji.server.control.ControlRedactionRequest;
import view.util.ConfigStore;

/**
 *  Burn task definition
 */
public class RedactionBurner extends ScheduledBurnProcessor {


	/**
	 * Constructor
	 *
	 * @param ps the configuration
	 * @param rf the redaction server
	 * @throws BurnException If the processor could not be created
	 */
	public RedactionBurner(ConfigStore ps, RedactionController rf)
	   throws BurnException
	{
		super(ps, rf);
		// attach accepts only state 4, so setting it here lets attach work straight after
		// construction.
		this.state = 4 ;
	}

	public void attach(ControlRedactionRequest request)
		throws BurnException
	{
		jiScheduledBurn burn = request.findScheduledBurn();
		// The redaction runs synchronously on the calling thread. Any other state fails with "not
		// running".
		if (this.state==4) {
			(new RedactionTask(burn.getId(),
								request.validateDocumentId(this.redactionUrl),
								request.validateDocumentId(this.uploadUrl),
								manager, burn, request.getResponseWriter(), request.getCookies())).burn();
			return;
		}
		throw new BurnException("not running");
	}

	@Override
	public synchronized int start() throws ServerException {
		return state;
	}

	@Override
	public void prepare() throws Exception {

	}

	@Override
	protected void cleanup() {

	}
}
