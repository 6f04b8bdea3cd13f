/*
 * Sends a real mail through MailDialog to a local GreenMail SMTPS server and checks what arrives:
 * subject, sender name, body text, and a zip attachment of the given files. The server and its
 * trust store are set up before each test and stopped afterwards. Dialog fields are found through
 * their label texts, so the test depends on those texts.
 */
package de.dalredor.abasoftlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

class MailDialogTest
{
	private final GreenMail greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));

	@BeforeEach
	void startServer(@TempDir Path folder) throws Exception
	{
		// Der Client soll dem selbst signierten Zertifikat von GreenMail vertrauen
		Path trustStore = folder.resolve("greenmail.p12");
		// The certificate store ships as a resource of the GreenMail library and is copied to a
		// temporary file, because the trust store property takes a file path.
		try(InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12"))
		{
			Files.copy(in, trustStore);
		}
		// These system properties apply to the whole JVM and are set before the server starts and
		// before any TLS connection is made.
		System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// Registers a mailbox with an address, the login konto and a password; sendMail below
		// passes the same login and password.
		greenMail.setUser("support@hotline.test", "konto", "geheim");
		greenMail.start();
	}

	@AfterEach
	void stopServer()
	{
		greenMail.stop();
	}

	/**
	 * Searches only the direct children of the content pane. A label with the text yields the
	 * component it labels, and a check box with the text yields itself; if nothing matches, the
	 * test fails with the text.
	 */
	private static Component find(MailDialog dialog, String text)
	{
		for(Component component : dialog.getContentPane().getComponents())
		{
			if(component instanceof JLabel && text.equals(((JLabel) component).getText()))
				return ((JLabel) component).getLabelFor();
			if(component instanceof JCheckBox && text.equals(((JCheckBox) component).getText()))
				return component;
		}
		throw new AssertionError(text);
	}

	@Test
	void sendMailDeliversTextAndZippedFiles() throws Exception
	{
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		AbasoftMemoryHandler handler = new AbasoftMemoryHandler(100);
		logger.addHandler(handler);
		// Typographic quotes and a euro sign check how the XML inside the zip encodes them.
		logger.severe("Fehler im „Client“: 5 €");
		Map<String, Object> files = new LinkedHashMap<>();
		// The handler and a plain string serve as file contents, and insertion order decides the
		// order of the zip entries.
		files.put("client.xml", handler);
		files.put("notiz.txt", "Zeile 1\nZeile 2");
		MailDialog dialog = new MailDialog(null, "absender@praxis.test", "support@hotline.test", "localhost", "konto", "KUBEZ",
				"1", files, logger);
		((JTextField) find(dialog, "Ihr Name")).setText("name");
		((JCheckBox) find(dialog, "Systeminformationen übermitteln")).setSelected(true);

		// With the server running, the reachability check must succeed before sending.
		assertTrue(dialog.isMailserverReachable());
		dialog.sendMail("Technik - Drucker", "absender@praxis.test", "KUBEZ", "support@hotline.test", "localhost", "konto",
				"geheim".getBytes(), "Hallo\nSupport");
		dialog.dispose();

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Technik - Drucker", received[0].getSubject());
		// The sender's personal name joins the KUBEZ argument and the name field as "KUBEZ -
		// name".
		assertEquals("KUBEZ - name", ((InternetAddress) received[0].getFrom()[0]).getPersonal());
		MimeMultipart content = (MimeMultipart) received[0].getContent();
		// Line endings are normalized because the body arrives with CRLF.
		assertEquals("Hallo\nSupport", content.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
		BodyPart zip = content.getBodyPart(1);
		// The attachment is named after the KUBEZ argument.
		assertEquals("KUBEZ.zip", zip.getFileName());
		Map<String, String> entries = new LinkedHashMap<>();
		try(ZipInputStream zipIn = new ZipInputStream(zip.getInputStream()))
		{
			for(ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry())
				entries.put(entry.getName(), new String(zipIn.readAllBytes(), "ISO-8859-15"));
		}
		// The handler's entry was passed as client.xml but is expected as client-with-errors.xml.
		assertEquals("[client-with-errors.xml, notiz.txt]", entries.keySet().toString());
		// ISO-8859-15 has the euro sign but not the quotes U+201E and U+201C, so only the quotes
		// must appear as the character references 8222 and 8220.
		assertTrue(entries.get("client-with-errors.xml").contains("<message>Fehler im &#8222;Client&#8220;: 5 €</message>"));
		// The LF line break of the string is expected as CRLF inside the zip.
		assertEquals("Zeile 1\r\nZeile 2", entries.get("notiz.txt"));
	}
}
