/*
 * Tests ConfigureableObject persistence through the Java preferences. Values written by one object
 * are read back by a new one, int values are clamped to their range, bad identifiers are refused,
 * and deleteConfig removes the node. All objects share the identifier Test and the same
 * ByReference fields, so a fresh object from newObject sees what an earlier one stored.
 */
package de.dalredor.abasoftlogger.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigureableObjectTest
{
	private final ByReference<String> text = new ByReference<>("");
	private final ByReference<Integer> number = new ByReference<>(0);
	private final ByReference<Long> big = new ByReference<>(0L);
	private final ByReference<Boolean> flag = new ByReference<>(false);

	private ConfigureableObject newObject() throws ConfigureableObjectException
	{
		ConfigureableObject object = new ConfigureableObject("Test");
		object.addSetting("Text", "Text", text, "vorgabe");
		// Default 5 with the range 0 to 100; the long setting below has no range.
		object.addSetting("Zahl", "Zahl", number, 5, 0, 100);
		object.addSetting("Lang", "Lang", big, 7L);
		object.addSetting("Schalter", "Schalter", flag, true);
		return object;
	}

	@AfterEach
	void deleteConfig() throws Exception
	{
		// A fresh object removes whatever a test stored, so the next test starts from the
		// defaults.
		newObject().deleteConfig();
	}

	private List<Object> values()
	{
		return List.of(text.value, number.value, big.value, flag.value);
	}

	@Test
	void writtenValuesAreReadBack() throws Exception
	{
		ConfigureableObject object = newObject();
		object.readConfig();
		assertEquals(List.of("vorgabe", 5, 7L, true), values());
		text.value = "Müller";
		number.value = 42;
		// 2^40 is beyond the int range, so reading it back checks that the long is stored whole.
		big.value = 1L << 40;
		flag.value = false;
		object.writeConfig();
		// Text and number are cleared so the values read back must come from storage; big and flag
		// already differ from their defaults 7 and true.
		text.value = "";
		number.value = 0;
		// A new object, not the writer, reads the values back.
		newObject().readConfig();
		assertEquals(List.of("Müller", 42, 1L << 40, false), values());
	}

	@Test
	void integerIsClampedToMinAndMaxOnRead() throws Exception
	{
		ConfigureableObject object = newObject();
		Preferences prefs = object.getPrefs();
		// 500 stored directly in the node is above the maximum and is read as 100; -5, below the
		// minimum, is read as 0.
		prefs.putInt("Zahl", 500);
		object.readConfig();
		assertEquals(100, number.value);
		prefs.putInt("Zahl", -5);
		object.readConfig();
		assertEquals(0, number.value);
	}

	@Test
	void emptyIdentifierAndColonAreRefused()
	{
		assertThrows(ConfigureableObjectException.class, () -> new ConfigureableObject(""));
		assertThrows(ConfigureableObjectException.class, () -> new ConfigureableObject("a:b"));
	}

	@Test
	void deleteConfigRemovesTheStoredValues() throws Exception
	{
		ConfigureableObject object = newObject();
		object.readConfig();
		text.value = "gespeichert";
		object.writeConfig();
		object.deleteConfig();
		// The node itself is gone, not just emptied.
		assertFalse(Preferences.userRoot().nodeExists(object.getPrefs().absolutePath()));
		newObject().readConfig();
		// With nothing stored, reading falls back to the default.
		assertEquals("vorgabe", text.value);
	}
}
