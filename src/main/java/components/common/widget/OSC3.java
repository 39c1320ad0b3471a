/*
 * Keeps a session with a remote service over HTTPS. connectOSC3 or connectDevice posts a small
 * JSON body and, on a 204 answer, stores the name=value pairs from its Set-Cookie headers in the
 * shared cookies map. sendData and getData then send that map with each request, so a connect call
 * has to run first on the same instance. A stored JSESSIONID cookie is what counts as a successful
 * connect.
 */
package components.common.widget;

import components.base.net.HTTPSConnection;
import components.common.mapper.JSONMapper;

import java.net.CookieHandler;
import java.util.HashMap;
import java.util.Map;

@Deprecated 
public class OSC3 {	
	private Map<String, String> cookies = new HashMap<String, String>();
	
	
	public int connectOSC3(String url, String agentid, String license) throws Exception {
		String body = "{";
		body += "\"agentid\":\"" + agentid + "\",";
		body += "\"license\":\"" + license + "\"}";
		
		
		HTTPSConnection hc = new HTTPSConnection();
		// Clears the JVM-wide default cookie handler, so the connection keeps no cookies itself
		// and the Set-Cookie headers are read by hand below.
		CookieHandler.setDefault(null);
		hc.sendPost(url, body, null, null, null, "application/json", null);
		int httpCode = hc.getResponse();
		
		String key = null;
		if(httpCode == 204) {
			cookies.clear();
			int i = 1;
			// Header index 0 is the status line and has no key, so the loop starts at 1 and ends
			// at the first index with no key. Because i is already incremented here, i - 1 is the
			// index of the current key.
			while((key = hc.getConnection().getHeaderFieldKey(i++)) != null) {
				if(key.equalsIgnoreCase("Set-Cookie")) {
					String value = hc.getConnection().getHeaderField(i - 1);
					// Keeps only the name=value part before the first attribute, if any, e.g.
					// "JSESSIONID=ab12; Path=/" gives "JSESSIONID" and "ab12".
					if(value.indexOf(";") >= 0) value = value.substring(0, value.indexOf(";"));
					// A cookie without = makes indexOf return -1, and this substring then throws.
					String cookieName = value.substring(0, value.indexOf("="));
					String cookieValue = value.substring(value.indexOf("=") + 1, value.length());
					
					cookies.put(cookieName, cookieValue);
				}
			}
		}
		
		hc.close();
		
		// Cookies are cleared only on 204, so a JSESSIONID kept from an earlier connect also turns
		// another code into 200.
		if(cookies.containsKey("JSESSIONID")) {
			httpCode = 200;
		}
		
		return httpCode;
	}
	
	
	public int sendData(String url, WidgetDataDepr data) throws Exception {
		HTTPSConnection hc = new HTTPSConnection();
		hc.sendPost(url, data.toJSON(), null, null, null, "application/json", cookies);
		int httpCode = hc.getResponse();
		hc.close();
		
		return httpCode;
	}
	
	
	public boolean connectDevice(String url, String serial) throws Exception {
		String body = "{";
		body += "\"serial\":\"" + serial + "\"}";
		
		HTTPSConnection hc = new HTTPSConnection();
		CookieHandler.setDefault(null);
		hc.sendPost(url, body, null, null, null, "application/json", null);
		
		String key = null;
		if(hc.getResponse() == 204) {
			cookies.clear();
			int i = 1;
			while((key = hc.getConnection().getHeaderFieldKey(i++)) != null) {
				if(key.equalsIgnoreCase("Set-Cookie")) {
					String value = hc.getConnection().getHeaderField(i - 1);
					if(value.indexOf(";") >= 0) value = value.substring(0, value.indexOf(";"));
					String cookieName = value.substring(0, value.indexOf("="));
					String cookieValue = value.substring(value.indexOf("=") + 1, value.length());
					
					cookies.put(cookieName, cookieValue);
				}
			}
		}
		
		hc.close();
		
		if(cookies.containsKey("JSESSIONID")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true only on HTTP 200, after handing the response stream and responseData to
	 * JSONMapper.fromJSONStream. Any other code returns false without reading the body.
	 */
	public boolean getData(String url, WidgetDataFull responseData) throws Exception {
		boolean ok = false;
		HTTPSConnection hc = new HTTPSConnection();
		hc.sendGet(url, null, null, null, "application/json", cookies);
		int httpCode = hc.getResponse();
		
		if(httpCode == 200) {
			JSONMapper.fromJSONStream(hc.getResponseStream(), responseData);
			ok = true;
		}
		
		hc.close();
		
		return ok;
	}

}
