/*
 * Lazily creates one shared TransformerFactory. Both static methods reach the synchronized
 * createFactory through the singleton created at class load, which builds the factory on the first
 * call and returns the stored one afterwards.
 */
package ji.server.util.cl;

import javax.xml.transform.TransformerFactory;

import ji.logging.jiLogger;

/**
 * singleton holder for an XML TransformerFactory that is created once
 */
public class XMLTransformerFactory 
{
	private static XMLTransformerFactory instance = new  XMLTransformerFactory();
	
	/**
	 * XML TransformerFactory, created on first request
	 */
    private TransformerFactory factory = null;
    
    /**
     * create the TransformerFactory once; later calls return the same object
     */
    private final synchronized TransformerFactory createFactory(jiLogger logger) 
    {
    	// If creation fails, the field stays null, so null is returned and the next call tries
    	// again.
    	if (factory==null) 
    	{
    		try 
    		{    			
    			// Catching Throwable also covers errors, which are reported on standard error and,
    			// when a logger is given, to the logger.
    			factory = TransformerFactory.newInstance();	
				System.out.println("XML TransformerFactory Created");
		    	if( logger != null )
		    	logger.log("XML TransformerFactory Created");
    		} 
    		catch (Throwable t) 
    		{
    			String logMessage = "Could not create XML TransformerFactory";
    			String possibleSolution = "Possible solution: add listener ji.server.jiServerInitialisationListener to web.xml";
    			System.err.println(logMessage);
    			System.err.println(possibleSolution);
    			t.printStackTrace();
    			if (logger!=null) {
    				logger.log(logMessage);
    				logger.log(possibleSolution, t);
    			}
    		}    		
    	} 
    	else 
    	{
    		if( logger != null )
    			logger.log("Already Created XML TransformerFactory");	
    	}
    	return factory;
    }
    
    public final static TransformerFactory initialiseTransformerFactory(jiLogger logger) 
    {
		if (instance!=null)
		{
			return instance.createFactory(logger);
		}
		return null;
    }
    
    public final static TransformerFactory getTransformerFactory(jiLogger logger) 
    {
		return initialiseTransformerFactory(logger);
    }
	
}
