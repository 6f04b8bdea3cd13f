/*
 * Runs a demo of the library from start to end. It registers three settings on a
 * SingletonConfigureableObject, loads them from the Java preferences and lets the user edit them.
 * It then builds an AbasoftMemoryHandler from the edited log size, attaches it to the root logger,
 * logs sample records and shows them in a LogViewer. Finally a MailOptionsDialog and a MailDialog
 * collect addresses and text, and the same handler is handed to the mail as a file next to a text
 * summary of the settings.
 */
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import de.dalredor.abasoftlogger.AbasoftMemoryHandler;
import de.dalredor.abasoftlogger.LogViewer;
import de.dalredor.abasoftlogger.MailDialog;
import de.dalredor.abasoftlogger.MailOptionsDialog;
import de.dalredor.abasoftlogger.configuration.ByReference;
import de.dalredor.abasoftlogger.configuration.ConfigureableObjectEditor;
import de.dalredor.abasoftlogger.configuration.SingletonConfigureableObject;

/**
 * Beispiel: ein Programm, das die Bibliothek einbindet. Es bearbeitet seine Einstellungen, hängt einen
 * AbasoftMemoryHandler an den Root-Logger, zeigt ihn im LogViewer und schickt eine Mail an die
 * Support-Hotline. Start siehe README.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// 1. Eigene Einstellungen, gespeichert in den Java-Preferences
		ByReference<Integer> logSize = new ByReference<>(0);
		ByReference<String> kubez = new ByReference<>("");
		ByReference<String> mailserver = new ByReference<>("");
		SingletonConfigureableObject settings = new SingletonConfigureableObject("Example");
		// The arguments are key, label, target reference, default, then minimum and maximum; 1000
		// is used when nothing is stored yet.
		settings.addSetting("LogSize", "Größe des Logbuchs", logSize, 1000, 10, 100000);
		settings.addSetting("Kubez", "Kundenkürzel", kubez, "DEMO");
		settings.addSetting("Mailserver", "Mailserver", mailserver, "localhost");
		// readConfig runs before the dialog so that the editor starts from the stored values;
		// afterwards the ByReference fields hold whatever the user accepted.
		settings.readConfig();
		ConfigureableObjectEditor.showDialog(null, settings);

		// 2. Logbuch im Speicher und LogViewer
		AbasoftMemoryHandler handler = new AbasoftMemoryHandler(logSize.value);
		// Logger "" is the root logger, so records from loggers that pass records to their
		// parents, such as example below, reach the handler. logSize.value is read only after the
		// editor closed, so an edited size takes effect.
		Logger.getLogger("").addHandler(handler);
		Logger logger = Logger.getLogger("example");
		logger.info("Beispiel gestartet, Logbuch mit " + logSize.value + " Einträgen");
		logger.warning("Der Drucker meldet wenig Papier");
		// This record carries a thrown exception, whose stack trace the viewer shows on double
		// click.
		logger.log(Level.SEVERE, "Befund konnte nicht gespeichert werden", new IllegalStateException("Datenbank nicht erreichbar"));
		new LogViewer(handler);

		// 3. Mail an die Support-Hotline
		MailOptionsDialog options = new MailOptionsDialog(null, "praxis@example.org", "support@helpdesk.example",
				mailserver.value, "praxis", "");
		// Cancelling the options ends the demo without a mail.
		if(!options.isAccepted())
			return;
		// A LinkedHashMap keeps insertion order; a value may be the handler itself or a plain
		// string.
		Map<String, Object> files = new LinkedHashMap<>();
		files.put("client.xml", handler);
		files.put("einstellungen.txt", "LogSize: " + logSize.value + "\nKubez: " + kubez.value + "\n");
		MailDialog mailDialog = new MailDialog(null, options.getMailsenderAddress(), options.getMailRecipientAddress(),
				options.getMailserver(), options.getMailserverAccount(), kubez.value, "1", files, logger);
		mailDialog.setVisible(true);
		// Nothing is sent unless the dialog reports that sending was chosen.
		if(!mailDialog.isSendMail())
			return;
		try
		{
			if(!mailDialog.isMailserverReachable())
				throw new IllegalStateException("Mailserver " + mailDialog.getMailserver() + " nicht erreichbar");
			// An empty password is passed as null rather than as an empty array; getBytes uses the
			// platform default charset.
			String password = options.getMailserverPassword();
			// Subject, addresses, server and account are read back from the dialog, not from
			// options.
			mailDialog.sendMail(mailDialog.getSubject(), mailDialog.getMailsenderAddress(), kubez.value,
					mailDialog.getMailRecipientAddress(), mailDialog.getMailserver(), mailDialog.getMailserverAccount(),
					password.isEmpty() ? null : password.getBytes(), mailDialog.getText());
			logger.info("Mail an die Support-Hotline gesendet");
			JOptionPane.showMessageDialog(null, "Die Mail wurde gesendet.");
		}
		catch(Exception e)
		{
			// Any failure, including an unreachable server, is logged to the same logger, so the
			// handler also keeps this warning.
			logger.log(Level.WARNING, "Mail nicht gesendet", e);
			JOptionPane.showMessageDialog(null, "Die Mail konnte nicht gesendet werden:\n" + e.getMessage(), "Fehler",
					JOptionPane.ERROR_MESSAGE);
		}
		// Printing is offered whether or not sending succeeded.
		if(mailDialog.isPrint())
			mailDialog.print(mailDialog.getSubject(), mailDialog.getText());
	}
}
