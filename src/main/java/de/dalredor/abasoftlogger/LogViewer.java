/*
 * Shows java.util.logging records in a JTable backed by a LogViewerTableModel. Records come either
 * from an AbasoftMemoryHandler or from an XML log file. With a handler, the constructor loads its
 * current records and registers for live ones, which arrive through pushRecord and are added on
 * the event thread. openFile parses a file into LogRecords and, only if that succeeds, detaches
 * from the handler and replaces the table content. Menus change the level threshold, the visible
 * columns and the text filter; a double click shows a whole record, drops go through a
 * DragAndDropHandler, and closing the window unregisters from the handler and disposes the filter
 * dialog.
 */
package de.dalredor.abasoftlogger;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import de.dalredor.abasoftlogger.LogViewerTableModel.InfoType;

/**
 * Hauptfenster: zeigt die LogRecords eines {@link AbasoftMemoryHandler} live an oder öffnet ein
 * gespeichertes XML-Log (Format des {@link java.util.logging.XMLFormatter}).
 */
public class LogViewer extends JFrame
{
	/**
	 * The levels are ordered from ALL up to SEVERE; each one becomes a radio item, and the item
	 * equal to the model's current level starts selected.
	 */
	private static final Level[] LEVELS = { Level.ALL, Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO,
			Level.WARNING, Level.SEVERE };
	/**
	 * These columns are enabled in the constructor and also decide which column menu items start
	 * checked, so the table and the menu agree.
	 */
	private static final List<InfoType> START_COLUMNS = List.of(InfoType.milliseconds, InfoType.level, InfoType.loggername,
			InfoType.message, InfoType.exception);

	/**
	 * Package-private; LogViewerTest reads model and table directly.
	 */
	final LogViewerTableModel model = new LogViewerTableModel();
	final JTable table = new JTable(model);
	// wird nur versteckt und beim nächsten Filter… wieder gezeigt, beim Schließen des Fensters entsorgt
	private final FilterDialog filterDialog = new FilterDialog("Filter");
	/**
	 * Non-null only while this viewer is registered for live records; it becomes null after
	 * stopLiveRecords.
	 */
	private AbasoftMemoryHandler handler;

	/**
	 * Öffnet das Fenster; mit einem Handler werden dessen Records angezeigt und neue live angehängt.
	 * @param handler der Handler oder null
	 */
	public LogViewer(AbasoftMemoryHandler handler)
	{
		super("LogViewer " + Version.getVersion());
		this.handler = handler;
		for(InfoType infoType : START_COLUMNS)
		{
			model.enableInfoType(infoType, true);
		}
		// Records logged before the viewer opened come from getRecords; later ones arrive through
		// pushRecord once register has run.
		if(handler != null)
		{
			model.setRecords(handler.getRecords());
			handler.register(this);
		}

		JMenu fileMenu = new JMenu("Datei");
		JMenuItem openItem = new JMenuItem("Öffnen…");
		openItem.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				openFile(chooser.getSelectedFile());
		});
		fileMenu.add(openItem);
		JMenuItem closeItem = new JMenuItem("Schließen");
		closeItem.addActionListener(e -> dispose());
		fileMenu.add(closeItem);

		JMenu viewMenu = new JMenu("Ansicht");
		JMenuItem filterItem = new JMenuItem("Filter…");
		filterItem.addActionListener(e -> showFilterDialog());
		viewMenu.add(filterItem);
		JMenu levelMenu = new JMenu("Level");
		ButtonGroup levelGroup = new ButtonGroup();
		for(Level level : LEVELS)
		{
			JRadioButtonMenuItem levelItem = new JRadioButtonMenuItem(level.getName(), level.equals(model.getLogLevel()));
			// Each listener captures its own loop level, so the item sets exactly that threshold.
			levelItem.addActionListener(e -> model.setLoglevel(level));
			levelGroup.add(levelItem);
			levelMenu.add(levelItem);
		}
		viewMenu.add(levelMenu);
		JMenu columnMenu = new JMenu("Spalten");
		for(InfoType infoType : InfoType.values())
		{
			JCheckBoxMenuItem columnItem = new JCheckBoxMenuItem(model.getColumnNameForInfoType(infoType),
					START_COLUMNS.contains(infoType));
			// The item's state is read after the click toggled it, so the column follows the check
			// mark.
			columnItem.addActionListener(e -> model.enableInfoType(infoType, columnItem.isSelected()));
			columnMenu.add(columnItem);
		}
		viewMenu.add(columnMenu);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(viewMenu);
		setJMenuBar(menuBar);

		// Doppelklick zeigt den ganzen Record mit Stacktrace
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// rowAtPoint gives -1 below the last row, hence the row >= 0 check. No row sorter
				// is set, so the view row is also the model row.
				int row = table.rowAtPoint(e.getPoint());
				if(e.getClickCount() == 2 && row >= 0)
					showRecord(model.getRecord(row));
			}
		});
		JScrollPane scrollPane = new JScrollPane(table);
		// One handler instance serves both the table and the scroll pane, so a drop onto the empty
		// area below the rows is handled too.
		DragAndDropHandler dragAndDropHandler = new DragAndDropHandler(this);
		table.setTransferHandler(dragAndDropHandler);
		scrollPane.setTransferHandler(dragAndDropHandler);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		// DISPOSE_ON_CLOSE makes closing fire windowClosed, where live records stop and the hidden
		// filter dialog is disposed so that it does not remain as a displayable window.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e)
			{
				stopLiveRecords();
				filterDialog.dispose();
			}
		});
		setSize(900, 500);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Calling this a second time does nothing, because handler is already null.
	 */
	private void stopLiveRecords()
	{
		if(handler != null)
		{
			handler.unregister(this);
			handler = null;
		}
	}

	/**
	 * The reused dialog is filled with the model's current filter each time; the model changes
	 * only when the dialog reports OK, so Cancel keeps the old filter.
	 */
	private void showFilterDialog()
	{
		filterDialog.setFilter(model.getFilter());
		filterDialog.setIsRegularExpression(model.isFilterRegexp());
		filterDialog.pack();
		filterDialog.setLocationRelativeTo(this);
		filterDialog.setVisible(true);
		if(filterDialog.wasOK())
		{
			model.setFilter(filterDialog.getFilter());
			model.setIsFilterRegexp(filterDialog.isRegularExpression());
		}
	}

	private void showRecord(LogRecord record)
	{
		// SimpleFormatter also prints the thrown exception with its stack trace; the area is 20
		// rows by 80 columns.
		JTextArea textArea = new JTextArea(new SimpleFormatter().format(record), 20, 80);
		textArea.setEditable(false);
		JOptionPane.showMessageDialog(this, new JScrollPane(textArea), "Details", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Wird vom Handler im loggenden Thread aufgerufen, die Tabelle wird im Event-Thread ergänzt.
	 */
	public void pushRecord(LogRecord record)
	{
		// The handler calls this on the logging thread; the model change is queued on the event
		// thread, where Swing models are changed.
		SwingUtilities.invokeLater(() -> model.pushRecord(record));
	}

	/**
	 * Liest ein XML-Log und zeigt dessen Records an; danach kommen keine Live-Records mehr hinzu.
	 */
	public void openFile(File file)
	{
		// Records are collected locally first, so a file that fails halfway leaves the table, the
		// title and the live link as they were.
		List<LogRecord> records = new ArrayList<>();
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// logger.dtd wird nicht geladen
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Element log = builder.parse(file).getDocumentElement();
			// A well-formed file whose root is not log goes to the same error dialog as a parse
			// failure.
			if(!log.getTagName().equals("log"))
				throw new IllegalArgumentException("Kein Log im XML-Format");
			for(Element recordElement : children(log, "record"))
			{
				// text returns null for a missing child; Level.parse(null) and
				// Long.parseLong(null) then throw, so a record lacking level, millis, sequence or
				// thread makes the whole file fail. logger, class and method may be missing and
				// stay null.
				LogRecord record = new LogRecord(Level.parse(text(recordElement, "level")), text(recordElement, "message"));
				record.setInstant(Instant.ofEpochMilli(Long.parseLong(text(recordElement, "millis"))));
				record.setSequenceNumber(Long.parseLong(text(recordElement, "sequence")));
				record.setLoggerName(text(recordElement, "logger"));
				record.setSourceClassName(text(recordElement, "class"));
				record.setSourceMethodName(text(recordElement, "method"));
				record.setLongThreadID(Long.parseLong(text(recordElement, "thread")));
				// setThrown replaces any earlier value, so when there are several exception
				// elements the last one wins.
				for(Element exceptionElement : children(recordElement, "exception"))
				{
					record.setThrown(readException(exceptionElement));
				}
				records.add(record);
			}
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(this, "Die Datei " + file.getName() + " konnte nicht gelesen werden:\n" + e,
					"Fehler beim Öffnen", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// This point is reached only after a full successful parse: live records stop first, so no
		// pushed record is mixed into the file's records.
		stopLiveRecords();
		model.setRecords(records);
		setTitle("LogViewer " + Version.getVersion() + " - " + file.getName());
	}

	/**
	 * Die Klasse der Ausnahme ist nicht bekannt, daher gibt toString() den gespeicherten Text
	 * ("Klasse: Nachricht") zurück.
	 */
	private static Throwable readException(Element exceptionElement)
	{
		// message stays null if the exception element has none.
		String message = text(exceptionElement, "message");
		Throwable thrown = new Throwable(message) {
			@Override
			public String toString()
			{
				return message;
			}
		};
		List<StackTraceElement> frames = new ArrayList<>();
		for(Element frame : children(exceptionElement, "frame"))
		{
			// line is optional; a missing value becomes -1, which StackTraceElement treats as an
			// unknown line, and the file name is always null.
			String line = text(frame, "line");
			frames.add(new StackTraceElement(text(frame, "class"), text(frame, "method"), null,
					line == null ? -1 : Integer.parseInt(line)));
		}
		thrown.setStackTrace(frames.toArray(StackTraceElement[]::new));
		return thrown;
	}

	/**
	 * Only direct children are matched, not all descendants, so text(record, "message") does not
	 * pick up the message nested in the record's exception element.
	 */
	private static List<Element> children(Element parent, String tagName)
	{
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if(node instanceof Element && ((Element) node).getTagName().equals(tagName))
				elements.add((Element) node);
		}
		return elements;
	}

	/**
	 * Returns the text of the first matching child, or null when there is none.
	 */
	private static String text(Element parent, String tagName)
	{
		List<Element> elements = children(parent, tagName);
		return elements.isEmpty() ? null : elements.get(0).getTextContent();
	}

	/**
	 * Standalone viewer without a handler; an optional first argument names a file to open. The
	 * window is built on the event thread.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			LogViewer logViewer = new LogViewer(null);
			if(args.length > 0)
				logViewer.openFile(new File(args[0]));
		});
	}
}
