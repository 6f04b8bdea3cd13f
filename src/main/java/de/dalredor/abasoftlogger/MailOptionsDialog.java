package de.dalredor.abasoftlogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Displays dialog for mail options.
 */
public class MailOptionsDialog extends JDialog implements ActionListener {
	private JButton okButton;
	private JButton cancelButton;
	private boolean accepted = false;
	private String mailsenderAddress;
	private String mailRecipientAddress;
	private String mailserver;
	private String mailserverAccount;
	private String mailserverPassword;
	private JTextField mailsenderAddressTextfield;
	private JTextField mailRecipientAddressTextfield;
	private JTextField mailserverTextfield;
	private JTextField mailserverAccountTextfield;
	private JPasswordField mailserverPasswordTextfield;

	/**
	 * Instantiates a new mail options dialog.
	 *
	 * @param parent the parent
	 * @param mailsenderAddress the mailsender address
	 * @param mailRecipientAddress the mail recipient address
	 * @param mailserver the mailserver
	 * @param mailserverAccount the mailserver account
	 * @param mailserverPassword the mailserver password
	 */
	public MailOptionsDialog(Component parent,String mailsenderAddress,String mailRecipientAddress, String mailserver, String mailserverAccount, String mailserverPassword) {
		// The constructor also shows the dialog. Because it is modal, the final setVisible(true)
		// blocks until OK or Abbrechen disposes it, so the getters hold the result once
		// construction returns.
		setLayout(new MigLayout("","[grow][grow]",""));
		add(new JLabel("Absenderadresse"),"growx");
		add(mailsenderAddressTextfield=new JTextField(mailsenderAddress),"growx, wrap");
		add(new JLabel("Empfängeradresse"),"growx");
		add(mailRecipientAddressTextfield=new JTextField(mailRecipientAddress),"growx, wrap");
		add(new JLabel("Server"),"growx");
		add(mailserverTextfield=new JTextField(mailserver),"growx, wrap");
		add(new JLabel("Account"),"growx");
		add(mailserverAccountTextfield=new JTextField(mailserverAccount),"growx, wrap");
		add(new JLabel("Passwort"),"growx");
		add(mailserverPasswordTextfield=new JPasswordField(mailserverPassword),"growx, wrap");
		mailserverPasswordTextfield.setEchoChar('*');
		// Keeps the password field at least 200 pixels wide while keeping its own minimum height.
		mailserverPasswordTextfield.setMinimumSize(new Dimension(200,mailserverPasswordTextfield.getMinimumSize().height));
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		// "span 2, split 2" puts OK and Abbrechen side by side in one centered cell across both
		// columns.
		add(okButton,"center, span 2, split 2");
		cancelButton = new JButton("Abbrechen");
		cancelButton.addActionListener(this);
		add(cancelButton,"center");
		pack();
		this.setLocationRelativeTo(parent);
		setModal(true);
		setVisible(true);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The values are copied from the fields only on OK. After cancelling or closing the
		// window, the getters return null and isAccepted is false.
		if(e.getSource().equals(okButton)) {
			this.mailsenderAddress 		 = this.mailsenderAddressTextfield.getText();
			this.mailRecipientAddress 	 = this.mailRecipientAddressTextfield.getText();
			this.mailserver 			 = this.mailserverTextfield.getText(); 
			this.mailserverAccount 		 = this.mailserverAccountTextfield.getText();
			// getPassword returns a char array, so it is converted to a String here.
			this.mailserverPassword 	 = new String(this.mailserverPasswordTextfield.getPassword()); 
			accepted = true;
			dispose();
		} else { // Cancel
			dispose();
		}
	}

	/**
	 * Returns mailsender address.
	 *
	 * @return mailsender address
	 */
	public String getMailsenderAddress() {
		return mailsenderAddress;
	}

	/**
	 * Returns mail recipient address.
	 *
	 * @return mail recipient address
	 */
	public String getMailRecipientAddress() {
		return mailRecipientAddress;
	}

	/**
	 * Returns mail server.
	 *
	 * @return mailserver
	 */
	public String getMailserver() {
		return mailserver;
	}

	/**
	 * Returns mailserver account.
	 *
	 * @return mailserver account
	 */
	public String getMailserverAccount() {
		return mailserverAccount;
	}

	/**
	 * Returns mailserver password.
	 *
	 * @return mailserver password
	 */
	public String getMailserverPassword() {
		return mailserverPassword;
	}

	/**
	 * Method isAccepted
	 * 
	 * @return the value
	 */
	public boolean isAccepted() {		
		return accepted;
	}
}
