/*
 * Builds a modal Swing dialog that shows one labelled input per visible setting of a
 * ConfigureableObject and copies the edited values back into the settings' references on OK. The
 * constructor picks the widget from the runtime type of each reference's current value: a spinner
 * for Integer or Long, a check box for Boolean, a combo box for a String with choices, a text
 * field for other strings and a plain label for any other type. Check boxes and combo boxes report
 * changes to updateAvailableOptions, keyed by the widget name, which is set to the setting name.
 * OK runs postReadConfig and writeConfig before closing, while Cancel and Escape close without
 * touching the references.
 */
package de.dalredor.abasoftlogger.configuration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import de.dalredor.abasoftlogger.configuration.ConfigureableObject.ConfigureableObjectSetting;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog to edit parameters of a {@link ConfigureableObject}.
 */
public class ConfigureableObjectEditor extends JDialog
					implements ActionListener {
	
	private static final long serialVersionUID = -1467090673853476351L;
	private MigLayout mainLayout;
	JTextField identifierTextField;
	/**
	 * Widget built for each visible setting, read back when OK is pressed.
	 */
	private HashMap<ConfigureableObjectSetting, JComponent> inputFields = new HashMap<ConfigureableObjectSetting, JComponent>();
	/**
	 * Keeps the visible settings in display order, which the HashMap above does not.
	 */
	private LinkedList<ConfigureableObjectSetting> allSettingsUsed = new LinkedList<ConfigureableObjectSetting>();
	private ConfigureableObject configureableObject;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Constructor.
	 * @param parent the parent component to which we will be bound
	 * @param configureableObject
	 * @throws ConfigureableObjectException
	 */
	@SuppressWarnings("unchecked")
	public ConfigureableObjectEditor(Component parent, ConfigureableObject configureableObject) throws ConfigureableObjectException {
		this.configureableObject = configureableObject;
		JComponent valueField;
		// Stores defaults till all inputFields are initialized
		HashMap<ConfigureableObjectSetting, String> updateAvailableOptionsLater = new HashMap<ConfigureableObjectSetting, String>();
		LinkedList<ConfigureableObjectSetting> options = new LinkedList<ConfigureableObjectSetting>();
		// Two columns: the label column keeps its width while the input column takes the extra
		// space.
		mainLayout = new MigLayout("", "[grow 0][grow]", "grow");
		this.setLayout(mainLayout);
		
		// Closing the window via Escape key press
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 5733774083911825302L;

			@Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus; it closes without
        // saving, because references are only written in the OK branch.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
        this.getRootPane().getActionMap().put("ESCAPE", escapeAction);		
		
        // Choices are refreshed before the loop so String settings see current choices when
        // deciding between combo box and text field.
        this.configureableObject.updateChoices();
		for (ConfigureableObjectSetting setting : this.configureableObject.getSettings()) {
			if (!setting.isHidden()) {
				Object value = setting.getRef().value;
				if (value instanceof Integer) {
					int myValue = (Integer)value;
					int min = (Integer)setting.getMin();
					int max = (Integer)setting.getMax();
					// A range with min above max cannot back a SpinnerNumberModel, so construction
					// stops after telling the user.
					if (min > max) {
						JOptionPane.showMessageDialog(ConfigureableObjectEditor.this, "Cannot configure " + setting.getName() + " because max>min, contact developer", "Error in Program", JOptionPane.ERROR_MESSAGE);
						throw new ConfigureableObjectException("Cannot configure " + setting.getName() + " because max>min, contact developer");
					}
					// An out-of-range value is shown as min, e.g. value 15 with range 0..10 shows
					// 0; the reference itself only changes if OK is pressed.
					if ( !(min <= myValue && myValue <= max) ) {
						JOptionPane.showMessageDialog(ConfigureableObjectEditor.this, "Problem configuring " + setting.getName() + " because !(min<=value<=max), contact developer", "Error in Program", JOptionPane.ERROR_MESSAGE);
						myValue = min;
					}
					valueField = new JSpinner(new SpinnerNumberModel(myValue, min, max, 1));
					((DefaultEditor) ((JSpinner)valueField).getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
					((JSpinner)valueField).setValue(myValue);
					((JSpinner)valueField).setEnabled(setting.isAvailable());
				} else if (value instanceof Long) {		
					// Bounds go through Number.longValue, so the Integer default bounds of the
					// setting widen to long; the model starts at the default value and is then
					// moved to the current value.
					valueField = new JSpinner(new SpinnerNumberModel((Long)setting.getDefaultValue(), Long.valueOf(((Number)setting.getMin()).longValue()), Long.valueOf(((Number)setting.getMax()).longValue()), Long.valueOf(1)));
					((JSpinner)valueField).setValue(value);
					((JSpinner)valueField).setEnabled(setting.isAvailable());
				} else if (value instanceof Boolean) {		
					valueField = new JCheckBox();
					((JCheckBox)valueField).setSelected((Boolean) value);
					((JCheckBox)valueField).addActionListener(this);
					// Recorded as lower-case true or false via String.valueOf and replayed once
					// every row exists.
					updateAvailableOptionsLater.put(setting, String.valueOf(((JCheckBox) valueField).isSelected()));
					options.add(setting);
					((JCheckBox)valueField).setEnabled(setting.isAvailable());
				} else if (value instanceof String) {
					// When we have choices we use a combo box
					String[] choices = setting.getChoices();
					if(choices != null) {
						// choices is read as a flat list of pairs and an odd trailing entry is
						// dropped, e.g. five entries give two items; the current value is matched
						// against the even-index entries.
						ComboItem[] items = new ComboItem[choices.length/2];
						ComboItem selectedItem = null;
						for(int i = 0; i+1 < choices.length; i+=2) {
							items[i/2] = new ComboItem(choices[i], choices[i+1]);
							if (value.equals(choices[i])) {
								selectedItem = items[i/2];
							}
						}
						valueField = new JComboBox<ComboItem>(items);
						// Selecting before the listener is added keeps construction from
						// triggering updateAvailableOptions.
						if (selectedItem != null) {
							((JComboBox<ComboItem>)valueField).setSelectedItem(selectedItem);														
						}
						((JComboBox<ComboItem>)valueField).addActionListener(this);
						// A JComboBox built from a non-empty array starts on its first item, so
						// this is null only when no items were built, and then the setting is not
						// queued.
						if(((JComboBox<ComboItem>)valueField).getSelectedItem() != null) {
							updateAvailableOptionsLater.put(setting, ((ComboItem)((JComboBox<ComboItem>)valueField).getSelectedItem()).value);
							options.add(setting);
						}
						((JComboBox<ComboItem>)valueField).setEnabled(setting.isAvailable());
					}
					else {
						// Normal text we use a text field
						valueField = new JTextField((String) value);
						((JTextField)valueField).setEnabled(setting.isAvailable());
					}
				} else {
					// Unsupported types get a label; the OK branch matches no widget type for it,
					// so its reference stays unchanged.
					System.out.println("Cannot read setting " + setting.getName()
							+ " from Object " + configureableObject.getIdentifier() + ": unknown variable type"); 
					valueField = new JLabel("Nicht konfigurierbar");
				}
				inputFields.put(setting, valueField);
				allSettingsUsed.add(setting);
				JLabel label = new JLabel(setting.getDescription());
				add(label, "growx 0");
				add(valueField, "wrap, growx");
				// The name is how the listener maps an event back to its setting for
				// updateAvailableOptions.
				valueField.setName(setting.getName());
			}
		}
		okButton = new JButton("OK");
		okButton.addActionListener(ConfigureableObjectEditor.this);
		// Enter anywhere in the dialog triggers OK.
		this.getRootPane().setDefaultButton(okButton);
		cancelButton = new JButton("Abbrechen");
		cancelButton.addActionListener(ConfigureableObjectEditor.this);
		add(okButton, "span 2, split 2, growx");
		add(cancelButton, "growx");
		// Modal, so the setVisible(true) in showDialog blocks until close disposes the dialog.
		setModal(true);
		// Runs once per check box or combo box setting, in row order, only after all widgets
		// exist.
		for(ConfigureableObjectSetting setting : options) {	
			this.configureableObject.updateAvailableOptions(setting.getName(), updateAvailableOptionsLater.get(setting));
		}
		setTitle("Konfiguration");	
		pack();
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Automatically handles actions from the OK and Cancel buttons.
	 * All the contents are written to the references of the settings and then the
	 * config write function ist called.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void actionPerformed(ActionEvent e) {
		// The Number taken from a spinner keeps the Integer or Long type its model was built with,
		// which writeConfig dispatches on.
		if (e.getSource().equals(okButton)) {
			// We have to read from inputFields
			JTextField textField;
			JComboBox<ComboItem> comboField;
			JSpinner spinnerField;
			JCheckBox checkBoxField;			
			for (ConfigureableObjectSetting setting : allSettingsUsed) {
				JComponent inputField = inputFields.get(setting);
				if (inputField instanceof JTextField) {
					textField = (JTextField) inputField;
					((ByReference<String>) setting.getRef()).value = textField.getText();
				} else if (inputField instanceof JComboBox) {
					comboField = (JComboBox<ComboItem>) inputField;
					// Only store a value if an item is selected
					if (comboField.getSelectedItem() != null) {
						String value = ((ComboItem)comboField.getSelectedItem()).getValue();
						((ByReference<String>) setting.getRef()).value = value;
					}
				} else if (inputField instanceof JSpinner) {
					spinnerField = (JSpinner) inputField;
					((ByReference<Number>) setting.getRef()).value = (Number)spinnerField.getValue();
				} else if (inputField instanceof JCheckBox) {
					checkBoxField = (JCheckBox) inputField;
					((ByReference<Boolean>) setting.getRef()).value = checkBoxField.isSelected();
				}
			}
			// postReadConfig runs here as it does at the end of readConfig, since the references
			// now hold the edited values.
			configureableObject.postReadConfig();
			try {
				// If writeConfig throws, close is not reached and the dialog stays open after
				// showing the message.
				closeAndSave();
			} catch (ConfigureableObjectException e1) {
				JOptionPane.showMessageDialog(this, "Fehler beim Speichern der Einstellungen:\n" + e1.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
			}
		} else if (e.getSource().equals(cancelButton)) {			
			close();
		} else if (e.getSource() instanceof JComboBox) {
			JComboBox comboBox = (JComboBox)e.getSource();	
			String value = null;
			// Combo events pass the item's presentation field; a selection that is not a ComboItem
			// is used as a plain String.
			if (comboBox.getSelectedItem() instanceof ComboItem) {
				value = ((ComboItem)comboBox.getSelectedItem()).presentation;	
			} else {
				value = (String)comboBox.getSelectedItem();
			}
			this.configureableObject.updateAvailableOptions(comboBox.getName(), value);
		} else if (e.getSource() instanceof JCheckBox) {
			JCheckBox checkBox = (JCheckBox)e.getSource();
			String value = null;
			// Check box events send upper-case TRUE or FALSE.
			if (checkBox.isSelected()) {
				value = "TRUE";
			} else {
				value = "FALSE";
			}
			this.configureableObject.updateAvailableOptions(checkBox.getName(), value);
		}		
	}
	
	/**
	 * Perform some final steps and save the config before closing the Editor.
	 * 
	 * @throws ConfigureableObjectException
	 */
	public void closeAndSave() throws ConfigureableObjectException {
		// writeConfig runs preWriteConfig, writes every setting and flushes; if it throws, close
		// is skipped but the references keep the edited values.
		configureableObject.writeConfig();
		close();
	}
	
	/**
	 * Close the Editor without saving.
	 */
	public void close() {
		// Hiding then disposing releases the window and returns control to the caller of the modal
		// setVisible.
		setVisible(false);
		dispose();
	}
	
	/**
	 * Returns only after the dialog closes, because it is modal; a construction error propagates
	 * before anything is shown.
	 */
	public static void showDialog(Component parent, ConfigureableObject object) throws ConfigureableObjectException {
		new ConfigureableObjectEditor(parent, object).setVisible(true);
	}
}
