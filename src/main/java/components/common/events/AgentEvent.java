/*
 * Fleet event raised for an agent that also carries a customer number and name, and that can
 * produce itself as Base64-encoded XML.
 */
package components.common.events;

import components.base.mapper.XMLMapper;
import components.base.utils.Base64;

import javax.xml.bind.annotation.XmlTransient;

public class AgentEvent extends FleetEvent {

    public String customerNo;
    public String customerName;

    public AgentEvent(String agentId) {
        
        super(agentId);       
    }    
    
    protected AgentEvent() {
    	
    }

    /**
     * The event type is resolved through FleetEventTypes.get, which yields unknownEvent for
     * unlisted codes. Every type reaches the default branch, so eventDescription is left
     * unchanged.
     */
    public void buildEventDescription(Object object) throws Exception {
    	switch(FleetEventTypes.get(this.eventType)) {
    	
    		default:
    			break;
    	}
    }
    
    /**
     * XmlTransient keeps this getter out of the XML mapping, so the XML being encoded does not
     * contain its own encoding.
     */
    @XmlTransient
    public String getBase64() throws Exception {

        return Base64.encode(XMLMapper.toXML(this).getBytes());
    }
}
