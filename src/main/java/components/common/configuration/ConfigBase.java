/*
 * Decides whether a config must be synchronised. It tests in order: a new object, a missing client
 * timestamp, a missing own timestamp (which means no sync), an own timestamp newer than the
 * client's, and then a server change recorded under this class's simple name.
 */
package components.common.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.config.Config;
import components.common.objectchanges.ObjectChangesList;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement 
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ConfigBase extends Config {
	
	public boolean needsSync(boolean isNew, ObjectChangesList onServer, Timestamp timestampOnClient)
			throws InterruptedException {

		if(isNew)
			return true;
		
		if (timestampOnClient==null)
			return true;
		
		if (recordTimestamp == null)
			return false;
		
		if (recordTimestamp.compareTo(timestampOnClient)>0)
        	return true;	
		
		String typeName = getClass().getSimpleName();
		// The lookup passes null for the id and the runtime simple class name, such as
		// DatabaseConfig for that subclass.
		if (onServer.hasChange(null, typeName))
			return true;
		
		return false;
	}

}
