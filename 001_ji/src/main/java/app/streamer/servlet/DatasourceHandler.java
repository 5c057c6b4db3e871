/*
 * Collects the parameters of the first "datasource" element and passes them to DataSourceFactory
 * through a ProgressListener whose lookup returns a collected value or the caller's default.
 */
package app.streamer.servlet;

import ji.document.datasource.DataSource;
import ji.document.datasource.DataSourceFactory;
import ji.logging.jiLogger;

import startji.logging.jiLogManager;
import startji.util.ProgressListener;

public class DatasourceHandler extends ParameterXmlHandler {

    public DatasourceHandler() {
        super("datasource");
    }

    public DataSource getDatasource(final jiLogger logger) {
        // The logger is also handed over as the source logger only while jiLogManager.isTrace(24)
        // holds.
        jiLogger sourceLogger = jiLogManager.isTrace(24) ? logger : null;
        return DataSourceFactory.create(null, new ProgressListener(){

			public String getParameterWithDefault(String name, String defaultValue) {
				
				// Reads the handler's live parameters table at call time, so values parsed later
				// are still seen.
				String value = (String) parameters.get(name);
				return value == null ? defaultValue : value;
			}}, sourceLogger, logger);

    }
}
