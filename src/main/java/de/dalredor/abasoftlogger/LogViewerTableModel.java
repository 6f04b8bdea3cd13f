/*
 * Table model that shows log records as rows and a chosen subset of record fields as columns. It
 * keeps the full record list and a visible list derived from it by level and text filter;
 * filterRecords rebuilds the visible list when the level, filter or regex flag changes, while
 * pushRecord appends one record without a rebuild. Columns are the enabled InfoTypes in enum
 * order, and getValueAt, getColumnName and getColumnClass all map a column index to its field
 * through getInfoType.
 */
package de.dalredor.abasoftlogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.table.AbstractTableModel;

/**
 * Class LogViewerTableModel
 */
public class LogViewerTableModel extends AbstractTableModel
{
	public static enum InfoType
	{
		/**
		 * The declaration order here fixes the left-to-right order of the enabled columns.
		 */
		milliseconds, sequence, loggername, level, sourceClass, sourceMethod, threadid, message, exception;
	}

	private List<LogRecord> records;
	private List<LogRecord> visibleRecords;

	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private String filter = "";
	private boolean isRegexp = false;
	/**
	 * The constructor sets every type to false, so lookups never return null and the table has no
	 * columns until enableInfoType is called.
	 */
	private HashMap<InfoType, Boolean> enabledInfoTypes = new HashMap<>();
	private Level logLevel = Level.ALL;
	
	/**
	 * Method enableInfoType
	 * @param infoType
	 *            the column
	 * @param enabled
	 *            the enabled
	 */
	public void enableInfoType(InfoType infoType, boolean enabled)
	{
		enabledInfoTypes.put(infoType, enabled);
		// The structure event makes the JTable rebuild its columns, since their count and order
		// shift.
		fireTableStructureChanged();		
		fireTableDataChanged();
	}
	
	public void setLoglevel(Level level) {
		// The same level again skips the rebuild and the table event.
		if(!this.logLevel.equals(level)) {
			this.logLevel = level;
			filterRecords();
			fireTableDataChanged();
		}		
	}

	/**
	 * Method LogViewerTableModel
	 */
	public LogViewerTableModel()
	{
		records = new LinkedList<>();
		visibleRecords = new LinkedList<>();
		for(InfoType c : InfoType.values())
		{
			enabledInfoTypes.put(c, false);
		}
	}

	/**
	 * Method getRecord
	 * @param rowIndex
	 *            the rowIndex
	 * @return the value
	 */
	public LogRecord getRecord(int rowIndex)
	{
		return visibleRecords.get(rowIndex);
	}

	public InfoType getInfoType(int columnIndex)
	{
		// Counts only enabled types: with level and message enabled, column 0 is level and column
		// 1 is message; an index past the last enabled type gives null.
		int startColumn = 0;
		for(int i = 0; i < InfoType.values().length; i++)
		{
			InfoType infoType = InfoType.values()[i];
			if(enabledInfoTypes.get(infoType).booleanValue())
			{
				if(startColumn == columnIndex)
				{
					return infoType;
				}
				startColumn++;
			}
		}
		return null;
	}

	/**
	 * Method getRowCount
	 * @return the value
	 */
	@Override
	public int getRowCount()
	{
		return visibleRecords.size();
	}

	/**
	 * Method getColumnCount
	 * @return the value
	 */
	@Override
	public int getColumnCount()
	{
		int count = 0;
		for(Map.Entry<InfoType, Boolean> e : enabledInfoTypes.entrySet())
		{
			if(e.getValue().booleanValue())
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Method getColumnName
	 * @param columnIndex
	 *            the column
	 * @return the value
	 */
	@Override
	public String getColumnName(int columnIndex)
	{
		return this.getColumnNameForInfoType(this.getInfoType(columnIndex));
	}

	public String getColumnNameForInfoType(InfoType infoType)
	{
		switch(infoType)
		{
			case milliseconds:
				return "Zeit";
			case sequence:
				return "Sequenz";
			case loggername:
				return "Logger";
			case level:
				return "Level";
			case sourceClass:
				return "Klasse";
			case sourceMethod:
				return "Methode";
			case threadid:
				return "Thread-ID";
			case message:
				return "Nachricht";
			case exception:
				return "Ausnahme";
			default:
				return "UNKNOWN";

		}
	}

	/**
	 * Method getColumnClass
	 * @param columnIndex
	 *            the column
	 * @return the value
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return getColumnClassForInfoType(getInfoType(columnIndex));
	}

	public Class<?> getColumnClassForInfoType(InfoType infoType)
	{
		switch(infoType)
		{
			case sequence:
			case threadid:
				// With these classes the default JTable renderers show the numbers right-aligned
				// and the exception flag as a check box.
				return Long.class;
			case exception:
				return Boolean.class;
			default:
				return String.class;

		}
	}

	/**
	 * Method isCellEditable
	 * @param rowIndex
	 *            the rowIndex
	 * @param columnIndex
	 *            the column
	 * @return the value
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}

	/**
	 * Method getValueAt (non-Javadoc)
	 * @param rowIndex
	 *            the rowIndex
	 * @param columnIndex
	 *            the columnIndex
	 * @return the value Object
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		synchronized(this) {
			// Locks the same monitor as filterRecords and pushRecord, so a row index is never read
			// while the visible list is being rebuilt.
			InfoType infoType = getInfoType(columnIndex);
			return getValueForInfoType(rowIndex,infoType);			
		}
	}

	public Object getValueForInfoType(int rowIndex, InfoType infoType)
	{
		LogRecord record = this.visibleRecords.get(rowIndex);

		switch(infoType)
		{
			case milliseconds:
				// Day-first pattern down to seconds; the formatter is shared by all cells.
				return sdf.format(new Date(record.getMillis()));
			case sequence:
				return Long.valueOf(record.getSequenceNumber());
			case loggername:
				return record.getLoggerName();
			case level:
				return record.getLevel().getName();
			case sourceClass:
				return record.getSourceClassName();
			case sourceMethod:
				return record.getSourceMethodName();
			case threadid:
				return record.getThreadID();
			case message:
				return record.getMessage();
			case exception:
				if(record.getThrown() != null)
				{
					return Boolean.TRUE;
				}
				else
				{
					return Boolean.FALSE;
				}
			default:
				return "UNKNOWN";
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		return;
	}

	public void setRecords(List<LogRecord> records)
	{
		// Keeps the given list itself, not a copy, and derives the visible rows from it at once.
		this.records = records;
		this.filterRecords();
		this.fireTableDataChanged();
	}

	public void filterRecords()
	{
		synchronized(this) {
			visibleRecords.clear();
			for(LogRecord record : records)
			{
				if(isRecordVisible(record))
					visibleRecords.add(record);
			}			
		}
	}

	private boolean isRecordVisible(LogRecord record) {
		// The level test comes first: with level WARNING (900) an INFO record (800) is hidden
		// whatever its text; a null or blank filter then lets every record at or above the level
		// through.
		if(record.getLevel().intValue() >= logLevel.intValue()) {
			if((filter == null) || (filter.trim().isEmpty())) return true;
			if(isRegexp) {
				// matches needs the whole message to match, so the filter Fehler hides "Kein
				// Fehler", while .*Fehler.* shows it.
				if(record.getMessage().matches(filter))
					return true;
			} else {
				// Case-insensitive substring test: the filter fehler finds "Kein Fehler gefunden".
				if(record.getMessage().toLowerCase().contains(filter.toLowerCase()))
					return true;
			}
		}
		return false;
	}
	
	public void pushRecord(LogRecord record) {
		synchronized(this) {
			this.records.add(record);
			// Only visible records become rows; a single-row insert event at the end avoids
			// reloading the whole table.
			if(this.isRecordVisible(record)) {
				this.visibleRecords.add(record);		
				this.fireTableRowsInserted(visibleRecords.size()-1, visibleRecords.size()-1);
			}
		}		
	}

	public List<LogRecord> getRecords()
	{
		// Returns the live list, so a caller's changes reach the model without a table event.
		return records;
	}

	public List<LogRecord> getVisibleRecords()
	{
		return visibleRecords;
	}

	public Level getLogLevel()
	{
		return logLevel;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setFilter(String filter)
	{
		// An equal filter skips the rebuild; a null current filter is always replaced.
		if((this.filter == null) || (!this.filter.equals(filter))) {
			this.filter = filter;
			this.filterRecords();
			this.fireTableDataChanged();			
		}
	}

	public boolean isFilterRegexp()
	{
		return isRegexp;
	}

	public void setIsFilterRegexp(boolean value)
	{
		if(isRegexp != value) {
			isRegexp = value;
			filterRecords();
			fireTableDataChanged();
		}
	}
}
