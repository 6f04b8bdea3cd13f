package de.dalredor.abasoftlogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Handler, um LogRecords zu speichern. Zuätzlich gibt es eine register()-Methode, bei der man sich selbst
 * als Listener regisitrieren kann (erstmal nur für den LogViewer).
 */
public class AbasoftMemoryHandler extends Handler
{
	private final LinkedList<LogRecord> records;
	private final List<LogViewer> logViewerListeners = new CopyOnWriteArrayList<>();
	private int size;
	/**
	 * Set to false on the first overflow and never reset, so the overflow notice is emitted at
	 * most once per handler.
	 */
	boolean firstOverflow = true;
	
	public AbasoftMemoryHandler(int size)
	{
		records  =new LinkedList<>();
		this.size = size;
	}
		
	@Override
	public void publish(LogRecord record)
	{		
		// A size of zero or less drops every record; close() sets size to 0, so records published
		// after closing are ignored.
		if(size > 0)
		{
			synchronized(records)
			{
				// Falls der Puffer voll ist, löschen wir alte Daten nach Rang:
				// FINEST -> FINER -> FINE, danach die ältere Hälfte des Puffers
				if(records.size() >= size)
				{
					if(firstOverflow) {
						LogRecord warningRecord = new LogRecord(Level.INFO, "Log-Overflow, removing old entries");
						// push inserts at the head, so the notice sits before all older entries
						// and is the first one dropped when the older half is cleared.
						records.push(warningRecord);
						pushRecord(warningRecord);
						firstOverflow = false;
					}
					
					// Alles, was <= FINEST ist, kann gelöscht werden.
					ArrayList<LogRecord> allRecords = new ArrayList<>(records);
					for(LogRecord myRecord : allRecords) {
						if(myRecord.getLevel().intValue() <= Level.FINEST.intValue()) {
							records.remove(myRecord);
						}												
					}
					
					if(records.size() >= size) {
						// Alles, was <= FINER ist, kann gelöscht werden.
						ArrayList<LogRecord> remainingRecords = new ArrayList<>(records);
						for(LogRecord myRecord : remainingRecords) {
							if(myRecord.getLevel().intValue() <= Level.FINER.intValue()) {
								records.remove(myRecord);
							}												
						}
					}			
					if(records.size() >= size) {
						// Alles, was <= FINE ist, kann gelöscht werden.
						ArrayList<LogRecord> remainingRecords = new ArrayList<>(records);
						for(LogRecord myRecord : remainingRecords) {
							if(myRecord.getLevel().intValue() <= Level.FINE.intValue()) {
								records.remove(myRecord);
							}												
						}
					}
					
					if(records.size() >= size) {
						// Wir löschen jetzt die ältere Hälfte des Speichers (von vorne) weg!
						while(!records.isEmpty() && records.size() >= size / 2) {
							records.remove();
						}
						// Ein Warning in den Log schreiben
						LogRecord warningRecord = new LogRecord(Level.WARNING,"1/2 of the log was erased due to memory-availability");
						records.offer(warningRecord);
						pushRecord(warningRecord);
					}				
				}
				// neuen record anhängen
				records.offer(record);
				pushRecord(record);
			}
		}
	}
	
	/**
	 * Listeners are called on the publishing thread; from publish this happens while the records
	 * lock is held.
	 */
	public void pushRecord(LogRecord record) {
		for(LogViewer viewer : logViewerListeners)
			viewer.pushRecord(record);		
	}

	@Override
	public void flush() {}

	@Override
	public void close() throws SecurityException
	{
		synchronized(records)
		{
			records.clear();
			size = 0;
		}
	}

	/**
	 * Returns a copy taken under the lock, so later changes to the buffer do not show up in it.
	 */
	public List<LogRecord> getRecords()
	{
		ArrayList<LogRecord> retVal; 
		synchronized(records)
		{
			retVal = new ArrayList<>(records.size());
			for(LogRecord record : records)
			{
				retVal.add(record);
			}
		}
		return retVal;
	}
	
	public void register(LogViewer viewer) {
		logViewerListeners.add(viewer);
	}
	
	public void unregister(LogViewer viewer) {
		logViewerListeners.remove(viewer);
	}
	
	public int getSize() {
		return size;
	}
	
	public void setSize(int size) {
		synchronized(records)
		{
			// Shrinking drops the oldest entries from the head first.
			while(records.size() > size) {
				records.remove();
			}
			this.size = size;			
		}
	}	
}
