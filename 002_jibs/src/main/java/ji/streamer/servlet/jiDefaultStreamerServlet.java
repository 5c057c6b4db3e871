package ji.streamer.servlet;

import jibs.LoaderServlet;

/**
 * Behaviour comes from LoaderServlet. This class only supplies two names and a log name.
 */
public class jiDefaultStreamerServlet extends LoaderServlet
{
	private static final long serialVersionUID = 1L ;
	
	public jiDefaultStreamerServlet()
	{
		super( "app.streamer.servlet", "jiInternalDefaultStreamerServlet") ;
	}

	@Override
	protected String getLogName() 
	{
		return "Streamer" ;
	}	
}
