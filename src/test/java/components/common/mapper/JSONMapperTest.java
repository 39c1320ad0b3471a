/*
 * Checks that JSONMapper carries a Contact unchanged through strings, files and streams. It also
 * covers reading JSON arrays as typed lists, updating an existing object in place, reading OAuth
 * replies as string maps and failing on truncated JSON.
 */
package components.common.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import components.common.TestSystemConfig;
import components.common.contacts.Contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONMapperTest {

	@BeforeAll
	static void log() {
		TestSystemConfig.installLog();
	}

	@Test
	void objectsTravelThroughStringsFilesAndStreams(@TempDir File dir) throws Exception {
		Contact contact = new Contact();
		contact.contactId = "c1";
		contact.city = "Berlin";
		// The 123 ms fraction checks that the timestamp survives the round trip to the
		// millisecond.
		contact.recordTimestamp = new Timestamp(1700000000123L);

		Contact fromString = JSONMapper.fromJSON(JSONMapper.toJSON(contact), Contact.class);
		assertEquals("c1", fromString.contactId);
		assertEquals("Berlin", fromString.city);
		assertEquals(contact.recordTimestamp, fromString.recordTimestamp);

		String file = new File(dir, "contact.json").getPath();
		JSONMapper.toJSONFileBuffered(contact, file);
		assertEquals("c1", JSONMapper.fromJSONFile(file, Contact.class).contactId);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONMapper.toJSONStream(contact, out);
		assertEquals("c1", JSONMapper.fromJSONStream(new ByteArrayInputStream(out.toByteArray()), Contact.class).contactId);
	}

	@Test
	void listsAreReadAsTheElementType() throws Exception {
		Contact a = new Contact();
		a.contactId = "1";
		Contact b = new Contact();
		b.contactId = "2";
		String json = JSONMapper.toJSON(Arrays.asList(a, b));

		// Both calls are given the element class, so the elements come back as Contact objects and
		// their fields can be read directly.
		List<Contact> list = JSONMapper.arrayFromJSON(json, Contact.class);
		assertEquals("2", list.get(1).contactId);
		LinkedList<Contact> linked = JSONMapper.fromJSON(json, LinkedList.class, Contact.class);
		assertEquals("1", linked.getFirst().contactId);
	}

	@Test
	void anUpdateKeepsWhatTheJsonLacks() throws Exception {
		Contact contact = new Contact();
		contact.contactId = "1";
		contact.city = "Berlin";
		// Reading into an existing object returns that same instance, overwrites only the fields
		// the JSON names and ignores the unknown field rather than failing.
		Contact updated = JSONMapper.fromJSONStream(
				new ByteArrayInputStream("{\"city\":\"Hamburg\",\"unknownField\":1}".getBytes(StandardCharsets.UTF_8)), contact);
		assertSame(contact, updated);
		assertEquals("Hamburg", contact.city);
		assertEquals("1", contact.contactId);
	}

	@Test
	void oauthResultsAreReadAsStringMapsAndBadJsonFails() throws Exception {
		// The values are quoted in the JSON, and both come back as plain strings in the map.
		Map<String, String> result = JSONMapper.getOAuthResult(
				"{\"access_token\":\"abc\",\"expires_in\":\"3599\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals("abc", result.get("access_token"));
		assertEquals("3599", result.get("expires_in"));
		assertThrows(IOException.class, () -> JSONMapper.fromJSON("{\"contactId\":", Contact.class));
	}
}
