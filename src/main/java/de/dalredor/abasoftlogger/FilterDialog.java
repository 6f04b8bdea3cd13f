/*
 * Modal dialog that asks for a filter text and whether that text is a regular expression. A caller
 * presets the fields with setFilter and setIsRegularExpression and shows the dialog; because
 * setModal(true) makes setVisible block, the caller reads wasOK, getFilter and isRegularExpression
 * once exit hides it. The OK button, the Enter key, Abbrechen and Escape all end in exit, which
 * records the choice before hiding.
 */
package de.dalredor.abasoftlogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Class FilterDialog
 */
public class FilterDialog extends JDialog implements ActionListener{
	private final JTextField textField;
	private final JButton btnOK;
	private final JButton btnAbbrechen;
	/**
	 * Stays false until OK ends the dialog; exit overwrites it on each OK, Abbrechen or Escape.
	 */
	private boolean ok = false;
	private final JCheckBox checkBox ;

	/** 
	 * Instantiates a new filter dialog.
	 *
	 * @param titleString
	 *            the title string
	 */
	public FilterDialog(String titleString)
	{
		// Two columns, label and field, with a 10-pixel gap between them.
		JPanel centerPanel = new JPanel(new MigLayout("", "[]10[]", ""));
		JLabel lblFilter = new JLabel("Filter:");
		lblFilter.setDisplayedMnemonic(KeyEvent.VK_F);
		centerPanel.add(lblFilter);
		textField = new JTextField();
		centerPanel.add(textField, "wrap");
		textField.setColumns(30);
		// Ties the label's Alt+F mnemonic to the text field, so the shortcut puts focus into the
		// field.
		lblFilter.setLabelFor(textField);
		
		checkBox = new JCheckBox("Filter ist ein Regulärer Ausdruck");
		checkBox.setMnemonic(KeyEvent.VK_R);
		// span 2 lets the check box take both columns of its row, below label and field.
		centerPanel.add(checkBox, "span 2, wrap");
		
		btnOK = new JButton("OK");
		btnOK.setMnemonic(KeyEvent.VK_O);
		btnOK.addActionListener(this);
		btnAbbrechen = new JButton("Abbrechen");
		btnAbbrechen.setMnemonic(KeyEvent.VK_C);
		btnAbbrechen.addActionListener(this);
		JPanel btnPanel = new JPanel(new MigLayout("nogrid, fillx"));
		btnPanel.add(new JSeparator(), "span, growx, wrap, gapbottom 5");
		// gap push puts the free space before OK so both buttons sit at the right; sg puts them in
		// one size group so they get the same width.
		btnPanel.add(btnOK, "sg, gap push");
		btnPanel.add(btnAbbrechen, "sg");

		getContentPane().setLayout(new MigLayout());		
		getContentPane().add(centerPanel, "center");
		getContentPane().add(btnPanel,"south");
		// Enter anywhere in the dialog clicks OK, which reaches actionPerformed and exit(true).
		rootPane.setDefaultButton(btnOK);
		// Escape is bound for the whole window, not only the focused component, and ends the
		// dialog like Abbrechen.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", new AbstractAction()  {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit(false);
			}
		});
		setTitle(titleString);
		setModal(true);
	}

	/**
	 * Method setFilter
	 * 
	 * @param regexp
	 *            the filter text
	 */
	public void setFilter(String regexp)
	{
		textField.setText(regexp);
	}
	/**
	 * Method getFilter
	 * 
	 * @return the value
	 */
	public String getFilter()
	{
		return textField.getText();
	}

	/**
	 * Method wasOK
	 * 
	 * @return the value
	 */
	public boolean wasOK()
	{
		return this.ok;
	}

	/**
	 * Method isRegularExpression
	 * 
	 * @return the value
	 */
	public boolean isRegularExpression()
	{
		return this.checkBox.isSelected();
	}

	/**
	 * Method setIsRegularExpression
	 * 
	 * @param value
	 *            the value
	 */
	public void setIsRegularExpression(boolean value)
	{
		this.checkBox.setSelected(value);
	}

	/** (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Both buttons share this listener, so the source decides which result is recorded.
		if(e.getSource().equals(this.btnOK))
		{
			exit(true);
		}
		else if(e.getSource().equals(this.btnAbbrechen))
		{
			exit(false);
		}

	}

	/**
	 * Method exit
	 * 
	 * @param ok
	 *            the ok
	 */
	private void exit(boolean ok)
	{
		this.ok = ok;
		// Hides instead of disposing, so the fields keep their values for the getters and the same
		// dialog can be shown again.
		this.setVisible(false);
	}
}
