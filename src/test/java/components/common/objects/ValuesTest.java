/*
 * Checks that two IntValue objects holding the same int are equal and hash alike, so a HashSet
 * finds a separate copy but not another value.
 */
package components.common.objects;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValuesTest {

	@Test
	void equalIntValuesAreOneSetMember() {
		assertTrue(new HashSet<>(List.of(new IntValue(3))).contains(new IntValue(3)));
		assertFalse(new HashSet<>(List.of(new IntValue(3))).contains(new IntValue(4)));
	}
}
