/*
 * Checks LoggerError's file handling. It creates missing log folders and writes entries to
 * errorLog.log.0. When the folder path runs through a plain file, it drops the entry without
 * throwing.
 */
package com.braledex.sys.logger;

import static org.junit.Assert.assertTrue;

import com.braledex.sys.logger.implement.LogMessage;
import com.braledex.sys.logger.queue.LogMessageQueue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Where a logger writes, and what it does when it can't. */
public class LoggerErrorTest {

	@Test
	public void makesMissingLogFoldersAndDropsAnEntryItCannotWrite() throws Exception {
		File root = Files.createTempDirectory("logs").toFile();
		// log has written the file by the time it returns, since the next line reads it at once.
		new LoggerError(-1, null, new LogMessageQueue("q"), new File(root, "new/mq_log").getPath(), null).log(new LogMessage("first entry"));
		assertTrue(new String(Files.readAllBytes(new File(root, "new/mq_log/errorLog.log.0").toPath())).contains("first entry"));

		File notAFolder = new File(root, "file");
		notAFolder.createNewFile();
		// A plain file stands where a folder is needed, so the folders can't be made; the test
		// passes as long as no exception escapes.
		new LoggerError(-1, null, new LogMessageQueue("q"), new File(notAFolder, "mq_log").getPath(), null).log(new LogMessage("dropped"));
	}
}
