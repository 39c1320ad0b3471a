/*
 * Checks Contact's joined display strings, its localized default names and its string cleanup, and
 * ContactList's lookup, sort, replace and remove by id. Contacts are built through setTypeDefaults
 * and then get their name fields set. The locale is put back to English after each test because
 * ThreadLocalizer keeps the language per thread.
 */
package components.common.contacts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import components.common.TestSystemConfig;
import components.common.locale.ThreadLocalizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContactTest {

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@AfterEach
	void english() {
		// Tests may switch the thread to German; resetting keeps that from leaking into the next
		// test on the same thread.
		ThreadLocalizer.setLocaleString("en");
	}

	private static Contact contact(String id, ContactTypes type, String company, String name1, String name2) {
		Contact contact = new Contact();
		contact.contactId = id;
		contact.setTypeDefaults(type);
		contact.company = company;
		contact.name1 = name1;
		contact.name2 = name2;
		return contact;
	}

	@Test
	void namesAndAddressesAreJoinedFromTheFilledParts() {
		Contact contact = contact("1", ContactTypes.Customer, "Acme", "John", "Smith");
		contact.title = "Dr";
		contact.phone = "555";
		contact.street = "Main St 1";
		contact.postalCode = "12345";
		contact.city = "Springfield";
		// Empty parts are skipped; the company is followed by ", " and the names are joined by a
		// space.
		assertEquals("Acme, John Smith", contact.fqName());
		assertEquals("John Smith", contact.fqName1());
		assertEquals("Acme, Dr John Smith", contact.fqName2());
		assertEquals("Acme, Dr John Smith, 555", contact.fqName3());
		// Part 1 has company, title and name1 but not name2; part 2 ends with a comma after the
		// city.
		assertEquals("Acme, Dr John", contact.getAddressPart1());
		assertEquals("Main St 1, 12345 Springfield,", contact.getAddressPart2());
		// With both names empty, no separator follows the company.
		assertEquals("Acme", contact("2", ContactTypes.Customer, "Acme", "", "").fqName());
	}

	@Test
	void defaultNamesAreShownInTheThreadsLanguage() {
		// The name is the English default name, which fqName shows in the thread's language.
		Contact supplier = contact("1", ContactTypes.Supplier, "", "Default Supplier", "");
		ThreadLocalizer.setLocaleString("de");
		assertEquals("Standard Lieferant", supplier.fqName());
		assertEquals("Lieferant", supplier.contactTypeDesc());
		ThreadLocalizer.setLocaleString("en");
		assertEquals("Default Supplier", supplier.fqName());
		assertEquals("Supplier", supplier.contactTypeDesc());
	}

	@Test
	void trimAndCleanRemoveBlanksAndLineSeparators() throws Exception {
		Contact contact = contact("1", ContactTypes.Customer, " Acme ", "Jo\u2028hn", "");
		contact.region = "No\u2028rth";
		contact.trimStrings();
		assertEquals("Acme", contact.company);
		contact.cleanCrapChars();
		assertEquals("John", contact.name1);
		assertEquals("North", contact.region);
	}

	@Test
	void listFindsSortsRemovesAndReplacesById() throws Exception {
		ContactList list = new ContactList();
		Contact location = contact("1", ContactTypes.Location, "", "Hall", "");
		Contact client = contact("2", ContactTypes.Client, "", "Dealer", "");
		Contact customer = contact("3", ContactTypes.Customer, "", "Buyer", "");
		list.add(location);
		list.add(client);
		list.add(customer);

		assertSame(client, list.getById("2"));
		// A null id finds nothing rather than throwing.
		assertNull(list.getById(null));
		assertEquals(1, list.getByType(ContactTypes.Customer).size());

		// The sorted order puts Client first, then Customer, then Location.
		list.sortByType();
		assertSame(client, list.get(0));
		assertSame(location, list.get(2));

		Contact newClient = contact("2", ContactTypes.Client, "", "New dealer", "");
		// Replace puts the new object in place of the entry with the same id, at the same index.
		list.replace(newClient);
		assertSame(newClient, list.get(0));
		// An id that is not in the list ends in IndexOutOfBoundsException instead of an append.
		assertThrows(IndexOutOfBoundsException.class, () -> list.replace(contact("9", ContactTypes.Other, "", "", "")));

		list.removeById("2");
		assertNull(list.getById("2"));
		assertEquals(2, list.size());
	}
}
