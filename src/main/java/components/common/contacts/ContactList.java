/*
 * Holds a list of contacts guarded by its base class's read/write lock. Lookups and filtering take
 * the read lock, while sorting, removal and replacement take the write lock.
 */
package components.common.contacts;

import components.common.objects.ReadWriteLockLinkedList;

import java.util.Collections;
import java.util.Comparator;

public class ContactList extends ReadWriteLockLinkedList<Contact> {

	/**
	 * Linear search by id; a null id never matches, so the result is null.
	 */
	public Contact getById(String contactId) throws InterruptedException {
		getReadLock();
		try {
			for (Contact item : this)
				if (contactId != null && contactId.equals(item.contactId))
					return item;
		} finally {
			releaseReadLock();
		}
		return null;
	}

	/**
	 * Returns a new list holding the same Contact objects, not copies.
	 */
	public ContactList getByType(ContactTypes contactType) throws InterruptedException {
		getReadLock();
		try {

			ContactList result = new ContactList();
			for (Contact contact : this) {
				if (contact.contactType == contactType.getValue())
					result.add(contact);
			}
			return result;
		} finally {
			releaseReadLock();
		}

	}

	/**
	 * Collections.sort is stable, so contacts of equal type keep their relative order.
	 */
	public void sortByType() throws InterruptedException {
		getWriteLock();
		try {
			Collections.sort(this, new Comparator<Contact>() {
				@Override
				public int compare(Contact item1, Contact item2) {
					if (item1.contactType == item2.contactType)
						return 0;
					return item1.contactType < item2.contactType ? -1 : 1;
				}
			});
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * The lookup takes and releases the read lock before the write lock is acquired.
	 */
	public void removeById(String contactId) throws InterruptedException 
	{
		Contact contactToDelete = getById(contactId);

		getWriteLock();
		try {
			if (contactToDelete != null)
				remove(contactToDelete);
		} finally {
			releaseWriteLock();
		}
	}

	/**
	 * Keeps the replaced contact at its old position in the list.
	 */
	public void replace(Contact item) throws InterruptedException {
		int ix = indexOf(getById(item.contactId));
		getWriteLock();
		try {
			remove(ix);
			add(ix, item);
		} finally {
			releaseWriteLock();
		}

	}
}
