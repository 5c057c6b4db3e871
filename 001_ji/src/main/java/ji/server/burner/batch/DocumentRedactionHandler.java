package ji.server.burner.batch;

import java.io.File;

import ji.parser.xml.tag.jiMessageNode;
import ji.server.burner.BurnException;
import ji.server.burner.BurnManager;
import ji.server.burner.BurnMarker;
import ji.server.burner.RedactionConfiguration;
import ji.server.burner.jiScheduledBurn;
import view.util.ConfigStore;

/**
 * Handler for the redaction of statically scheduled documents.
 */
public class DocumentRedactionHandler extends AbstractBatchScheduler
{
	// constants to identify the various directories used by the scanning thread
	static final String DIRECTORY_KEYS[] = {"repository.root.dir", "doc.burn.dir", "static.document.dir", "dynamic.document.dir",  "failed.burn.dir", "completed.burn.dir", "deleted.dir", "scheduled.document.dir", "cancelled.burn.dir", "doc.template.dir"};
	/**
	 * Keys are in the same order as DIRECTORY_KEYS, which fills dirs by index: dirs[2] is
	 * static.document.dir, dirs[7] scheduled.document.dir and dirs[8] cancelled.burn.dir.
	 */
	static final String DIRECTORY_DEFAULTS[][] = {
		{"repository.root.dir", null},						// root directory of the repository
		{"doc.burn.dir", "burnt/scheduled"},				// directory where scheduled burns are stored
		{"static.document.dir", "documents"},				// relative path to documents which can be statically included in a burn policy
		{"dynamic.document.dir", "dynamic"},				// relative path to documents which can only be selected dynamically
		{"failed.burn.dir", "origDocBurnFailure"},			// directory for original documents whose burn failed
		{"completed.burn.dir", "origDocBurnSuccess"},		// directory for original documents whose burn succeeded
		{"deleted.dir", "deleted"},							// directory where deleted documents are stored
		{"scheduled.document.dir", "scheduled"},			// relative path to documents scheduled for redaction
		{"cancelled.burn.dir", "cancelled"},				// directory where cancelled scheduled documents are moved
		{"doc.template.dir", "templates"},					// directory for document templates
	};

	private static final String DOCUMENT_STORE_KEYS[] = {"documentStoreList"};

	// file access to the required directories
	private File dirs[];


	@Override
	public String[][] getParameterConfig()
	{
		// Adds the directory defaults to the parameters of the parent class.
		return (super.mergeConfig (super.getParameterConfig(), DocumentRedactionHandler.DIRECTORY_DEFAULTS));
	}


	@Override
	public void initialise (ConfigStore store, BurnMarker burnMarker) throws BurnException
	{
		super.initialise (store, burnMarker);

		// check all directories are valid
		BurnManager.InitState state = new BurnManager.InitState ();

		// get all or part of the directories to initialise
		this.dirs = new File[DIRECTORY_KEYS.length];

		// A true result leads to throwErrors with the messages collected in state.
		if (createDirectories (state, DIRECTORY_KEYS, this.dirs, store))
		{
			throwErrors (state.messages);
		}
	}


	@Override
	public void close() throws BurnException
	{
		super.close();

		// release the directory objects
		if (this.dirs != null)
		{
			for (int i=0;i<this.dirs.length;++i)
			{
				this.dirs[i] = null;
			}
		}
	}


	/**
	 * Move the documents of the cancelled job to the cancelled directory.
	 */
	public void redactionCancelled (jiScheduledBurn scheduledBurn) throws BurnException
	{
		File srcFile = null;

		// note this is only for static redaction
		String baseNames[] = scheduledBurn.getDocumentIds();

		// A document that is missing or cannot be moved is only logged, and the loop goes on to
		// the next one.
		for (int i=0;i<baseNames.length;++i)
		{
			srcFile = new File (this.dirs[7], baseNames[i]);

			if (srcFile.exists())
			{
				if (!srcFile.renameTo (new File (this.dirs[8], srcFile.getName())))
				{
					logging.log ("Cancelled schedule document could not be moved:  " + srcFile.getName());
				}
			}

			else
			{
				logging.log ("Cancelled schedule document not found:  " + srcFile.getName());
			}
		}
	}


	/**
	 * Called when a redaction has completed; nothing to do here.
	 */
	public void redactionCompleted (jiScheduledBurn scheduledBurn) throws BurnException
	{
	}


	/**
	 * Process a document redaction.
	 */
	@Override
	public void redact (jiScheduledBurn scheduledBurn) throws BurnException
	{
		File srcFile;
		String baseNames[] = scheduledBurn.getDocumentIds();
		boolean docMissing[] = new boolean[baseNames.length];
		boolean hasMissing;

		// multiple documents to redact - move them to the scheduled directory
		hasMissing = false;
		srcFile = null;

		// Each document must end up in the scheduled directory. One already there is left alone;
		// otherwise it is moved from the static document directory.
		for (int i=0;i<baseNames.length;++i)
		{
			srcFile = new File (this.dirs[7], baseNames[i]);

			// check the document is not in the scheduled folder already
			if (!srcFile.exists())
			{
				// look in the static document directory
				srcFile = new File (this.dirs[2], baseNames[i]);

				// if found then move it to the scheduled directory
				if (srcFile.exists())
				{
					docMissing[i] = false;

					// A failed rename adds message 1403 but does not count the document as
					// missing.
					if (!srcFile.renameTo (new File (this.dirs[7], baseNames[i])))
					{
						// can't move file - fail
						log ("Could not move document: " + srcFile.getAbsolutePath());
						scheduledBurn.addStatusMessage (new jiMessageNode (1403, srcFile.getName()), 100);
					}
				}

				else
				{
					docMissing[i] = true;
					hasMissing = true;
				}
			}

			else
			{
				docMissing[i] = false;
			}
		}

		// report document missing
		if (hasMissing)
		{
			// Missing names are joined with ", ". For example, missing "a" and "c" gives "a, c"
			// with code 1424, while a single missing document uses 1401.
			int count = 0;
			boolean first = true;
			StringBuffer buffer = new StringBuffer();

			// list missing documents
			for (int i=0;i<docMissing.length;++i)
			{
				if (docMissing[i])
				{
					count++;

					if (!first)
					{
						buffer.append (", ");
					}

					buffer.append (baseNames[i]);
					first = false;
				}
			}

			// single or multiple error code
			if (count == 1)
			{
				// saveScheduledBurn does not save a burn whose status is 102.
				scheduledBurn.addStatusMessage (new jiMessageNode (1401, buffer.toString()), 102);
			}

			else
			{
				scheduledBurn.addStatusMessage (new jiMessageNode (1424, buffer.toString()), 102);
			}
		}
	}


	/**
	 * No configuration is needed, so this is always true and getConfiguration returns null.
	 */
	public boolean isConfigured()
	{
		return (true);
	}


	public RedactionConfiguration getConfiguration()
	{
		return (null);
	}
}
