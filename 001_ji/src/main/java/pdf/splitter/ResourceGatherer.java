package pdf.splitter;

import java.util.Set;

/**
 * Collects the resource names a content stream uses while a PageWalker runs it.
 */
public interface ResourceGatherer
{
	Set getUsedResources();
}
