/*
 * Stand-in for the IBM i system: a data queue is the folder <as400.root>/<path> (system property
 * as400.root, default the working directory), made beforehand as the queue would be created on
 * the system. Each entry is one file, taken in name order; names starting with "." are skipped,
 * and so is a file that reads empty, still being written: it is taken on a later read.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

public class DataQueue {
	private static final Object WRITE_LOCK = new Object();

	private final File folder;

	public DataQueue(AS400 system, String path) {
		folder = new File(System.getProperty("as400.root", "."), path);
	}

	private String[] entries() throws IOException {
		String[] names = folder.list((dir, name) -> !name.startsWith("."));
		if (names == null) {
			throw new IOException("data queue does not exist: " + folder);
		}
		Arrays.sort(names);
		return names;
	}

	/** The first entry, removed when take is set; null when the queue is empty. */
	private DataQueueEntry first(boolean take) throws IOException {
		for (String name : entries()) {
			File f = new File(folder, name);
			try {
				byte[] data = Files.readAllBytes(f.toPath());
				if (data.length == 0) {
					continue;
				}
				if (take) {
					Files.delete(f.toPath());
				}
				return new DataQueueEntry(data);
			} catch (NoSuchFileException gone) {
				// taken by another reader meanwhile
			}
		}
		return null;
	}

	/** Waits up to wait seconds (negative: no limit) for an entry; null when none came. */
	public DataQueueEntry read(int wait) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + wait * 1000L;
		DataQueueEntry entry;
		while ((entry = first(true)) == null && (wait < 0 || System.currentTimeMillis() < end)) {
			Thread.sleep(100);
		}
		return entry;
	}

	public DataQueueEntry peek() throws IOException {
		return first(false);
	}

	/** Writes a hidden file, then renames it to a name that sorts after every entry there. */
	public void write(byte[] data) throws IOException {
		synchronized (WRITE_LOCK) {
			String[] names = entries();
			String last = names.length > 0 ? names[names.length - 1] : "";
			String name = String.format("%013d", System.currentTimeMillis());
			if (name.compareTo(last) <= 0) {
				name = last + "0";
			}
			File tmp = new File(folder, ".write-" + name);
			Files.write(tmp.toPath(), data);
			if (!tmp.renameTo(new File(folder, name))) {
				throw new IOException("cannot write to data queue " + folder);
			}
		}
	}
}
