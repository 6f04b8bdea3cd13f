/*
 * Shows a modal Swing form that collects a support request (practice, name, phone, mail address,
 * subject, message) with optional attachments, then sends it as an SMTPS mail and can print a
 * copy. The constructor binds the persisted fields to a configuration object, reads them and
 * builds the form. The OK button validates the form, composes the mail text and sets the send flag
 * before closing. After the dialog closes, the getters expose the collected values, and sendMail
 * and print read the checkbox states still held by the disposed dialog. The files map feeds the
 * attachment list, the show and remove buttons and the zipped attachment alike.
 */
package de.dalredor.abasoftlogger;

import com.sun.mail.util.BASE64EncoderStream;

import de.dalredor.abasoftlogger.configuration.ByReference;
import de.dalredor.abasoftlogger.configuration.ConfigureableObjectException;
import de.dalredor.abasoftlogger.configuration.SingletonConfigureableObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.PreencodedMimeBodyPart;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * Serves as its own listener for the buttons and checkboxes and for the mail field's document, so
 * actionPerformed and the three document callbacks dispatch on the event source.
 */
public class MailDialog extends JDialog implements ActionListener, DocumentListener {

	/**
	 * Ausweich-IP-Adresse des Mailservers, falls der Hostname nicht
	 * aufgeloest werden kann.
	 */
	private static final String telexIP = "203.0.113.10";

	private JTextField betreffTextfield;

	private JTextArea nachrichtTextarea;

	private JButton okButton;

	private JButton cancelButton;

	/**
	 * Becomes true only when OK is pressed with a name and a subject filled in; Escape and
	 * Abbrechen leave it false.
	 */
	private boolean sendMail = false;

	/**
	 * Set together with text in actionPerformed on a successful OK; null until then.
	 */
	private String subject;

	private String mailsenderAddress;

	private String mailRecipientAddress;

	private String mailserver;

	private String mailserverAccount;

	private JTextField praxisTextfield;

	private JTextField nameTextfield;

	/**
	 * The full mail body built on OK: one header line per form field plus the date, followed by
	 * the free message.
	 */
	private String text;

	private JTextField mailTextfield;

	private JTextField telefonTextfield;

	private JComboBox<String> attachedFiles;

	private JButton showFile;

	private JButton removeFile;

	private SingletonConfigureableObject configuration;

	/**
	 * These holders are bound to configuration keys in the constructor; the form reads their
	 * values on open, and sendMail writes the fields back into them before saving.
	 */
	private ByReference<String> praxis = new ByReference<String>("");

	private ByReference<String> kubez = new ByReference<String>("");

	private ByReference<String> eio = new ByReference<String>("");

	private ByReference<String> telefon = new ByReference<String>("");

	private ByReference<String> mail = new ByReference<String>("");

	private ByReference<String> name = new ByReference<String>("");

	private ByReference<Boolean> printCopy = new ByReference<Boolean>(false);

	private JCheckBox chkBoxSendFiles;

	private JCheckBox chkBoxCopyToMyself;

	private JCheckBox chkBoxPrint;

	private JCheckBox chkBoxSaveSettings;

	/**
	 * Maps a display name to its content: a String, a BufferedImage or an AbasoftMemoryHandler are
	 * shown and zipped, while any other type is only shown via toString. Removing an entry removes
	 * it from the same map object the constructor received.
	 */
	private Map<String, Object> files;

	private Logger logger;

	/**
	 * Category label to (menu item label to subject text); LinkedHashMap keeps insertion order,
	 * which becomes the menu order.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, String>> betreffAuswahl = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	/**
	 * When true, the copy to the user's own address is neither sent nor mentioned in the printout.
	 */
	private boolean calledByLicenseDialog;

	/**
	 * Delegates with a null files map, so the attachment list stays empty.
	 */
	public MailDialog(Component parent, String mailsenderAddress, String mailRecipientAddress, String mailserver,
			String mailserverAccount, String kubez, String eio, Logger logger) {
		this(parent, mailsenderAddress, mailRecipientAddress, mailserver, mailserverAccount, kubez, eio, null, logger);
	}

	public MailDialog(Component parent, String mailsenderAddress, String mailRecipientAddress, String mailserver,
			String mailserverAccount, String kubez, String eio, Map<String, Object> files, Logger logger) {
		super();
		this.logger = logger;
		try {
			// Each setting binds a key, a label and a ByReference holder; the holders' values are
			// what the form fields are filled from below.
			this.configuration = new SingletonConfigureableObject("MailDialog");
			this.configuration.addSetting("KUBEZ", "Kundenkürzel", this.kubez, kubez != null ? kubez : "");
			this.configuration.addSetting("EIO", "Bildschirmnummer", this.eio, eio != null ? eio : "");
			this.configuration.addSetting("Praxis", "Praxisname und Ort oder Kürzel", praxis, "");
			this.configuration.addSetting("Telefon", "Telefonnummer", telefon, "");
			this.configuration.addSetting("Mail", "Mail-Adresse", mail, "");
			this.configuration.addSetting("Name", "Ansprechpartner", name, "");
			this.configuration.addSetting("PrintCopy", "Kopie ausdrucken", printCopy, Boolean.valueOf(false));

			this.configuration.readConfig();
		} catch (ConfigureableObjectException e1) {

		}
		// Escape closes the dialog without setting sendMail, so it behaves like Abbrechen.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				"ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// Example: stored KUBEZ "ABC" and passed "XYZ" leaves the value as "XYZ" and empties
		// praxis, so the practice field below falls back to "Kundenkürzel XYZ".
		if (kubez != null && this.kubez.value != null && !this.kubez.value.trim().isEmpty()
				&& !this.kubez.value.trim().equals(kubez.trim())) {
			// Wenn die neu eingegebene Kubez nicht mit der gespeicherten
			// Übereinstimmt, muss die Praxis neu eingegeben werden.
			this.kubez.value = kubez;
			this.praxis.value = "";
		}
		fillBetreffAuswahl();
		this.files = files;
		setLayout(new MigLayout("", "[][grow]", ""));
		setTitle("Mail an Support-Hotline");
		this.mailsenderAddress = mailsenderAddress;
		this.mailRecipientAddress = mailRecipientAddress;
		this.mailserver = mailserver;
		this.mailserverAccount = mailserverAccount;
		JPanel anweisungenPanel = new JPanel();
		anweisungenPanel.setBorder(new TitledBorder(null, "Bitte beachten Sie:", TitledBorder.LEADING, TitledBorder.TOP, null,
				null));
		JLabel anweisungenLabel = new JLabel("<HTML><BODY>Um uns eine schnelle Fehlerbehandlung zu ermöglichen, versorgen Sie uns bitte mit möglichst vielen und detaillierten Informationen."
				+ "<br>z.B.: <br /> - bei welchen Aktionen tritt das Problem auf?"
				+ "<br /> - bei welchen Patienten?" + "<br /> - wie häufig?" + "<br /> - an welchen Arbeitsstationen?"
				+ "<br /> - ist das Problem reproduzierbar?" + "<br /><br />Vielen Dank!" + "<br /></BODY></HTML>");
		anweisungenPanel.add(anweisungenLabel);
		add(anweisungenPanel, "span 2, wrap, align center");
		JLabel praxisLabel = new JLabel("Praxis (Kundenkürzel oder Name + Ort)");
		add(praxisLabel);
		// Prefill order: stored practice if non-empty, else "Kundenkürzel " plus the passed kubez,
		// else empty.
		this.praxisTextfield = new JTextField(this.praxis.value != null && !this.praxis.value.isEmpty() ? this.praxis.value
				: (kubez != null ? "Kundenkürzel " + kubez : ""));
		praxisLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		praxisLabel.setLabelFor(this.praxisTextfield);
		add(this.praxisTextfield, "growx, wrap");
		JLabel nameLabel = new JLabel("Ihr Name");
		add(nameLabel);
		this.nameTextfield = new JTextField(this.name.value);
		nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		nameLabel.setLabelFor(this.nameTextfield);
		add(this.nameTextfield, "growx, wrap");
		JLabel telefonLabel = new JLabel("Ihre Telefonnummer");
		add(telefonLabel);
		this.telefonTextfield = new JTextField(this.telefon.value);
		telefonLabel.setDisplayedMnemonic(KeyEvent.VK_T);
		telefonLabel.setLabelFor(this.telefonTextfield);
		add(this.telefonTextfield, "growx, wrap");
		JLabel mailLabel = new JLabel("Ihre Mailadresse (optional)");
		add(mailLabel);
		this.mailTextfield = new JTextField(this.mail.value);
		// Every edit of the mail field re-runs the check that enables the copy-to-myself checkbox.
		this.mailTextfield.getDocument().addDocumentListener(this);
		mailLabel.setDisplayedMnemonic(KeyEvent.VK_M);
		mailLabel.setLabelFor(this.mailTextfield);
		add(this.mailTextfield, "growx, wrap");
		JLabel betreffLabel = new JLabel("Betreff");
		add(betreffLabel);
		this.betreffTextfield = new JTextField("");
		betreffLabel.setDisplayedMnemonic(KeyEvent.VK_E);
		betreffLabel.setLabelFor(this.betreffTextfield);
		JButton betreffAuswahlButton = new JButton("Auswahl");
		betreffAuswahlButton.setMnemonic(KeyEvent.VK_W);
		add(betreffAuswahlButton, "split 2");
		betreffAuswahlButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JButton) {
					// Passing the button's height as y opens the popup directly below the button.
					showBetreffAuswahl(betreffAuswahlButton, 0, betreffAuswahlButton.getSize().height);
				}

			}
		});
		add(this.betreffTextfield, "growx, wrap");
		JLabel nachrichtLabel = new JLabel("Nachricht");
		add(nachrichtLabel);
		this.nachrichtTextarea = new JTextArea("");
		nachrichtTextarea.setRows(7);
		this.nachrichtTextarea.setMinimumSize(new Dimension(300, 100));
		nachrichtLabel.setDisplayedMnemonic(KeyEvent.VK_H);
		nachrichtLabel.setLabelFor(nachrichtTextarea);
		add(new JScrollPane(nachrichtTextarea), "growx, wrap");
		JLabel filesLabel = new JLabel("Beigefügte Dateien");
		add(filesLabel);
		this.attachedFiles = new JComboBox<String>();
		// The attachment list and both buttons stay disabled until the send-files checkbox is
		// ticked; actionPerformed toggles all three together.
		this.attachedFiles.setEnabled(false);
		filesLabel.setDisplayedMnemonic(KeyEvent.VK_D);
		filesLabel.setLabelFor(this.attachedFiles);
		showFile = new JButton("Anzeigen");
		showFile.setEnabled(false);
		showFile.setMnemonic(KeyEvent.VK_A);
		showFile.addActionListener(this);
		removeFile = new JButton("Entfernen");
		removeFile.setEnabled(false);
		removeFile.setMnemonic(KeyEvent.VK_F);
		removeFile.addActionListener(this);
		// The list shows the map's keys in its iteration order; with no files it stays empty.
		if (this.files != null && !this.files.isEmpty()) {
			this.attachedFiles.setModel(new DefaultComboBoxModel<String>(
					this.files.keySet().toArray(new String[this.files.size()])));
		}
		add(this.attachedFiles, "split 3, growx");
		add(showFile);
		add(removeFile, "wrap");
		// An empty growing label on each side centres the four checkboxes in this six-cell row.
		add(new JLabel(""), "span 2, split 6, growx");
		add(this.chkBoxSendFiles = new JCheckBox("Systeminformationen übermitteln"), "");
		this.chkBoxSendFiles.setToolTipText("Übermittelt Client-Logbuch, sowie einige Server-Logs");
		this.chkBoxSendFiles.addActionListener(this);
		this.chkBoxSendFiles.setMnemonic(KeyEvent.VK_Y);
		add(this.chkBoxCopyToMyself = new JCheckBox("Kopie an eigene Mailadresse"), "gap para");
		this.chkBoxCopyToMyself.setMnemonic(KeyEvent.VK_G);
		this.chkBoxCopyToMyself.setEnabled(false);
		add(this.chkBoxPrint = new JCheckBox("Kopie ausdrucken"), "gap para");
		this.chkBoxPrint.setSelected(this.printCopy.value);
		this.chkBoxPrint.setMnemonic(KeyEvent.VK_K);
		add(this.chkBoxSaveSettings = new JCheckBox("Einstellungen speichern"), "gap para");
		this.chkBoxSaveSettings.setSelected(true);
		this.chkBoxSaveSettings.setMnemonic(KeyEvent.VK_I);
		add(new JLabel(""), "growx,wrap");
		// Attachments are opt-in: nothing is zipped unless the user ticks this box.
		this.chkBoxSendFiles.setSelected(false);
		okButton = new JButton("Mail senden");
		okButton.setMnemonic(KeyEvent.VK_S);
		okButton.addActionListener(this);
		add(okButton, "center, span 2, split 2");
		cancelButton = new JButton("Abbrechen");
		cancelButton.setMnemonic(KeyEvent.VK_B);
		cancelButton.addActionListener(this);
		add(cancelButton, "center");
		setResizable(false);
		// Runs once before pack so a stored valid mail address already enables and ticks the copy
		// box.
		enableDisableCopyToMyselfChkBox();
		pack();
		// A later setVisible(true) by the caller blocks until dispose is called.
		setModal(true);
		setLocationRelativeTo(parent);
	}

	/**
	 * Clearing first makes repeated calls rebuild the same tree; "Sonstiges" is added last so it
	 * ends each category, giving subjects such as "Technik - Sonstiges".
	 */
	private void fillBetreffAuswahl() {
		this.betreffAuswahl.clear();
		addBetreffAuswahl("Abrechnung", "BG");
		addBetreffAuswahl("Abrechnung", "DMP");
		addBetreffAuswahl("Abrechnung", "Finanzbuchhaltung");
		addBetreffAuswahl("Abrechnung", "Gebührenordnung");
		addBetreffAuswahl("Abrechnung", "Hausarzt-zentrierte Versorgung");
		addBetreffAuswahl("Abrechnung", "Privat-Liquidation");
		addBetreffAuswahl("Abrechnung", "Quartalsabrechnung/KV");
		addBetreffAuswahl("Abrechnung", "Statistik/Budget");

		addBetreffAuswahl("EVA-Fragen", "EVA Archiv");
		addBetreffAuswahl("EVA-Fragen", "Briefschreibung");
		addBetreffAuswahl("EVA-Fragen", "DMP");
		addBetreffAuswahl("EVA-Fragen", "Formulare");
		addBetreffAuswahl("EVA-Fragen", "Labor");
		addBetreffAuswahl("EVA-Fragen", "Medikamentendatenbank");
		addBetreffAuswahl("EVA-Fragen", "Terminverwaltung");
		addBetreffAuswahl("EVA-Fragen", "Wartezimmer");

		addBetreffAuswahl("Technik", "Drucker");
		addBetreffAuswahl("Technik", "Computer");
		addBetreffAuswahl("Technik", "Kartenleser");
		addBetreffAuswahl("Technik", "Datensicherung");

		addBetreffAuswahl("Radiologie", "PACS und Viewer");
		addBetreffAuswahl("Radiologie", "Radiologie-Modul");
		addBetreffAuswahl("Radiologie", "Workflow");

		addSonstigesToBetreffAuswahl();
	}

	/**
	 * Builds a fresh popup on every call; picking an item replaces the subject field's text with
	 * the stored value, e.g. "Abrechnung - DMP".
	 */
	protected void showBetreffAuswahl(Component invoker, int x, int y) {
		JPopupMenu popupMenu = new JPopupMenu("Auswahl");
		for (Entry<String, LinkedHashMap<String, String>> es1 : this.betreffAuswahl.entrySet()) {
			JMenu menu = new JMenu(es1.getKey());
			popupMenu.add(menu);
			for (Entry<String, String> es2 : es1.getValue().entrySet()) {
				JMenuItem item1 = new JMenuItem(es2.getKey());
				item1.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						MailDialog.this.betreffTextfield.setText(es2.getValue());
					}
				});
				menu.add(item1);
			}
		}
		popupMenu.show(invoker, x, y);
	}

	public void enableDisableCopyToMyselfChkBox() {
		if (this.mailTextfield.getText() != null) {
			if (this.mailTextfield.getText().matches(".+@.+\\..+")) {
				// Gültige Mailadresse
				if (!this.chkBoxCopyToMyself.isEnabled()) {
					this.chkBoxCopyToMyself.setEnabled(true);
					this.chkBoxCopyToMyself.setSelected(true);
				}
			} else {
				if (this.chkBoxCopyToMyself.isEnabled()) {
					this.chkBoxCopyToMyself.setEnabled(false);
					this.chkBoxCopyToMyself.setSelected(false);
				}
			}
		}
	}

	/**
	 * Opens a TCP connection to port 465 with a 15 second timeout purely as a probe; the socket is
	 * closed in finally either way.
	 */
	public boolean isMailserverReachable() {
		Socket socket = null;
		try {
			SocketAddress sockaddr = new InetSocketAddress(this.mailserver, 465);
			socket = new Socket();

			socket.connect(sockaddr, 15000);
			return true;
		} catch (UnknownHostException e) {
			// For this host name only, an unresolvable name switches the mailserver field to the
			// fallback address and retries once; the retry cannot reach this branch again because
			// the address is not the host name. getMailserver then returns the address.
			if (this.mailserver.trim().equals("mail.relay.example")) {
				this.logger.log(Level.INFO, this.mailserver
						+ " not resolveable, using IP-address "+telexIP+" as fallback", e);
				this.mailserver = telexIP;
				return isMailserverReachable();
			}
			this.logger.log(Level.WARNING, this.mailserver + " not reachable", e);
			return false;
		} catch (IOException e) {
			this.logger.log(Level.WARNING, this.mailserver + " not reachable", e);
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * OK checks the name before the subject and focuses the first empty one; practice, phone and
	 * mail are not required.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(okButton)) {
			if (this.nameTextfield.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, "Bitte geben Sie Ihren Namen an.", "Unvollständig ausgefülltes Formular",
						JOptionPane.WARNING_MESSAGE);
				this.nameTextfield.requestFocusInWindow();
			} else if (this.betreffTextfield.getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Bitte geben Sie einen Betreff an.",
						"Unvollständig ausgefülltes Formular", JOptionPane.WARNING_MESSAGE);
				this.betreffTextfield.requestFocusInWindow();
			} else {
				this.sendMail = true;
				this.subject = this.betreffTextfield.getText();
				// Produces lines like "Praxis: ...", "Kubez aus System: ...", "Datum: " in German
				// long date and time format, then "Nachricht:" followed by the message text.
				this.text = "Praxis: " + this.praxisTextfield.getText() + "\n" + "Kubez aus System: " + this.kubez.value + "\n"
						+ "EIO aus System: " + this.eio.value + "\n" + "Name: "
						+ this.nameTextfield.getText() + "\n" + "Telefon: " + this.telefonTextfield.getText() + "\n"
						+ "E-Mail: " + this.mailTextfield.getText() + "\n" + "Datum: " + DateFormat
								.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.GERMAN)
								.format(new Date(System.currentTimeMillis()))
						+ "\n" + "Nachricht:\n" + this.nachrichtTextarea.getText();
				// The dialog closes only after validation passes, so a warning leaves all input in
				// place.
				dispose();
			}
		} else if (e.getSource().equals(cancelButton)) {
			dispose();
		} else if (e.getSource().equals(this.chkBoxSendFiles)) {
			this.attachedFiles.setEnabled(this.chkBoxSendFiles.isSelected());
			this.showFile.setEnabled(this.chkBoxSendFiles.isSelected());
			this.removeFile.setEnabled(this.chkBoxSendFiles.isSelected());
		} else if (e.getSource().equals(this.removeFile)) {
			// A null or blank selection is ignored; otherwise the entry leaves the shared map and
			// the list is rebuilt from the remaining keys.
			String file = (String) this.attachedFiles.getSelectedItem();
			if (this.files != null && file != null && !file.trim().isEmpty()) {
				this.files.remove(file);
				this.attachedFiles.setModel(
						new DefaultComboBoxModel<String>(this.files.keySet().toArray(new String[this.files.size()])));
			}
		} else if (e.getSource().equals(this.showFile)) {
			String file = (String) this.attachedFiles.getSelectedItem();
			if (this.files != null && file != null && !file.trim().isEmpty()) {
				Object object = this.files.get(file);
				if (object != null) {
					final JDialog dialog = new JDialog(this);
					dialog.setTitle(file);
					dialog.setLayout(new BorderLayout());
					JScrollPane scrollPane = new JScrollPane();
					if (object instanceof BufferedImage) {
						BufferedImage image = (BufferedImage) object;
						// Images are shown at half size, e.g. 1600×1200 becomes 800×600.
						ImageIcon imageIcon = new ImageIcon(image.getScaledInstance(image.getWidth() / 2, image.getHeight() / 2,
								Image.SCALE_SMOOTH));
						JLabel imageLabel = new JLabel(imageIcon);
						scrollPane.setViewportView(imageLabel);
					} else {
						String text = null;
						if (object instanceof AbasoftMemoryHandler) {
							AbasoftMemoryHandler abasoftMemoryHandler = (AbasoftMemoryHandler) object;
							List<LogRecord> list = abasoftMemoryHandler.getRecords();
							// Holding the list's lock keeps the records unchanged while they are
							// serialised through XMLRecordsInputStream.
							synchronized (list) {
								InputStream is = null;
								try {
									is = new XMLRecordsInputStream(list);
									StringBuilder sb = new StringBuilder();
									byte[] buffer = new byte[1024];
									int count;
									while ((count = is.read(buffer)) != -1) {
										// Decoding each 1024-byte chunk on its own works because
										// ISO-8859-15 maps every single byte to one character, so
										// no character is split across chunks.
										sb.append(new String(buffer, 0, count, "ISO-8859-15"));
									}
									text = sb.toString();
								} catch (IOException e1) {
									JOptionPane.showMessageDialog(this,
											"Das Logbuch konnte nicht angezeigt werden, es trat ein Fehler auf:\n"
													+ e1.getMessage(),
											"Fehler bei Darstellung des Logbuchs", JOptionPane.ERROR_MESSAGE);
								} finally {
									if (is != null) {
										try {
											is.close();
										} catch (IOException e1) {
										}
									}
								}
							}
						} else {
							text = object.toString();
						}
						JTextPane textPane = new JTextPane();
						textPane.setText(text);
						textPane.setEditable(false);
						textPane.setCaretPosition(0);
						textPane.setFont(Font.getFont("monospaced"));
						scrollPane.setViewportView(textPane);
					}
					dialog.add(scrollPane, BorderLayout.CENTER);
					JButton button = new JButton("OK");
					button.setMnemonic(KeyEvent.VK_O);
					button.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							dialog.dispose();

						}
					});
					dialog.add(button, BorderLayout.SOUTH);
					dialog.setSize(new Dimension(700, 500));
					dialog.setLocationRelativeTo(this);
					// The viewer is modal over this dialog and blocks until its OK button disposes
					// it.
					dialog.setModal(true);
					dialog.setVisible(true);
				}
			}
		}
	}


	/**
	 * True only after OK passed validation; callers read this after the modal dialog returns.
	 */
	public boolean isSendMail() {
		return this.sendMail;
	}

	public String getSubject() {
		return this.subject;
	}

	public String getMailsenderAddress() {
		return this.mailsenderAddress;
	}

	public String getMailRecipientAddress() {
		return this.mailRecipientAddress;
	}

	public String getMailserver() {
		return this.mailserver;
	}

	public String getMailserverAccount() {
		return this.mailserverAccount;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Returns the stored setting, not the checkbox; the two agree after sendMail has saved
	 * settings with the save box ticked.
	 */
	public boolean isPrint() {
		return this.printCopy.value;
	}

	/**
	 * Settings are written before anything is sent, so they persist even when sending fails; the
	 * subject and text come from the parameters, not from the form fields.
	 */
	public void sendMail(String subject, String mailsenderAddress, String kubez, String mailRecipientAddress, String mailserver,
			String mailserverAccount, byte[] mailserverPassword, String text) throws AddressException, MessagingException, IOException {
		if (this.chkBoxSaveSettings.isSelected()) {
			this.name.value = this.nameTextfield.getText();
			this.mail.value = this.mailTextfield.getText();
			this.telefon.value = this.telefonTextfield.getText();
			this.praxis.value = this.praxisTextfield.getText();
			this.printCopy.value = this.chkBoxPrint.isSelected();
			try {
				this.configuration.writeConfig();
			} catch (ConfigureableObjectException e1) {
			}
		}
		// SMTPS uses TLS from the first byte on port 465, with a 15 second connect timeout and a
		// 30 second read timeout.
		Properties props = new Properties();
		props.put("mail.smtps.host", mailserver);
		props.put("mail.smtps.port", 465);
		props.put("mail.smtps.connectiontimeout", "15000");
		props.put("mail.smtps.timeout", "30000");
		props.put("mail.smtps.auth", "true");
		props.put("mail.smtps.user", mailserverAccount);
		props.put("mail.smtps.socketFactory.class", "de.dalredor.abasoftlogger.MailSSLSocketFactory");
		props.put("mail.smtps.ssl.enable", "true");
		props.put("mail.smtps.ssl.protocols", "TLSv1.3 TLSv1.2");
		try {
			// If MailSSLSocketFactory cannot be created, the JDK default SSL factory is used
			// instead.
			com.sun.mail.util.MailSSLSocketFactory mailSSLSocketFactory = new com.sun.mail.util.MailSSLSocketFactory();
			props.put("mail.smtps.ssl.socketFactory", mailSSLSocketFactory);
		} catch (GeneralSecurityException e1) {
			props.put("mail.smtps.ssl.socketFactory", javax.net.ssl.SSLSocketFactory.getDefault());
		}
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		LinkedList<InternetAddress> recipients = new LinkedList<InternetAddress>();
		recipients.add(new InternetAddress(mailRecipientAddress));
		// The copy goes as a second TO recipient only when the box is ticked and the dialog was
		// not opened from the license dialog.
		if (this.chkBoxCopyToMyself.isSelected() && !calledByLicenseDialog) {
			recipients.add(new InternetAddress(this.mailTextfield.getText()));
		}
		message.setRecipients(Message.RecipientType.TO, recipients.toArray(Address[]::new));
		LinkedList<Address> replyToAdresses = new LinkedList<Address>();
		// Only for this relay host and a loosely matching address is the user placed first as
		// reply-to; the support address is always added after it.
		if (mailserver.equals("mail.relay.example") && this.mailTextfield.getText().trim().matches(".*@.*\\..*")) {
			replyToAdresses.add(new InternetAddress(this.mailTextfield.getText().trim()));
		}
		replyToAdresses.add(new InternetAddress("support@helpdesk.example"));
		message.setReplyTo(replyToAdresses.toArray(Address[]::new));
		String absenderString;
		// Sender display name is "kubez - name", e.g. "ABC - Max"; an empty or null kubez leaves
		// only the name.
		if (kubez != null && !kubez.trim().isEmpty()) {
			absenderString = kubez + " - ";
		} else {
			absenderString = "";
		}
		absenderString += this.nameTextfield.getText();
		message.setFrom(new InternetAddress(mailsenderAddress, absenderString, "utf-8"));
		message.setSubject(subject, "UTF-8");
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart textBodyPart = new MimeBodyPart();
		textBodyPart.setText(text, "UTF-8");
		mp.addBodyPart(textBodyPart);
		if (this.chkBoxSendFiles.isSelected() && this.files != null && !this.files.isEmpty()) {
			ZipOutputStream zos = null;
			// The zip is written through a base64 encoder, so bos ends up holding base64 text
			// rather than raw zip bytes.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 1024); // 1 MB
			try {
				zos = new ZipOutputStream(new BASE64EncoderStream(bos));
				zos.setLevel(Deflater.BEST_COMPRESSION);
				for (Entry<String, Object> e1 : this.files.entrySet()) {
					if (e1.getValue() != null) {
						if (e1.getValue() instanceof String) {
							String string = (String) e1.getValue();
							ZipEntry ze = new ZipEntry(e1.getKey());
							zos.putNextEntry(ze);
							// Normalises to CRLF: "a\r\nb\nc" first becomes "a\nb\nc", then
							// "a\r\nb\r\nc"; the bytes use the platform default charset.
							zos.write(string.replace("\r\n", "\n").replace("\n", "\r\n").getBytes());
						} else if (e1.getValue() instanceof BufferedImage) {
							BufferedImage bufferedImage = (BufferedImage) e1.getValue();
							ByteArrayOutputStream bos2 = null;
							try {
								bos2 = new ByteArrayOutputStream();
								// The image format is the key's extension, e.g. "screen.png" gives
								// "png"; with no dot, lastIndexOf returns -1 and the whole key is
								// used. An IOException while encoding skips that image.
								String format = e1.getKey().substring(e1.getKey().lastIndexOf('.') + 1);
								ImageIO.write(bufferedImage, format, bos2);
								byte[] imageByteArray = bos2.toByteArray();
								bos2.close();
								bos2 = null;
								ZipEntry ze = new ZipEntry(e1.getKey());
								zos.putNextEntry(ze);
								zos.write(imageByteArray);
							} catch (IOException e2) {
							} finally {
								if (bos2 != null) {
									bos2.close();
								}
							}
						} else if (e1.getValue() instanceof AbasoftMemoryHandler) {
							String filename;
							AbasoftMemoryHandler abasoftMemoryHandler = (AbasoftMemoryHandler) e1.getValue();
							List<LogRecord> list = abasoftMemoryHandler.getRecords();
							synchronized (list) {
								boolean hasWarnings = false;
								boolean hasErrors = false;
								for (LogRecord record : list) {
									// The scan stops at the first SEVERE record; errors win over
									// warnings when naming the file.
									if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
										hasErrors = true;
										break;
									} else if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
										hasWarnings = true;
									}
								}
								InputStream is = null;
								try {
									is = new XMLRecordsInputStream(list);
									if (hasErrors) {
										// Example: "client.xml" becomes "client-with-errors.xml";
										// this branch and the next need a dot in the key,
										// otherwise substring throws.
										filename = e1.getKey().substring(0, e1.getKey().lastIndexOf('.')) + "-with-errors"
												+ e1.getKey().substring(e1.getKey().lastIndexOf('.'));
									} else if (hasWarnings) {
										filename = e1.getKey().substring(0, e1.getKey().lastIndexOf('.')) + "-with-warnings"
												+ e1.getKey().substring(e1.getKey().lastIndexOf('.'));
									} else {
										filename = e1.getKey();
									}
									ZipEntry ze = new ZipEntry(filename);
									zos.putNextEntry(ze);
									byte[] buffer = new byte[1024];
									int count;
									while ((count = is.read(buffer)) != -1) {
										zos.write(buffer, 0, count);
									}
								} finally {
									if (is != null) {
										try {
											is.close();
										} catch (IOException e2) {
										}
									}
								}
							}
						}
					}
				}
			} finally {
				// Closing the zip stream writes the zip directory and flushes and closes the
				// base64 encoder, so bos is complete before toByteArray below.
				if (zos != null) {
					zos.close();
				}
			}
			byte[] content = bos.toByteArray();
			bos.close();
			bos = null;
			// The part is marked as already base64-encoded so JavaMail sends the text as is
			// instead of encoding it a second time.
			PreencodedMimeBodyPart zipBodyPart = new PreencodedMimeBodyPart("base64");
			// Base64 output is plain ASCII, so the default charset gives the same characters.
			zipBodyPart.setText(new String(content));
			if (kubez != null && !kubez.trim().isEmpty()) {
				// The attachment is named after the customer code, e.g. "ABC.zip", or "info.zip"
				// without one.
				zipBodyPart.setFileName(kubez + ".zip");
			} else {
				zipBodyPart.setFileName("info.zip");
			}
			mp.addBodyPart(zipBodyPart);
		}
		message.setContent(mp);
		// Updates the message headers, such as the content type of the multipart, before sending.
		message.saveChanges();
		try (Transport transport = session.getTransport("smtps")) {
			// With no password passed in, the bytes returned by FooBar.fooBar1 are used.
			if (mailserverPassword == null) {
				mailserverPassword = FooBar.fooBar1();
			}
			transport.connect(mailserver, mailserverAccount, new String(mailserverPassword));
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// The array, including one passed in by the caller, is overwritten with zeros once
			// sending ends, whether it succeeded or failed.
			if (mailserverPassword != null) {
				Arrays.fill(mailserverPassword, (byte) 0);
			}
		}
	}

	public void print(String subject, String text) {
		StringBuffer sb = new StringBuffer();
		sb.append("Mail an Support-Hotline:\n\n");
		sb.append(text + "\n\n");
		// The printout mentions the copy and the attachments only for the options that were
		// ticked, and the copy only where sendMail sends it.
		if (this.chkBoxCopyToMyself.isSelected() && !calledByLicenseDialog) {
			sb.append("Eine Kopie dieser Nachricht wurde an Ihr Mailpostfach zugestellt\n");
		}
		if (this.chkBoxSendFiles.isSelected() && this.files != null && !this.files.isEmpty()) {
			sb.append("Systeminformationen wurden übermittelt\n");
		}
		JTextArea jta = new JTextArea(sb.toString());
		jta.setFont(jta.getFont().deriveFont(10f));
		jta.setLineWrap(true);
		jta.setWrapStyleWord(true);
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		try {
			// Opens the print dialog with no header or footer; cancelling it prints nothing, and
			// printer errors are shown in a message box.
			jta.print(null, null, true, null, pras,
					true/* display print status window */);
		} catch (PrinterException e2) {
			JOptionPane.showMessageDialog(this, "Ausdruck fehlgeschlagen: " + e2.getMessage());
		}
	}

	/**
	 * All three document callbacks funnel into the same check, so every way the mail field's text
	 * changes keeps the copy checkbox in step.
	 */
	public void insertUpdate(DocumentEvent e) {
		if (e.getDocument().equals(this.mailTextfield.getDocument())) {
			enableDisableCopyToMyselfChkBox();
		}
	}

	public void removeUpdate(DocumentEvent e) {
		if (e.getDocument().equals(this.mailTextfield.getDocument())) {
			enableDisableCopyToMyselfChkBox();
		}
	}

	/**
	 * Fires for attribute changes, which a plain text field rarely produces; it is handled the
	 * same way for completeness.
	 */
	public void changedUpdate(DocumentEvent e) {
		if (e.getDocument().equals(this.mailTextfield.getDocument())) {
			enableDisableCopyToMyselfChkBox();
		}
	}

	/**
	 * Creates the category on first use; a repeated item key overwrites its value with the same
	 * text and keeps its position.
	 */
	private void addBetreffAuswahl(String firstMenu, String secondMenu) {
		LinkedHashMap<String, String> subMap = this.betreffAuswahl.get(firstMenu);
		if (subMap == null) {
			subMap = new LinkedHashMap<String, String>();
			this.betreffAuswahl.put(firstMenu, subMap);
		}
		subMap.put(secondMenu, firstMenu + " - " + secondMenu);
	}

	/**
	 * Iterating the key set while adding is allowed because each call only adds to an existing
	 * inner map and never adds an outer key.
	 */
	private void addSonstigesToBetreffAuswahl() {
		for (String key : this.betreffAuswahl.keySet()) {
			addBetreffAuswahl(key, "Sonstiges");
		}

	}

	public boolean isCalledByLicenseDialog() {
		return calledByLicenseDialog;
	}

	/**
	 * Must be set before sendMail or print is called to affect the recipients and the printout.
	 */
	public void setCalledByLicenseDialog(boolean calledByLicenseDialog) {
		this.calledByLicenseDialog = calledByLicenseDialog;
	}
}
