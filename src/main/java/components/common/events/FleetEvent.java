/*
 * Holds one fleet event for an agent, with review and notification state, and is mapped to
 * storage, XML and JSON. needsSync compares recordTimestamp with the last sync time.
 * buildChangesList records field differences against an older copy of the event, and
 * syncPropertyChanges merges the latest local and remote change lists into this object. The update
 * methods stamp fields with the current system time.
 */
package components.common.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown=true)
public class FleetEvent extends ReadWriteLockObject {

    public String eventId;
    public String agentId;
    public int eventType;
    /**
     * New events default to info, which has code 1.
     */
    public int eventLevel = FleetEventLevel.info.getValue();
    public String objectDescription;
    public String eventDescription;

    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public java.sql.Timestamp eventDate;

    @ObjectPropertyChange
    public boolean reviewed = false;

    @ObjectPropertyChange
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public java.sql.Timestamp reviewedDate;

    @ObjectPropertyChange
    public boolean notified = false;

    @ObjectPropertyChange
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public java.sql.Timestamp notifiedDate;

    // Time of the last record change, used to decide whether a sync is needed.
    @XmlJavaTypeAdapter(TimestampAdapter.class)
    public java.sql.Timestamp recordTimestamp;

    /**
     * The no-argument constructor is needed by JAXB, which creates XmlRootElement objects before
     * filling their fields.
     */
    protected FleetEvent() {
    }

    public FleetEvent(String agentId) {

        this.agentId = agentId;
    }

    /**
     * The checks run in order: agent setup always forces a sync, and a missing lastSyncTime or
     * recordTimestamp also forces one. Otherwise only a strictly later record counts, so equal
     * timestamps return false.
     */
    public boolean needsSync(boolean agentSetup, Timestamp lastSyncTime) {

        if (agentSetup) {
            return true;
        }

        if (lastSyncTime == null) {
            return true;
        }

        if (this.recordTimestamp == null) {
            return true;
        }

        if (this.recordTimestamp.compareTo(lastSyncTime) > 0) {
            return true;
        }

        return false;
    }

    /**
     * The change list is keyed by this event's id, with fleetEventOld as the previous state and
     * this object as the new state.
     */
    public ObjectChangesList buildChangesList(FleetEvent fleetEventOld, String changeUserId) throws NoSuchFieldException,
            SecurityException, IllegalAccessException {

        return ObjectChangesList.buildChangesList(this.eventId, fleetEventOld, this, changeUserId);
    }

    /**
     * The local maximum changes are looked up by the given event's id and the remote ones by this
     * event's id, both under the "FleetEvent" type name. The returned value is whatever the shared
     * merge reports.
     */
    public boolean syncPropertyChanges(FleetEvent fleetEvent, ObjectChangesList localObjectChangesList,
            ObjectChangesList remoteObjectChangesList) throws IllegalArgumentException, IllegalAccessException,
            NoSuchFieldException, InterruptedException {

        ObjectChangesList localMaxChange = localObjectChangesList.getMaxChanges(fleetEvent.eventId,  "FleetEvent");
        ObjectChangesList remoteMaxChange = remoteObjectChangesList.getMaxChanges(this.eventId, "FleetEvent");

        boolean result = ObjectChangesList.syncPropertyChanges(fleetEvent, localMaxChange, this, remoteMaxChange);

        return result;
    }

    // Keeps the later of the own and the given record timestamp.
    public void updateMaxTimestamp(Timestamp otherTimestamp) {

        // recordTimestamp must already be set, because before() is called on it.
        if (this.recordTimestamp.before(otherTimestamp)) {
            this.recordTimestamp = otherTimestamp;
        }
    }

    // Simply updates the timestamp to the current time.
    public void updateTimestamp() {

        this.recordTimestamp = new Timestamp(new Date().getTime());
    }

    public void updateEventTimestamp() {

        this.eventDate = new Timestamp(new Date().getTime());
    }

    public void updateReviewedTimestamp() {

        this.reviewedDate = new Timestamp(new Date().getTime());
    }

    public void setNotified() {

        // The date and the flag are set together, so a notified event always has a notification
        // date.
        this.notifiedDate = new Timestamp(new Date().getTime());
        this.notified = true;
    }
}
