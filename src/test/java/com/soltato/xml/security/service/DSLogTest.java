/*
 * Checks that DSLog, set to INFO with a log directory, writes info lines to its file and leaves
 * debug lines out. The hex dump and an [ERROR] line still appear in the file while debug is off.
 * The file is deleted first, so text left from earlier runs cannot satisfy the assertions.
 */
package com.soltato.xml.security.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class DSLogTest {
	@Test
	void writesMessagesAtOrAboveTheLevelAndHexDumpsToTheLogFile() throws Exception {
		Path dir = Files.createDirectories(Paths.get("target", "dslog-test"));
		// Sets the level and the directory; getFileLogName is read only afterwards so it resolves
		// inside this directory.
		DSLog.setLogMode("INFO", dir.toString());
		Path file = Paths.get(DSLog.getFileLogName());
		Files.deleteIfExists(file);
		DSLog log = DSLog.getLog(DSLogTest.class);
		try {
			log.debug("hidden debug line");
			log.info("shown info line");
			log.debugHexDump("ABC".getBytes("US-ASCII"), 0, 3);
			assertFalse(log.isDebugEnabled());
			String text = new String(Files.readAllBytes(file), "UTF-8");
			assertFalse(text.contains("hidden debug line"));
			assertTrue(text.contains("[INFO ][MagicXMLSecurity] shown info line"));
			assertTrue(text.contains("[ERROR]"));
			// 41 42 43 are the hex values of the ASCII bytes "ABC", dumped from offset 0000.
			assertTrue(text.contains("0000: 41 42 43"));
		} finally {
			// Resetting to FATAL keeps logging from other tests out of the file.
			DSLog.setLogMode("FATAL");
		}
	}
}
