/*
 * Compiles a small JDBC driver while the test runs, packs it into a jar, and has DbConnection load
 * it from the jar path given in a DbDriverElement. The driver's connect always throws an
 * SQLException whose message comes from a second class, LazyPart. Seeing that message shows the
 * class loader that loaded the driver can still find the jar's other classes at connect time.
 */
package com.braledex.sys.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/** A driver loaded from the jar that the settings name. */
public class DbConnectionTest {

	@Test
	public void aDriverFromAJarLoadsItsOtherClassesWhenItConnects() throws Exception {
		File dir = Files.createTempDirectory("driver").toFile();
		File src = new File(dir, "LazyDriver.java");
		// LazyPart is only touched inside connect, so it is loaded then, not together with the
		// driver class.
		Files.write(src.toPath(), ("public class LazyDriver implements java.sql.Driver {"
				+ " public java.sql.Connection connect(String u, java.util.Properties p) throws java.sql.SQLException {"
				+ " throw new java.sql.SQLException(new LazyPart().toString()); }"
				+ " public boolean acceptsURL(String u) { return true; }"
				+ " public java.sql.DriverPropertyInfo[] getPropertyInfo(String u, java.util.Properties p) { return null; }"
				+ " public int getMajorVersion() { return 1; }"
				+ " public int getMinorVersion() { return 0; }"
				+ " public boolean jdbcCompliant() { return false; }"
				+ " public java.util.logging.Logger getParentLogger() { return null; } }"
				+ " class LazyPart { public String toString() { return \"loaded when connecting\"; } }").getBytes());
		// Needs a JDK, since getSystemJavaCompiler returns null on a runtime without a compiler; a
		// result of 0 means the source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
		File jar = new File(dir, "lazy.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Both classes go into the jar; dir itself is not on the test's class path, so the jar
			// is the only source for them.
			for (String name : new String[] { "LazyDriver.class", "LazyPart.class" }) {
				out.putNextEntry(new JarEntry(name));
				out.write(Files.readAllBytes(new File(dir, name).toPath()));
			}
		}

		// The jar path is given in quotes; LAZY is the same name passed to getConnection below.
		DbDriverElement elem = new DbDriverElement("LAZY", "test", "S", "LazyDriver", "jdbc:lazy", "\"" + jar.getPath() + "\"", "", "", 1, 1);
		try {
			new DbConnection(elem).getConnection("LAZY");
			// Reaching this line would mean connect returned, which this driver never does.
			fail();
		} catch (SQLException ex) {
			assertEquals("loaded when connecting", ex.getMessage());
		}
	}
}
