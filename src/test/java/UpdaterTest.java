/*
 * Runs the Updater in a child JVM, from target/classes, with "4" and a file URI of a site folder,
 * inside a home folder. The site holds update.txt and the listed files; home holds an installed
 * copy and a leftover newtmp entry. The test polls until newtmp is gone and the installed file has
 * its new content. It then checks the backup under backup_r4, the file not copied and the one
 * copied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The Updater, run as vAIM runs it, against a folder of update files.
 */
public class UpdaterTest {

	@Test
	public void updaterFetchesNewerFilesAndBacksUpTheOldOnes() throws Exception {
		File dir = Files.createTempDirectory("vaim-update").toFile();
		File site = new File(dir, "site"), home = new File(dir, "home");
		// With "4" given, the entries marked 5 and 10 count as newer and 3 does not, so
		// images/old.gif must never reach home.
		write(new File(site, "update.txt"), "10|notes|images/new.gif 5|images/ten.gif 10|images/old.gif 3");
		write(new File(site, "images/new.gif"), "new");
		write(new File(site, "images/ten.gif"), "ten");
		write(new File(site, "images/old.gif"), "not newer");
		final File installed = new File(home, "images/new.gif");
		write(installed, "old");
		// left over from an aborted run, longer than the new file
		write(new File(home, "newtmp/images/new.gif"), "stale and longer");

		// The working directory is home, so the Updater's relative paths resolve there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), "Updater", "4", site.toURI().toString())
				.directory(home).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		final File tmp = new File(home, "newtmp");
		try {
			new Ui.Wait() {
				boolean done() throws Exception {
					return !tmp.exists() && new String(Files.readAllBytes(installed.toPath())).equals("new");
				}
			}.until("the update");
		} finally {
			// The child is stopped even when the wait times out.
			p.destroy();
		}
		// The replaced file's old content is kept under a backup folder named from the argument 4.
		assertEquals("old", new String(Files.readAllBytes(new File(home, "backup_r4/images/new.gif").toPath())));
		assertFalse(new File(home, "images/old.gif").exists());
		assertEquals("ten", new String(Files.readAllBytes(new File(home, "images/ten.gif").toPath())));
	}

	static void write(File f, String text) throws Exception {
		// Nested paths such as images/ need their folders first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}
}
