/*
 * Self-updater that takes the current revision number and a base URL, downloads an update.txt
 * manifest from that URL, and fetches every listed file whose revision is newer into a newtmp
 * directory. It then copies existing local versions of those files into a backup_r<revision>
 * directory, copies the new files over them, deletes the temp directory and relaunches vAIM.jar.
 * The three phases share the files list of relative paths built while downloading. If a phase
 * throws, it shows an error dialog, tries to relaunch vAIM.jar and exits before any later phase
 * runs.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Updater
{
	public static void main(String[] args)
	{
		// Expects args[0] to be the installed revision as an integer and args[1] a base URL; file
		// names are appended to it directly, so it must end with a '/'.
		if (args.length != 2)
		{
			System.out.println("BOO, DO NOT RUN THIS!! RUN vAIM.JAR!");
			return;
		}
		final JDialog status = new JDialog();
		status.setTitle("Updating...");
		final JLabel statusField = new JLabel("Downloading file list...");
		statusField.setPreferredSize(new Dimension(200, 20));
		JComponent statusC = (JComponent)status.getContentPane();
		statusC.setLayout(new BorderLayout());
		statusC.add(statusField, BorderLayout.CENTER);
		status.addWindowListener(new WindowListener() {
			public void windowClosed(WindowEvent e) {
			}
			public void windowOpened(WindowEvent e) {
			}
			public void windowIconified(WindowEvent e) {
			}
			public void windowDeiconified(WindowEvent e) {
			}
			public void windowActivated(WindowEvent e) {
			}
			public void windowDeactivated(WindowEvent e) {
			}
			public void windowClosing(WindowEvent e) {
				
			}
		});
		status.setResizable(false);
		// Together with the empty windowClosing handler, this keeps the user from closing the
		// progress dialog mid-update.
		status.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		status.pack();
		status.setLocationRelativeTo(null);
		status.setVisible(true);
		ArrayList files = new ArrayList();
		String pathTmp = "newtmp" + File.separator;
		// Backup folder is named after the revision being replaced; for example, args[0] "12"
		// gives "backup_r12/".
		String pathBck = "backup_r" + args[0] + File.separator;
		String newVersion = "";
		try
		{
			URL url = new URL(args[1]+"update.txt");
			InputStream in = new BufferedInputStream(url.openStream());
			byte[] buffer = new byte[4096];
			String res = "";
			int read = 0;
			while ( (read = in.read(buffer)) != -1)
			{
				String s = new String(buffer, 0,  read);
				res = res + s;
			}
			in.close();
			System.out.println("read: >"+res+"<");
			statusField.setText("Downloading new files...");
			File dirF = new File(pathTmp);
			if (!dirF.exists() || !dirF.isDirectory())
				dirF.mkdir();
			// Manifest format is '|'-separated: new version, an ignored token, then "path
			// revision" entries. For example, "15|x|lib/a.jar 14|b.txt 10" with revision 12
			// downloads only lib/a.jar. Fewer than two tokens makes nextToken throw, which aborts
			// the update.
			StringTokenizer t = new StringTokenizer(res, "|");
			newVersion = t.nextToken();
			t.nextToken();
			while (t.hasMoreTokens())
			{
				String next = t.nextToken();
				StringTokenizer each = new StringTokenizer(next, " ");
				if (!each.hasMoreTokens())
					continue;
				String path = each.nextToken();
				if (!each.hasMoreTokens())
					continue;
				String ver = each.nextToken();
				// A non-numeric revision throws NumberFormatException here and aborts the whole
				// download phase.
				if (Integer.parseInt(args[0]) < Integer.parseInt(ver))
				{
					//on the newer version
					System.out.println("UPDATING FILE: "+path);
					URL urlToD = new URL(args[1]+path);
					InputStream inS = new BufferedInputStream(urlToD.openStream());
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int read1 = 0;
					// Manifest paths use '/', converted to the local separator; the result stays
					// relative to the working directory.
					String fixedPath = path.replace('/', File.separatorChar);
					createDirs(pathTmp + fixedPath);
					RandomAccessFile file = new RandomAccessFile(pathTmp + fixedPath, "rw");
					// Truncates any leftover file from an earlier run so no stale trailing bytes
					// remain.
					file.setLength(0);
					buffer = new byte[4096];
					while ( (read1 = inS.read(buffer)) != -1)
					{
						out.write(buffer, 0, read1);
					}
					inS.close();
					file.write(out.toByteArray());
					file.close();
					// Only downloaded paths are recorded; the backup and install phases iterate
					// this list.
					files.add(fixedPath);
				}
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Error downloading new files! Aborting update.", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try
			{
				// exit(0) runs only if exec succeeds; otherwise control falls through to exit(1).
				Runtime.getRuntime().exec("java -jar vAIM.jar");
				System.exit(0);
			}
			catch (Exception oe)
			{
				oe.printStackTrace();
			}
			System.exit(1);
		}
		try
		{
			statusField.setText("Backing up old files...");
			File dirF = new File(pathBck);
			if (!dirF.exists() || !dirF.isDirectory())
				dirF.mkdir();
			Iterator it = files.iterator();
			while (it.hasNext())
			{
				String nextFile = (String)it.next();
				File local = new File(nextFile);
				// Files that are new in this update have no local copy, so nothing is backed up
				// for them.
				if (local.exists())
				{
					createDirs(pathBck + nextFile);
					CopyFile(nextFile, pathBck + nextFile);
				}
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Unable to backup old files! Aborting update.", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try
			{
				Runtime.getRuntime().exec("java -jar vAIM.jar");
				System.exit(0);
			}
			catch (Exception oe)
			{
				oe.printStackTrace();
			}
			System.exit(1);
		}
		try
		{
			statusField.setText("Updating vAIM...");
			Iterator it = files.iterator();
			while (it.hasNext())
			{
				String nextFile = (String)it.next();
				File local = new File(pathTmp + nextFile);
				if (local.exists())
				{
					createDirs( nextFile );
					CopyFile(pathTmp + nextFile, nextFile);
				}
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, "Unable to update vAIM! Aborting update. Please\n" + "restore vAIM to previous version by manually\n" + "copying files from directory '" + pathBck + "'\ninto vAIM's root directory.", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			try
			{
				Runtime.getRuntime().exec("java -jar vAIM.jar");
				System.exit(0);
			}
			catch (Exception oe)
			{
				oe.printStackTrace();
			}
			System.exit(1);
		}
		statusField.setText("Removing temp files...");
		RemoveFile(new File(pathTmp));
		statusField.setText("Done!");
		JOptionPane.showMessageDialog(null, "vAIM has been updated to version r" + newVersion + ".\n" + "To revert, please use the '" + pathBck + "'\n directory. Press OK to start vAIM.", "Congratulations", JOptionPane.INFORMATION_MESSAGE);
		try
		{
			Runtime.getRuntime().exec("java -jar vAIM.jar");
			System.exit(0);
		}
		catch (Exception oe)
		{
			oe.printStackTrace();
		}
	}
	/**
	 * Copies in 1 KB chunks; FileOutputStream creates or truncates the destination, whose parent
	 * directories must already exist.
	 */
	public static void CopyFile(String sourceS, String destS) throws IOException
	{
		File toOpen = new File(sourceS);
		File newFile = new File(destS);
		FileInputStream source = new FileInputStream(toOpen);
		FileOutputStream destination = new FileOutputStream(newFile);
		byte[] buffer = new byte[1024];
		int bytes_read = -1;
		//read from source file and write to destination
		while(true)
		{
			//read the source file
			bytes_read = source.read(buffer);
			if (bytes_read == -1)
				break;
			//write read bits to destination file
			destination.write(buffer, 0, bytes_read);
		}
		//now close both the source and the destination files
		source.close();
		destination.close();
	}
	public static void RemoveFile(File f)
	{
		// Deletes children before the directory, because File.delete does not remove a non-empty
		// directory.
		if (f.isDirectory())
		{
			File[] files = f.listFiles();
			for (int i=0; i<files.length; i++)
			{
				RemoveFile(files[i]);
			}
			f.delete();
		}
		else
		{
			if (f.exists())
				f.delete();
		}
	}
	/**
	 * Creates every parent directory of path but not its last component. For example,
	 * "newtmp/lib/a.jar" creates "newtmp", then "newtmp/lib". Prefixes are handled shortest first,
	 * so mkdir suffices where mkdirs would otherwise be needed.
	 */
	public static void createDirs(String path)
	{
		String before = "";
		int index = 0;
		while (true)
		{
			// Searching from index+1 skips a separator at position 0, so an absolute path never
			// tries to create an empty-named directory.
			index = path.indexOf(File.separator, index+1);
			if (index == -1)
				break;
			before = path.substring(0, index);
			File dirF = new File(before);
			if (!dirF.exists()  || !dirF.isDirectory())
				dirF.mkdir();
		}
	}
}
