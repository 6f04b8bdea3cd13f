/*
 * Checks how AbasoftMemoryHandler keeps records within a capacity of four: insertion order, the
 * overflow steps, shrinking through setSize, and clearing on close. JUnit creates a new test
 * instance for each test method, so every test gets a fresh handler and anonymous logger.
 */
package de.dalredor.abasoftlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbasoftMemoryHandlerTest
{
	private final AbasoftMemoryHandler handler = new AbasoftMemoryHandler(4);
	private final Logger logger = Logger.getAnonymousLogger();

	@BeforeEach
	void attach()
	{
		// Parent handlers are turned off so records reach only this handler. The level ALL makes
		// the logger pass FINEST to FINE records, which the overflow test needs.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(handler);
	}

	private List<String> messages()
	{
		return handler.getRecords().stream().map(LogRecord::getMessage).toList();
	}

	@Test
	void keepsRecordsInOrder()
	{
		logger.info("eins");
		logger.warning("zwei");
		assertEquals(List.of("eins", "zwei"), messages());
		assertEquals(Level.WARNING, handler.getRecords().get(1).getLevel());
	}

	@Test
	void overflowDropsFinestThenFinerThenFineThenTheOlderHalf()
	{
		String notice = "Log-Overflow, removing old entries";
		String erased = "1/2 of the log was erased due to memory-availability";
		logger.finest("finest");
		logger.finer("finer");
		logger.fine("fine");
		// Four records fill the capacity exactly, so the next one triggers the first overflow.
		logger.info("a");
		// voll: die Überlauf-Meldung kommt an den Anfang, FINEST und FINER reichen, FINE bleibt
		logger.info("b");
		assertEquals(List.of(notice, "fine", "a", "b"), messages());
		assertEquals(Level.INFO, handler.getRecords().get(0).getLevel());
		// The log is full again with four entries; now only the FINE record goes and no second
		// notice is added, giving notice, a, b, c.
		logger.info("c");
		assertEquals(List.of(notice, "a", "b", "c"), messages());
		// nichts Feines mehr: die ältere Hälfte geht, eine WARNING-Meldung kommt dazu
		logger.info("d");
		// From four entries without fine records, the test expects only c to remain, followed by
		// the erase warning and d.
		assertEquals(List.of("c", erased, "d"), messages());
		assertEquals(Level.WARNING, handler.getRecords().get(1).getLevel());
		// ein zweiter Überlauf meldet sich nicht noch einmal
		handler.setSize(5);
		// With capacity five the two FINEST records fill the log, so e overflows and both are
		// dropped.
		logger.finest("finest");
		logger.finest("finest");
		logger.info("e");
		assertEquals(List.of("c", erased, "d", "e"), messages());
	}

	@Test
	void setSizeShrinksFromTheHead()
	{
		logger.info("a");
		logger.info("b");
		logger.info("c");
		// Three records with size two: the oldest, a, is removed.
		handler.setSize(2);
		assertEquals(List.of("b", "c"), messages());
	}

	@Test
	void keepsNothingAfterClose()
	{
		logger.info("a");
		// Close also clears the records already held, not only later ones.
		handler.close();
		logger.info("b");
		assertTrue(handler.getRecords().isEmpty());
	}
}
