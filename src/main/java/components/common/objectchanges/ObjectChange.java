/*
 * Records one change to a tracked object: its ids and type, the kind of change as a string
 * ("change", "delete" and "add" are what ObjectChangesList looks for), the changed property, the
 * acting user and a record timestamp. Every constructor stamps the timestamp, and needsSync
 * compares it with the last sync time to decide whether the entry goes out in a sync.
 */
package components.common.objectchanges;

import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement()
@StoreMapper.Entity
public class ObjectChange implements Serializable {

    private static final long serialVersionUID = 1L;

    public int changeId;
    public String objectId;
    public String objectId2;
    public String objectType;
    public String changeType;
    public String property;
    public String changeUserId;
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public Timestamp recordTimestamp;

    public ObjectChange(){
        this.updateTimestamp();
    }

    public void updateTimestamp() {
        // Stamps one second (1000 ms) ahead of the clock. A change recorded at 10:00:00.000
        // carries 10:00:01.000, so it is strictly later than a lastSync of 10:00:00.500.
        this.recordTimestamp = new Timestamp(new java.util.Date().getTime() + 1000);
    }


    public ObjectChange(String objectId, String objectType, String changeType, String property, String changeUserId) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.changeType = changeType;
        this.property = property;
        this.changeUserId = changeUserId;
        this.updateTimestamp();
    }

    public ObjectChange(String objectId, String objectId2, String objectType, String changeType, String property, String changeUserId) {
        this.objectId = objectId;
        this.objectId2 = objectId2;
        this.objectType = objectType;
        this.changeType = changeType;
        this.property = property;
        this.changeUserId = changeUserId;
        this.updateTimestamp();
    }

    /**
     * A missing lastSync or stamp counts as unsynced. A stamp equal to lastSync does not, because
     * only a strictly later one passes.
     */
    public boolean needsSync(boolean fullSync, Timestamp lastSync) {
        if (fullSync) return true;
        if (lastSync == null) return true;
        if (recordTimestamp == null) return true;
        if (recordTimestamp.compareTo(lastSync) > 0) return true;
        return false;
    }

}
