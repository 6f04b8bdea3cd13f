/*
 * Exercises LogViewer as a real window. The tests read a saved XML log, drop the same file onto
 * the table, open a file that is no log, follow live records from a handler, and check the filter
 * dialog after the window closes. Saved logs are written with XMLRecordsInputStream into a JUnit
 * temporary folder. Background tasks find and drive the dialogs that the viewer opens while the
 * event thread waits in them, and waitForEventThread drains queued invokeLater work before the
 * assertions run.
 */
package de.dalredor.abasoftlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogViewerTest
{
	@TempDir
	Path folder;
	/**
	 * Each test sets this, and it is disposed after each test.
	 */
	private LogViewer viewer;

	@AfterEach
	void close()
	{
		viewer.dispose();
	}

	private File writeLog() throws Exception
	{
		// The umlauts check that the text survives the XML round trip; the fixed millisecond value
		// is compared after reading.
		LogRecord info = new LogRecord(Level.INFO, "Prüfung der Größe");
		info.setLoggerName("de.test");
		info.setMillis(1_700_000_000_123L);
		LogRecord severe = new LogRecord(Level.SEVERE, "kaputt");
		// The exception is created here, so its first stack frame belongs to this test class,
		// which openFileShowsTheSavedRecords checks.
		severe.setThrown(new IllegalStateException("boom"));
		File file = folder.resolve("client.xml").toFile();
		Files.copy(new XMLRecordsInputStream(List.of(info, severe)), file.toPath());
		return file;
	}

	private static void waitForEventThread() throws Exception
	{
		// The empty task runs after everything queued before it, such as a pushRecord's
		// invokeLater, so when it returns those updates are done.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void openFileShowsTheSavedRecords() throws Exception
	{
		viewer = new LogViewer(null);
		viewer.openFile(writeLog());
		assertEquals(2, viewer.model.getRowCount());
		LogRecord info = viewer.model.getRecord(0);
		assertEquals(List.of(Level.INFO, "Prüfung der Größe", "de.test", 1_700_000_000_123L),
				List.of(info.getLevel(), info.getMessage(), info.getLoggerName(), info.getMillis()));
		assertNull(info.getThrown());
		Throwable thrown = viewer.model.getRecord(1).getThrown();
		// The Throwable that was read back prints the saved class and message, not its own
		// anonymous class.
		assertEquals("java.lang.IllegalStateException: boom", thrown.toString());
		assertEquals(getClass().getName(), thrown.getStackTrace()[0].getClassName());
		// The title gains the file name only after a successful read.
		assertTrue(viewer.getTitle().endsWith(" - client.xml"));
	}

	@Test
	void droppedFileIsOpened() throws Exception
	{
		File file = writeLog();
		viewer = new LogViewer(null);
		// Offers the file as a Java file list, the flavor that the table's drop handler is asked
		// to import.
		Transferable files = new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor)
			{
				return List.of(file);
			}
		};
		// importData is called directly, so no drag gesture is needed; true means the file was
		// accepted and loaded.
		assertTrue(viewer.table.getTransferHandler().importData(new TransferHandler.TransferSupport(viewer.table, files)));
		assertEquals(2, viewer.model.getRowCount());
	}

	private static JDialog nextDialog()
	{
		// Polls for about ten seconds, 200 times with 50 ms sleeps, for the first showing JDialog;
		// returns null on timeout or interrupt.
		for(int i = 0; i < 200; i++)
		{
			for(Window window : Window.getWindows())
			{
				if(window instanceof JDialog && window.isShowing())
					return (JDialog) window;
			}
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				return null;
			}
		}
		return null;
	}

	private static String closeNextDialog()
	{
		JDialog dialog = nextDialog();
		// Auf dem Event-Thread schließen, erst dort läuft die modale Schleife sicher schon
		SwingUtilities.invokeLater(dialog::dispose);
		return dialog.getTitle();
	}

	@Test
	void fileThatIsNoLogShowsAnErrorAndKeepsTheTable() throws Exception
	{
		viewer = new LogViewer(null);
		viewer.openFile(writeLog());
		String title = viewer.getTitle();
		File other = folder.resolve("other.xml").toFile();
		// Well-formed XML that contains a record but has html as its root, so openFile refuses it
		// and shows its error dialog.
		Files.writeString(other.toPath(), "<html><record/></html>");
		// Started before the blocking call so that it can find and close the error dialog while
		// openFile waits in it on the event thread.
		CompletableFuture<String> dialogTitle = CompletableFuture.supplyAsync(LogViewerTest::closeNextDialog);
		SwingUtilities.invokeAndWait(() -> viewer.openFile(other));
		assertEquals("Fehler beim Öffnen", dialogTitle.get(15, TimeUnit.SECONDS));
		// The failed read leaves the earlier two rows and the title in place.
		assertEquals(2, viewer.model.getRowCount());
		assertEquals(title, viewer.getTitle());
	}

	@Test
	void showsHandlerRecordsLiveUntilTheWindowIsClosed() throws Exception
	{
		AbasoftMemoryHandler handler = new AbasoftMemoryHandler(100);
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		// Logged before the viewer exists, so it reaches the table through getRecords in the
		// constructor.
		logger.info("vorher");
		viewer = new LogViewer(handler);
		// Logged after register, so it arrives through pushRecord on the event thread.
		logger.warning("live");
		waitForEventThread();
		assertEquals(2, viewer.model.getRowCount());
		assertEquals("live", viewer.model.getRecord(1).getMessage());

		// Closing disposes the window and then runs windowClosed, which unregisters the viewer.
		// The first wait lets that run before danach is logged, and the second drains anything
		// queued after it.
		viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
		waitForEventThread();
		logger.warning("danach");
		waitForEventThread();
		assertEquals(2, viewer.model.getRowCount());
	}

	@Test
	void closedViewerLeavesNoWindowOfItsOwnAfterTheFilterWasUsed() throws Exception
	{
		viewer = new LogViewer(null);
		viewer.openFile(writeLog());
		for(String filter : List.of("Prüfung der Größe", "kaputt"))
		{
			CompletableFuture<Void> pressOK = CompletableFuture.runAsync(() -> {
				JDialog dialog = nextDialog();
				SwingUtilities.invokeLater(() -> {
					((FilterDialog) dialog).setFilter(filter);
					dialog.getRootPane().getDefaultButton().doClick();
				});
			});
			// Menu 1 is Ansicht and its item 0 is Filter…; the click runs on the event thread and
			// opens the dialog that the background task is waiting for.
			SwingUtilities.invokeAndWait(viewer.getJMenuBar().getMenu(1).getItem(0)::doClick);
			pressOK.get(15, TimeUnit.SECONDS);
			// Each filter equals one full message, so that record is the only row left; the second
			// pass reuses the same dialog.
			assertEquals(filter, viewer.model.getRecord(0).getMessage());
		}
		viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
		waitForEventThread();
		for(Window window : Window.getWindows())
		{
			// Neither the viewer nor its filter dialog may still be displayable, which requires
			// windowClosed to dispose the dialog.
			assertFalse(window.isDisplayable() && (window == viewer || window instanceof FilterDialog));
		}
	}
}
