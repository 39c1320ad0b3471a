/*
 * Linked list of notifications guarded by the read/write lock of its base class, built empty or
 * from any collection of NotificationBase subtypes.
 */
package components.common.notifications;

import components.common.objects.ReadWriteLockLinkedList;

import java.util.Collection;

public class NotificationQueue extends ReadWriteLockLinkedList<NotificationBase> {
    public NotificationQueue() {

    }
    public NotificationQueue(Collection<? extends NotificationBase> c) {
        super(c);
    }

}
