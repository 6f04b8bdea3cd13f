/*
 * Checks LogViewerTableModel without a window. It covers which InfoType columns exist and in what
 * order, how the level threshold and the text filter choose visible rows, and which row events
 * pushRecord fires. Rows are the stored records that pass both the level and the filter, while
 * getRecords keeps every record.
 */
package de.dalredor.abasoftlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import de.dalredor.abasoftlogger.LogViewerTableModel.InfoType;

class LogViewerTableModelTest
{
	private final LogViewerTableModel model = new LogViewerTableModel();

	/**
	 * Passes a mutable copy of the given records.
	 */
	private void show(LogRecord... records)
	{
		model.setRecords(new ArrayList<>(List.of(records)));
	}

	@Test
	void columnsFollowTheEnabledInfoTypesInEnumOrder()
	{
		// A new model has no enabled column.
		assertEquals(0, model.getColumnCount());
		model.enableInfoType(InfoType.exception, true);
		model.enableInfoType(InfoType.level, true);
		model.enableInfoType(InfoType.sequence, true);
		assertEquals(3, model.getColumnCount());
		// The types were enabled as exception, level, sequence, yet the columns come out as
		// sequence, level, exception, which is the InfoType declaration order.
		assertEquals(List.of("Sequenz", "Level", "Ausnahme"),
				List.of(model.getColumnName(0), model.getColumnName(1), model.getColumnName(2)));
		assertEquals(List.of(Long.class, String.class, Boolean.class),
				List.of(model.getColumnClass(0), model.getColumnClass(1), model.getColumnClass(2)));
		// Index 3 is past the three columns and yields null instead of an exception.
		assertNull(model.getInfoType(3));
		LogRecord record = new LogRecord(Level.SEVERE, "x");
		record.setThrown(new IllegalStateException());
		show(record);
		// Sequence is a Long, level is its name, and exception is a Boolean that tells whether a
		// Throwable is attached.
		assertEquals(List.of(record.getSequenceNumber(), "SEVERE", true),
				List.of(model.getValueAt(0, 0), model.getValueAt(0, 1), model.getValueAt(0, 2)));
		model.enableInfoType(InfoType.sequence, false);
		// Disabling sequence moves level to column 0.
		assertEquals("Level", model.getColumnName(0));
	}

	@Test
	void levelThresholdHidesLowerRecords()
	{
		show(new LogRecord(Level.FINE, "fein"), new LogRecord(Level.WARNING, "warnung"), new LogRecord(Level.SEVERE, "fehler"));
		// WARNING hides the FINE record and keeps WARNING and SEVERE, so the first row is the
		// warning.
		model.setLoglevel(Level.WARNING);
		assertEquals(2, model.getRowCount());
		assertEquals("warnung", model.getRecord(0).getMessage());
		model.setLoglevel(Level.ALL);
		assertEquals(3, model.getRowCount());
	}

	@Test
	void plainFilterIsACaseInsensitiveSubstringRegexMatchesTheWholeMessage()
	{
		show(new LogRecord(Level.INFO, "Fatal ERROR"), new LogRecord(Level.INFO, "alles gut"));
		// In plain mode err matches ERROR inside the message regardless of case.
		model.setFilter("err");
		assertEquals(1, model.getRowCount());
		assertEquals("Fatal ERROR", model.getRecord(0).getMessage());
		// In regex mode err must match the whole message, so no row passes until the pattern is
		// wrapped in .*.
		model.setIsFilterRegexp(true);
		assertEquals(0, model.getRowCount());
		model.setFilter(".*ERR.*");
		assertEquals(1, model.getRowCount());
		// A filter of one space lets both records through again, even in regex mode.
		model.setFilter(" ");
		assertEquals(2, model.getRowCount());
	}

	@Test
	void pushRecordAddsARowOnlyWhenTheRecordPasses()
	{
		show();
		model.setLoglevel(Level.INFO);
		List<Integer> insertedRows = new ArrayList<>();
		model.addTableModelListener(e -> insertedRows.add(e.getFirstRow()));
		// The FINE record is stored but is below INFO, so it fires no insert; the INFO record is
		// inserted as row 0, the only event.
		model.pushRecord(new LogRecord(Level.FINE, "fein"));
		model.pushRecord(new LogRecord(Level.INFO, "info"));
		assertEquals(List.of(0), insertedRows);
		assertEquals(1, model.getRowCount());
		assertEquals(2, model.getRecords().size());
		// Lowering the threshold shows the stored FINE record without pushing it again.
		model.setLoglevel(Level.ALL);
		assertEquals(2, model.getRowCount());
	}
}
