package de.dalredor.abasoftlogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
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
	private byte[] lastBytes;
	private int stringPosition = 0;

	private XMLFormatter formatter = new XMLFormatter();
	private CharsetEncoder encoder = Charset.forName("ISO-8859-15").newEncoder();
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
		String head = this.formatter.getHead(null);
		// Sonst gibt es mit den Umlauten Probleme	
		this.lastBytes = encode(head.replaceAll("UTF-8", "ISO-8859-15"));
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
		if(lastBytes.length > this.stringPosition)
		{
			// The current string's ISO-8859-15 bytes are returned one per read, as the head declares.
			retVal = lastBytes[this.stringPosition++] & 0xFF;
		}
		else
		{
			// Nächsten Record formatieren
			if(this.recordsPosition < records.size())
			{
				// Records are formatted lazily, one per exhausted string, by index into the list.
				LogRecord record = records.get(this.recordsPosition++);
				lastBytes = encode(this.formatter.format(record));
				stringPosition = 0;
				retVal = lastBytes[this.stringPosition++] & 0xFF;
			}
			else
			{
				// Ende?
				if(!tailAlreadyFinished)
				{
					// The tail is sent once; every later read returns -1 to mark the end of the
					// stream.
					tailAlreadyFinished = true;
					lastBytes = encode(this.formatter.getTail(null));
					stringPosition = 0;
					retVal = lastBytes[this.stringPosition++] & 0xFF;
				}
			}
		}
		return retVal;
	}

	/**
	 * Encodes the string as ISO-8859-15, as the head declares; a character outside it is written
	 * as an XML character reference, e.g. "„" as "&#8222;".
	 */
	private byte[] encode(String string)
	{
		StringBuilder sb = new StringBuilder(string.length());
		string.codePoints().forEach(c -> {
			if(Character.isBmpCodePoint(c) && encoder.canEncode((char) c))
				sb.append((char) c);
			else
				sb.append("&#").append(c).append(';');
		});
		return sb.toString().getBytes(encoder.charset());
	}

}
