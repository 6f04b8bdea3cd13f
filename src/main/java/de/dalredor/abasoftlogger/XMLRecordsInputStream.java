package de.dalredor.abasoftlogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

/**
 * Format the record list into an xml stream. Input-Stream to deliver data to the xml-parser.
 */
public class XMLRecordsInputStream extends InputStream
{

	private List<LogRecord> records;
	private int recordsPosition = 0;
	private String lastString;
	private int stringPosition = 0;

	private XMLFormatter formatter = new XMLFormatter();
	private boolean tailAlreadyFinished = false;

	/**
	 * Method XMLRecordsInputStream
	 * @param records
	 * @throws UnsupportedEncodingException 
	 */
	public XMLRecordsInputStream(List<LogRecord> records) throws UnsupportedEncodingException
	{
		this.records = records;
		// The XML head is produced once. Its declared encoding is replaced with ISO-8859-15 so
		// umlauts are read correctly.
		this.lastString  = this.formatter.getHead(null);
		// Sonst gibt es mit den Umlauten Probleme	
		this.lastString = this.lastString.replaceAll("UTF-8", "ISO-8859-15");
	}

	/**
	 * Method read
	 * @return the value
	 * @throws IOException
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		int retVal = -1;
		if(lastString.length() > this.stringPosition)
		{
			// Each character of the current string is returned as one read value.
			retVal = lastString.charAt(this.stringPosition++);
		}
		else
		{
			// Nächsten Record formatieren
			if(this.recordsPosition < records.size())
			{
				// Records are formatted lazily, one per exhausted string, by index into the list.
				LogRecord record = records.get(this.recordsPosition++);
				lastString = this.formatter.format(record);
				stringPosition = 0;
				retVal = lastString.charAt(this.stringPosition++);
			}
			else
			{
				// Ende?
				if(!tailAlreadyFinished)
				{
					// The tail is sent once; every later read returns -1 to mark the end of the
					// stream.
					tailAlreadyFinished = true;
					lastString = this.formatter.getTail(null);
					stringPosition = 0;
					retVal = lastString.charAt(this.stringPosition++);
				}
			}
		}
		return retVal;
	}

}
