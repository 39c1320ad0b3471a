/*
 * Keeps a log of ObjectChange entries in insertion order under the read/write lock of its base
 * list, and answers queries over it. Entries are told apart by the changeType strings "change",
 * "delete" and "add". Most queries take the read lock, scan, and return a new ObjectChangesList
 * holding the same entry instances. The getMaxChanges forms and getPropertyChange scan from the
 * tail, so the newest entry per property wins. buildChangesList compares annotated fields of two
 * objects by reflection and appends "change" entries, and syncPropertyChanges uses two such logs
 * to copy newer property values from one entity to another.
 */
package components.common.objectchanges;

import components.base.utils.BeanUtils;
import components.common.objects.ReadWriteLockLinkedList;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class ObjectChangesList extends ReadWriteLockLinkedList<ObjectChange> {
    /**
     * Looks only at "change" entries. A null objectId matches entries whose objectId is also null
     * and whose type equals objectType; a non-null objectId must equal the entry's. So
     * hasChange(null, "Device") is true only for type-level changes of Device.
     */
    public boolean hasChange(String objectId, String objectType) throws InterruptedException {
        getReadLock();
        try {
            for (ObjectChange change : this) {
                if (change.changeType.equals("change")) {
                    if (objectId == null && change.objectId == null && change.objectType.equals(objectType)) {
                        return true;
                    }
                    if (objectId != null && change.objectId != null && change.objectType.equals(objectType) && objectId.equals(change.objectId)) {
                        return true;
                    }
                }
            }
            return false;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * Returns the first entry with the id, or null when none has it.
     */
    public ObjectChange getById(int id) throws InterruptedException {
        getReadLock();
        try {
            for (ObjectChange change : this) {
                if (change.changeId == id) return change;
            }
            return null;
        }
        finally {
            releaseReadLock();
        }
    }
    /**
     * Keeps the entry with the largest positive changeId; the extra test lets id-0 entries be
     * taken while no positive id has been seen. Ids [0, 0, 3, 2] pick the 3, ids [0, 0] pick the
     * second 0, and an empty list or only negative ids give null.
     */
    public ObjectChange getMaxChange() throws InterruptedException {
        getReadLock();
        try {
            ObjectChange maxChange = null;
            int maxId = 0;
            for (ObjectChange change : this) {
                if (change.changeId > maxId || (change.changeId == 0 && maxId == 0)) {
                    maxId = change.changeId;
                    maxChange = change;
                }
            }
            return maxChange;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * Returns the newest "change" entry per property for the object, using the same id rules as
     * hasChange. The result comes from a HashMap, so its order is not list order. For entries
     * color, size, color, the later color and the size are returned.
     */
    public ObjectChangesList getMaxChanges(String objectId, String objectType) throws InterruptedException {
        getReadLock();
        ObjectChangesList maxChanges = new ObjectChangesList();
            try {
            ObjectChange change = null;
            // Starting at size() places the iterator past the last entry, so previous() walks from
            // newest to oldest.
            ListIterator<ObjectChange> it = listIterator(size());
            Map<String, ObjectChange> pmap = new HashMap<String, ObjectChange>();
            while (it.hasPrevious()) {
                change = it.previous();
                if (change.changeType.equals("change")) {
                    if (objectId == null && change.objectId == null && change.objectType.equals(objectType)) {
                        // The first entry met for a property is its newest; later, older ones are
                        // ignored.
                        if (!pmap.containsKey(change.property)) pmap.put(change.property, change);
                    } else if (objectId != null && change.objectId != null && change.objectType.equals(objectType) && objectId.equals(change.objectId)) {
                        if (!pmap.containsKey(change.property)) pmap.put(change.property, change);
                    }
                }
            }
            maxChanges.addAll(pmap.values());
        }
        finally {
            releaseReadLock();
        }
        return maxChanges;
    }

    /**
     * Same selection as the two-argument form. With updateTimestamps, each chosen entry is
     * re-stamped in place to now plus one second, which also changes it inside this list because
     * the same instance is returned.
     */
    public ObjectChangesList getMaxChanges(String objectId, String objectType, boolean updateTimestamps) throws InterruptedException {
        getReadLock();
        ObjectChangesList maxChanges = new ObjectChangesList();
            try {
            ObjectChange change = null;
            ListIterator<ObjectChange> it = listIterator(size());
            Map<String, ObjectChange> pmap = new HashMap<String, ObjectChange>();
            while (it.hasPrevious()) {
                change = it.previous();
                if (change.changeType.equals("change")) {
                    if (objectId == null && change.objectId == null && change.objectType.equals(objectType)) {
                        if (!pmap.containsKey(change.property)) {
                            if (updateTimestamps) change.updateTimestamp();
                            pmap.put(change.property, change);
                        }
                    } else if (objectId != null && change.objectId != null && change.objectType.equals(objectType) && objectId.equals(change.objectId)) {
                        if (!pmap.containsKey(change.property)) {
                            if (updateTimestamps) change.updateTimestamp();
                            pmap.put(change.property, change);
                        }
                    }
                }
            }
            maxChanges.addAll(pmap.values());
        }
            finally {
                releaseReadLock();
            }
        return maxChanges;
    }

    /**
     * Matches on objectId alone, across every objectType; a null objectId matches nothing and
     * yields an empty list.
     */
    public ObjectChangesList getMaxChanges(String objectId,  boolean updateTimestamps) throws InterruptedException {
        getReadLock();
        ObjectChangesList maxChanges = new ObjectChangesList();
        try {
            ObjectChange change = null;
            ListIterator<ObjectChange> it = listIterator(size());
            Map<String, ObjectChange> pmap = new HashMap<String, ObjectChange>();
            while (it.hasPrevious()) {
                change = it.previous();
                if (change.changeType.equals("change")) {
                    if (objectId != null && change.objectId != null  && objectId.equals(change.objectId)) {
                        if (!pmap.containsKey(change.property)) {
                            if (updateTimestamps) change.updateTimestamp();
                            pmap.put(change.property, change);
                        }
                    }
                }
            }
            maxChanges.addAll(pmap.values());
        }
        finally {
            releaseReadLock();
        }
        return maxChanges;
    }



    /**
     * Finds the entry through getById, which holds the read lock only during the lookup, then
     * removes it under the write lock. An unknown id changes nothing. remove(Object) drops the
     * first element equal to the found instance.
     */
    public void removeById(int id) throws InterruptedException {
        ObjectChange change = this.getById(id);
        getWriteLock();
        try {
            if (change != null) this.remove(change);
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * The lookup and indexOf happen under the write lock. If no entry has the id, the index is
     * -1 and remove(-1) throws.
     */
    public void replace(ObjectChange change) throws InterruptedException {
        // Removing and then inserting at the same index keeps the new entry where the old one sat.
        getWriteLock();
        try {
            ObjectChange oldChange = getById(change.changeId);
            int index = this.indexOf(oldChange);
            this.remove(index);
            this.add(index, change);
        }
        finally {
            releaseWriteLock();
        }
    }

    /**
     * Every "delete" entry, in list order.
     */
    @XmlTransient
    public ObjectChangesList getDeletions() throws InterruptedException {
        getReadLock();
        try {
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.changeType.equals("delete")) {
                    result.add(change);
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }
    /**
     * The "delete" entries whose objectType equals the given one, in list order.
     */
    @XmlTransient
    public ObjectChangesList getDeletions(String objectType) throws InterruptedException {
        getReadLock();
        try {
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.changeType.equals("delete")) {
                    if (change.objectType.equals(objectType)) {
                        result.add(change);
                    }
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }


    /**
     * A null objectId selects deletions of the type whose objectId is also null; a non-null one
     * needs an equal id and an equal type.
     */
    @XmlTransient
    public ObjectChangesList getDeletions(String objectId, String objectType) throws InterruptedException {
        getReadLock();
        try {
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.changeType.equals("delete")) {
                    if (change.objectId == null && objectId == null) {
                        if (change.objectType.equals(objectType)) {
                            result.add(change);
                        }
                    }
                    else if (change.objectId != null && objectId != null && (change.objectId.equals(objectId) && change.objectType.equals(objectType))) {
                        result.add(change);
                    }
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }
    /**
     * Same matching as the two-argument form; with updateTimestamps, each match is re-stamped in
     * place. Unlike getMaxChanges, every match is kept, not one per property.
     */
    @XmlTransient
    public ObjectChangesList getDeletions(String objectId, String objectType, boolean updateTimestamps) throws InterruptedException {
        getReadLock();
        try {
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.changeType.equals("delete")) {
                    if (change.objectId == null && objectId == null) {
                        if (change.objectType.equals(objectType)) {
                            if (updateTimestamps) change.updateTimestamp();
                            result.add(change);
                        }
                    }
                    else if (change.objectId != null && objectId != null && (change.objectId.equals(objectId) && change.objectType.equals(objectType))) {
                        if (updateTimestamps) change.updateTimestamp();
                        result.add(change);
                    }
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * Same rules as getDeletions(objectId, objectType), applied to objectId2.
     */
    @XmlTransient
    public ObjectChangesList getDeletionsId2(String objectId2, String objectType) throws InterruptedException {
        getReadLock();
        try {
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.changeType.equals("delete")) {
                    if (change.objectId2 == null && objectId2 == null) {
                        if (change.objectType.equals(objectType)) {
                            result.add(change);
                        }
                    }
                    else if (change.objectId2 != null && objectId2 != null && (change.objectId2.equals(objectId2) && change.objectType.equals(objectType))) {
                        result.add(change);
                    }
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }


    /**
     * Every "add" entry, in list order.
     */
    @XmlTransient
    public ObjectChangesList getAdds() throws InterruptedException {
        getReadLock();
        try {
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.changeType.equals("add")) {
                    result.add(change);
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }
    /**
     * Returns the newest "change" entry for the property across all objects and types, scanning
     * from the tail, or null if there is none.
     */
    @XmlTransient
    public ObjectChange getPropertyChange(String property) throws InterruptedException {
        getReadLock();
        try{
            ObjectChange change = null;
            ListIterator<ObjectChange> it = this.listIterator(this.size());
            while (it.hasPrevious()) {
                change = it.previous();
                if (change.changeType.equals("change")) {
                    if (change.property.equals(property)) {
                        return change;
                    }
                }
            }
            return null;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * Keeps, in list order, each entry for which needsSync is true; with fullSync or a null
     * lastSync, that is every entry.
     */
    @XmlTransient
    public ObjectChangesList getUnsynced(boolean fullSync, Timestamp lastSync) throws InterruptedException {
        getReadLock();
        try{
            ObjectChangesList result = new ObjectChangesList();
            for (ObjectChange change : this) {
                if (change.needsSync(fullSync, lastSync)) {
                    result.add(change);
                }
            }
            return result;
        }
        finally {
            releaseReadLock();
        }
    }

    /**
     * The constructor already stamps the entry. The second updateTimestamp sets it afresh to now
     * plus one second rather than adding another second.
     */
    public void addPropertyChange(String objectId, String objectType, String property, String changeUserId) {
        ObjectChange change = new ObjectChange(objectId, objectType, "change", property, changeUserId);
        change.updateTimestamp();
        this.add(change);
    }
    /**
     * Same, but also records objectId2; buildChangesList adds its entries through this form.
     */
    public void addPropertyChange(String objectId, String objectId2, String objectType, String property, String changeUserId) {
        ObjectChange change = new ObjectChange(objectId, objectId2, objectType, "change", property, changeUserId);
        change.updateTimestamp();
        this.add(change);
    }


    /**
     * Starts a new list and uses the simple class name of oldObject as the type, so an instance of
     * a class Printer is logged under "Printer".
     */
    public static ObjectChangesList buildChangesList(String objectId, Object oldObject, Object newObject, String changeUserId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        ObjectChangesList changesList = new ObjectChangesList();
        return buildChangesList(changesList, oldObject.getClass().getSimpleName(), objectId, null, oldObject, newObject, changeUserId);
    }

    /**
     * Appends to the given list under the given type, with no objectId2.
     */
    public static ObjectChangesList buildChangesList(ObjectChangesList changesList, String objectType, String objectId, Object oldObject, Object newObject, String changeUserId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return buildChangesList(changesList, objectType, objectId, null, oldObject, newObject, changeUserId);
    }


    /**
     * Appends to the given list, taking the type from oldObject's simple class name.
     */
    public static ObjectChangesList buildChangesList(ObjectChangesList changesList, String objectId, Object oldObject, Object newObject, String changeUserId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        return buildChangesList(changesList, oldObject.getClass().getSimpleName(), objectId, null, oldObject, newObject, changeUserId);
    }


    /**
     * Walks from oldObject's runtime class up through each superclass. For every declared field,
     * private ones included, that carries ObjectPropertyChange, it reads the value from both
     * objects through BeanUtils. newObject is read through oldObject's Field objects. Returns the
     * list it was given, now extended.
     */
    public static ObjectChangesList buildChangesList(ObjectChangesList changesList, String objectType, String objectId, String objectId2, Object oldObject, Object newObject, String changeUserId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
        Class<?> clazz = oldObject.getClass();

        while (clazz != null) {
            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(ObjectPropertyChange.class)) {
                    Object oldValue = BeanUtils.getProperty(oldObject, f);
                    Object newValue = BeanUtils.getProperty(newObject, f);
                    // One entry per differing field: two non-null values that are not equal, or
                    // exactly one null. Old status "ok" and new "error" give a "status" entry; two
                    // nulls give none.
                    if (oldValue != null && newValue != null) {
                        if (!oldValue.equals(newValue)) {
                            changesList.addPropertyChange(objectId, objectId2, objectType, f.getName(), changeUserId);
                        }
                    }
                    else if (oldValue == null && newValue != null || oldValue != null && newValue == null) {
                        changesList.addPropertyChange(objectId, objectId2, objectType, f.getName(), changeUserId);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }

        return changesList;
    }


    /**
     * For each property in sourceChanges, compares the newest source change with the newest target
     * change. It copies the source entity's value into the target entity when the target has no
     * change for that property or only an older one. A property absent from either entity is
     * skipped through the caught NoSuchFieldException. Returns true if anything was copied;
     * neither list is modified.
     */
    public static boolean syncPropertyChanges(Object sourceEntity, ObjectChangesList sourceChanges, Object targetEntity, ObjectChangesList targetChanges) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
        boolean modified = false;
        if (sourceChanges.size() > 0) {

            // A property with several source entries is handled once per entry, each time with the
            // same newest change.
            for (ObjectChange sourceChange : sourceChanges) {
                ObjectChange latestSourceChange = sourceChanges.getPropertyChange(sourceChange.property);
                ObjectChange targetChange = targetChanges.getPropertyChange(sourceChange.property);
                if (targetChange != null) {
                    // Only a strictly older target loses: source color at 10:05 beats target color
                    // at 10:03, while equal stamps or a target at 10:07 keep the target's value.
                    if (targetChange.recordTimestamp.compareTo(latestSourceChange.recordTimestamp) < 0) {
                        try {
                            BeanUtils.setProperty(targetEntity, latestSourceChange.property, BeanUtils.getProperty(sourceEntity, latestSourceChange.property));
                            modified = true;
                        }catch (NoSuchFieldException e) {
                            // properties missing on either entity are skipped
                        }
                    }
                }
                else {
                    try {
                        BeanUtils.setProperty(targetEntity, latestSourceChange.property, BeanUtils.getProperty(sourceEntity, latestSourceChange.property));
                        modified = true;
                    }catch (NoSuchFieldException e) {
                        // properties missing on either entity are skipped
                    }
                }
            }
        }
        return modified;
    }

}
