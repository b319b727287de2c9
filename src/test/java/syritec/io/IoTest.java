/*
 * Exercises file resources under a temporary folder and class resources found beside a package.
 * The directory test creates nested files through a Directory, writes and copies them, and checks
 * how resource names print. It also checks that a copy from a failing stream returns false, then
 * deletes a subfolder and the whole directory. The class resource test reads a text file next to
 * this class's package and checks parents and package names.
 */
package syritec.io;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syritec.io.file.Directory;
import syritec.io.jar.ClassResource;

public class IoTest {
	/**
	 * JUnit gives each test a fresh folder and removes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins the lines with \n, so the result does not depend on the file's line endings or a final
	 * newline.
	 */
	private static String read(Resource resource) {
		return new BufferedReader(new InputStreamReader(resource.getInputStream()))
				.lines().collect(Collectors.joining("\n"));
	}

	@Test
	public void directoryWritesCopiesAndDeletesFiles() throws IOException {
		java.io.File top = folder.newFolder("out");
		Directory dir = new Directory(top);

		// create only makes the resource object; the file, with its folders a and a/b, appears on
		// disk after first.create().
		Resource first = dir.create(new ResourceName(null, "a/b/first.txt"));
		assertFalse(first.exists());
		assertTrue(first.create());
		assertTrue(new java.io.File(top, "a/b/first.txt").isFile());
		PrintStream out = first.getOutputStream();
		// escape puts a backslash before each quote and backslash, so "hi" \o/ becomes \"hi\"
		// \\o/, as read back below.
		out.println("say " + Output.escape("\"hi\" \\o/"));
		out.close();

		Resource second = dir.create(new ResourceName(null, "a/second.txt"));
		// Resources for the same path are shared objects: first's grandparent is second's parent,
		// and creating first again returns the same object.
		assertSame(first.getParent().getParent(), second.getParent());
		assertTrue(second.copy(first));
		assertEquals("say \\\"hi\\\" \\\\o/", Files.readString(new java.io.File(top, "a/second.txt").toPath()).trim());
		assertSame(first, dir.create(new ResourceName(null, "a/b/first.txt")));

		// toString joins the path with /, and toString with an argument uses that separator
		// instead; a .. in a relative name is kept, not folded.
		assertEquals(top + "/a/b/first.txt", first.toString());
		assertEquals(top.toString().replace("/", "\\") + "\\a\\b\\..\\second.txt",
				new ResourceName(first.getParent(), "../second.txt").toString("\\"));
		assertEquals("../../x/y.txt", new ResourceName(null, "../../x/y.txt").toString());
		// This file's stream throws on its first read, so copy must return false.
		assertFalse(second.copy(new syritec.io.file.File("broken", null) {
			private static final long serialVersionUID = 1L;
			@Override
			public InputStream getInputStream() {
				return new InputStream() {
					boolean failed;
					@Override
					public int read() throws IOException {
						if (failed)
							return -1;
						failed = true;
						throw new IOException("read failed");
					}
				};
			}
		}));

		// Deleting folder a/b removes first but leaves second in a; deleting the directory then
		// removes the top folder itself.
		assertTrue(((Resource) first.getParent()).delete());
		assertFalse(first.exists());
		assertTrue(second.exists());
		assertTrue(dir.delete());
		assertFalse(top.exists());
	}

	@Test
	public void classResourceReadsBesideItsPackage() {
		syritec.io.jar.Package pkg = new syritec.io.jar.Package(IoTest.class.getPackage());
		ClassResource note = new ClassResource("res/note.txt", pkg);
		ClassResource missing = new ClassResource("res/missing.txt", pkg);

		assertSame(note.getParent(), missing.getParent());
		assertTrue(note.exists());
		assertEquals("beside the package\nsecond line", read(note));
		assertFalse(missing.exists());
		assertNull(missing.getInputStream());
		assertEquals("syritec/io", pkg.toString("/"));
		assertEquals("syritec", pkg.getParent().toString());
		assertTrue(note.exists());
		assertNull(new syritec.io.jar.Package("top", null).getParent());
	}
}
