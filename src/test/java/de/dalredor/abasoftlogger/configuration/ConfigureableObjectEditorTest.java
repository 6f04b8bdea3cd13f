/*
 * Drives a ConfigureableObjectEditor for a SingletonConfigureableObject with one setting of each
 * kind: text, choice, int, long and boolean. The test checks that OK writes the edited values both
 * to the ByReference fields and to the preferences node. The constructor reads the config so the
 * editor starts from the defaults, and the stored node is deleted after each test.
 */
package de.dalredor.abasoftlogger.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigureableObjectEditorTest
{
	private final SingletonConfigureableObject object;
	private final ByReference<String> text = new ByReference<>("");
	private final ByReference<String> choice = new ByReference<>("");
	private final ByReference<Integer> number = new ByReference<>(0);
	private final ByReference<Long> big = new ByReference<>(5L);
	private final ByReference<Boolean> flag = new ByReference<>(false);

	ConfigureableObjectEditorTest() throws ConfigureableObjectException
	{
		object = new SingletonConfigureableObject("EditorTest");
		object.addSetting("Text", "Text", text, "vorgabe");
		object.addSetting("Farbe", "Farbe", choice, "r");
		// Choices come as value and presentation pairs: value r is shown as Rot, and g as Grün.
		object.getSetting("Farbe").setChoices(new String[] { "r", "Rot", "g", "Grün" });
		object.addSetting("Zahl", "Zahl", number, 5, 0, 100);
		// The long setting has the range 0 to 100 and the default 7.
		object.addSetting("Lang", "Lang", big, Long.valueOf(7), 0L, 100L);
		object.addSetting("Schalter", "Schalter", flag, true);
		object.readConfig();
	}

	@AfterEach
	void deleteConfig() throws ConfigureableObjectException
	{
		object.deleteConfig();
	}

	/**
	 * Searches only the direct children of the content pane, by component name, which is the
	 * setting key, or for buttons by their text.
	 */
	private static Component find(ConfigureableObjectEditor editor, String name)
	{
		for(Component component : editor.getContentPane().getComponents())
		{
			if(name.equals(component.getName()) || (component instanceof JButton && name.equals(((JButton) component).getText())))
				return component;
		}
		throw new AssertionError(name);
	}

	@SuppressWarnings("unchecked")
	@Test
	void okStoresTheFieldValuesInTheRefsAndPreferences() throws Exception
	{
		ConfigureableObjectEditor editor = new ConfigureableObjectEditor(null, object);
		JComboBox<ComboItem> combo = (JComboBox<ComboItem>) find(editor, "Farbe");
		// The default value r is shown by its presentation Rot.
		assertEquals("Rot", combo.getSelectedItem().toString());
		assertEquals(7L, ((JSpinner) find(editor, "Lang")).getValue());
		((JTextField) find(editor, "Text")).setText("neu");
		// Index 1 is the second pair, so the value g is stored.
		combo.setSelectedIndex(1);
		((JSpinner) find(editor, "Zahl")).setValue(42);
		((JSpinner) find(editor, "Lang")).setValue(((JSpinner) find(editor, "Lang")).getNextValue());
		((JCheckBox) find(editor, "Schalter")).setSelected(false);
		((JButton) find(editor, "OK")).doClick();

		// The spinner's next value after 7 is 8, stored as a Long.
		assertEquals(List.of("neu", "g", 42, 8L, false), List.of(text.value, choice.value, number.value, big.value, flag.value));
		Preferences prefs = object.getPrefs();
		// The boolean is read with the default true, so false proves that it was written.
		assertEquals(List.of("neu", "g", 42, 8L, false), List.of(prefs.get("Text", null), prefs.get("Farbe", null),
				prefs.getInt("Zahl", 0), prefs.getLong("Lang", 0), prefs.getBoolean("Schalter", true)));
	}
}
