/*
 * Loads and saves per-user settings and profile text as plain files under users/<prepared user>/,
 * moving the values in and out of fields on a Core object. setDefaults assigns the same 29 options
 * that readConfig parses and writeConfig writes, so the key names in these three methods must stay
 * in step. readConfig fills options from "key value" lines and falls back to setDefaults when the
 * file cannot be opened or read. readProfile and writeProfile move the profile text held in
 * c.infoMsg. Every read and write method first normalizes the user name with c.prepareUser and
 * creates any missing directories.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * A class to hold configuration methods. It basically
 * reads and writes any previously save/new
 * configuration and profile information.
 *
 */
public class Config {

    /**
     * Sets defaults for all the options.
     * All are self-evident from the variables and the name
     * of the method. All these are variables in Core.
     */
    public static void setDefaults(Core c) {
		c.OPTION_timestamps = true;
		c.OPTION_dated_timestamps = false;
		c.OPTION_logging = true;
		c.OPTION_sounds_first_msg = false;
		c.OPTION_sounds_receive = true;
		c.OPTION_sounds_send = true;
		c.OPTION_sounds_logon = false;
		c.OPTION_sounds_logoff = false;
		c.OPTION_show_offline_buddies = false;
		c.OPTION_show_blocked_buddies = true;
		c.OPTION_hide_new_windows = false;
		c.OPTION_cascade_windows = false;
		c.OPTION_autoreconnect = false;
		c.OPTION_preserve_state = true;
		c.OPTION_flip_colors = false;
		c.OPTION_autoexpand = false;
		c.OPTION_sort_buddies = false;
		c.OPTION_sort_groups = false;
		c.OPTION_size = 12;
		c.OPTION_idle = 10;
		c.OPTION_debug = false;
		c.OPTION_locX = -1;
		c.OPTION_locY = -1;
		c.OPTION_wid = 150;
		c.OPTION_hei = 350;

		c.OPTION_nots_logonoff = true;
		c.OPTION_nots_statechange = true;
		c.OPTION_nots_loctype = 0;
		c.OPTION_nots_init = false;
    }

    /**
     * Reads users/<user>/profile into c.infoMsg. Any exception, including a missing file on first
     * run, is swallowed and leaves c.infoMsg as it was.
     */
    public static void readProfile(Core c, String user) {
        user = c.prepareUser(user);
		try {
            String path = "users" + File.separator + user +
                          File.separator + "profile";
			// Both directories are created before the read even though reading does not need them.
			// The results of mkdir are ignored, so a failure only surfaces as a failed open on the
			// next line.
			File dirF = new File("users");
			if (!dirF.exists() || !dirF.isDirectory()) {
				dirF.mkdir();
			}
			dirF = new File("users" + File.separator + user);
			if (!dirF.exists() || !dirF.isDirectory()) {  dirF.mkdir();  }

			FileReader r = new FileReader(path);
			BufferedReader in = new BufferedReader(r);
			String s = "";
			String wholething = "";
			// A newline is added only when another line follows. Line endings are normalized to
			// "\n" and the last one is dropped, so a file holding "a\r\nb\r\n" yields "a\nb".
			s = in.readLine();
			while (s != null) {
                                wholething += s;
				s = in.readLine();
				if (s != null) {
                                    wholething += "\n";
                                }
			}
			in.close();
			r.close();
			System.out.println("profile len: " + wholething.length());
			System.out.println("profile: >" + wholething + "<");
			// Longer profiles are cut to their first 2020 characters; for example, a
			// 2500-character file keeps characters 0 through 2019.
			if (wholething.length() > 2020) {
				wholething = wholething.substring(0,2020);
			}
			c.infoMsg = wholething;
		} catch (Exception e) {}
    }

    /**
     * Reads users/<user>/config line by line. Each line is split on spaces: the first token is the
     * key and the second is the value, and further tokens are ignored. Lines with fewer than two
     * tokens and unknown keys are skipped. Keys absent from the file keep the field's current
     * value.
     */
    public static void readConfig(Core c, String user) {
        user = c.prepareUser(user);
        try {
            String path = "users" + File.separator + user +
                          File.separator + "config";
			File dirF = new File("users");
			if (!dirF.exists() || !dirF.isDirectory()) {
				dirF.mkdir();
			}
			dirF = new File("users" + File.separator + user);
			if (!dirF.exists() || !dirF.isDirectory()) {  dirF.mkdir();  }
			FileReader r = new FileReader(path);
			BufferedReader in = new BufferedReader(r);
			String s = "";
			while (s != null) {
				s = in.readLine();
				if (s == null) { break; }
				System.out.println("read line: " + s);
				StringTokenizer t = new StringTokenizer(s," ");
				if (!t.hasMoreTokens()) {    } else {
					String option = t.nextToken();
					if (!t.hasMoreTokens()) {    } else {
						String setting = t.nextToken();
						try {
							if (option.equals("OPTION_timestamps")) {
								// new Boolean(setting) is true only for "true" in any letter case.
								// Any other text, such as "yes" or "1", sets the option to false
								// instead of leaving it unchanged.
								c.OPTION_timestamps = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_dated_timestamps")) {
								c.OPTION_dated_timestamps = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_logging")) {
								c.OPTION_logging = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sounds_first_msg")) {
								c.OPTION_sounds_first_msg = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sounds_receive")) {
								c.OPTION_sounds_receive = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sounds_send")) {
								c.OPTION_sounds_send = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sounds_logon")) {
								c.OPTION_sounds_logon = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sounds_logoff")) {
								c.OPTION_sounds_logoff = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_show_offline_buddies")) {
								c.OPTION_show_offline_buddies = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_show_blocked_buddies")) {
								c.OPTION_show_blocked_buddies = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_hide_new_windows")) {
								c.OPTION_hide_new_windows = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_cascade_windows")) {
								c.OPTION_cascade_windows = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_autoreconnect")) {
								c.OPTION_autoreconnect = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_preserve_state")) {
								c.OPTION_preserve_state = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_flip_colors")) {
								c.OPTION_flip_colors = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_autoexpand")) {
								c.OPTION_autoexpand = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sort_buddies")) {
								c.OPTION_sort_buddies = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_sort_groups")) {
								c.OPTION_sort_groups = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_debug")) {
								c.OPTION_debug = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_locX")) {
								c.OPTION_locX = Integer.parseInt(setting);
							} else if (option.equals("OPTION_locY")) {
								c.OPTION_locY = Integer.parseInt(setting);
							} else if (option.equals("OPTION_wid")) {
								c.OPTION_wid = Integer.parseInt(setting);
							} else if (option.equals("OPTION_hei")) {
								c.OPTION_hei = Integer.parseInt(setting);
							} else if (option.equals("OPTION_size")) {
								c.OPTION_size = Integer.parseInt(setting);
								// A negative size falls back to 12, the default, so "-3" gives 12.
								if (c.OPTION_size < 0) {  c.OPTION_size = 12;  }
							} else if (option.equals("OPTION_idle")) {
								c.OPTION_idle = Integer.parseInt(setting);
								// A negative idle value clamps to 0, not to the default of 10, so
								// "-5" gives 0.
								if (c.OPTION_idle < 0) {   c.OPTION_idle = 0;  }
							} else if (option.equals("OPTION_nots_logonoff")) {
								c.OPTION_nots_logonoff = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_nots_statechange")) {
								c.OPTION_nots_statechange = (new Boolean(setting)).booleanValue();
							} else if (option.equals("OPTION_nots_loctype")) {
								c.OPTION_nots_loctype = Integer.parseInt(setting);
							} else if (option.equals("OPTION_nots_init")) {
								c.OPTION_nots_init = (new Boolean(setting)).booleanValue();
							}
						}
						catch (NumberFormatException e) { /* setting isn't a number as required */ ;}
					}
				}
			}
			in.close();
			r.close();
        } catch (Exception e) {
            setDefaults(c);
        }
    }

    /**
     * Writes c.infoMsg unchanged in the platform default charset. No length cap is applied here;
     * the 2020-character cap applies only when readProfile loads the text back. An IOException is
     * reported in an error dialog parented to c.gui.
     */
    public static void writeProfile(Core c, String user) {
        user = c.prepareUser(user);
        try {
            String path = "users" + File.separator + user +
                          File.separator + "profile";
			File dirF = new File("users");
			// Unlike the read methods, this checks only exists(), so a plain file named "users" is
			// left in place and the open below fails into the dialog.
			if (!dirF.exists()) {
				dirF.mkdir();
			}
			dirF = new File("users" + File.separator + user);
			if (!dirF.exists()) {  dirF.mkdir();  }

			// FileOutputStream truncates an existing profile, so the file holds exactly the
			// current text.
			FileOutputStream fstream = new FileOutputStream(path);
			BufferedWriter outbw = new BufferedWriter(new OutputStreamWriter(fstream));
			outbw.write(c.infoMsg);
			outbw.close();
			fstream.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(c.gui, "Could not save the profile: " + e.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
    }

    /**
     * Saves all options as "key value" lines in the same format readConfig parses. The whole file
     * is rewritten each time, and an IOException is shown in an error dialog.
     */
    public static void writeConfig(Core c, String user) {
        user = c.prepareUser(user);
        try {
			String path = "users" + File.separator + user +
                          File.separator + "config";

			File dirF = new File("users");
			if (!dirF.exists()) {
				dirF.mkdir();
			}
			dirF = new File("users" + File.separator + user);
			if (!dirF.exists()) {  dirF.mkdir();  }
			FileOutputStream fstream = new FileOutputStream(path);
			BufferedWriter outbw = new BufferedWriter(new OutputStreamWriter(fstream));

			// The platform line separator is used, and readLine on the read side accepts "\n",
			// "\r\n" and "\r". A file written on one platform therefore reads back on another.
			String endl = System.getProperty("line.separator");
			// Booleans concatenate as "true" or "false", which readConfig's Boolean parse turns
			// back into the same value.
			outbw.write("OPTION_timestamps " + c.OPTION_timestamps + endl);
			outbw.write("OPTION_dated_timestamps " + c.OPTION_dated_timestamps + endl);
			outbw.write("OPTION_logging " + c.OPTION_logging + endl);
			outbw.write("OPTION_sounds_first_msg " + c.OPTION_sounds_first_msg + endl);
			outbw.write("OPTION_sounds_receive " + c.OPTION_sounds_receive + endl);
			outbw.write("OPTION_sounds_send " + c.OPTION_sounds_send + endl);
			outbw.write("OPTION_sounds_logon " + c.OPTION_sounds_logon + endl);
			outbw.write("OPTION_sounds_logoff " + c.OPTION_sounds_logoff + endl);
			outbw.write("OPTION_show_offline_buddies " + c.OPTION_show_offline_buddies + endl);
			outbw.write("OPTION_show_blocked_buddies " + c.OPTION_show_blocked_buddies + endl);
			outbw.write("OPTION_hide_new_windows " + c.OPTION_hide_new_windows + endl);
			outbw.write("OPTION_cascade_windows " + c.OPTION_cascade_windows + endl);
			outbw.write("OPTION_autoreconnect " + c.OPTION_autoreconnect + endl);
			outbw.write("OPTION_preserve_state " + c.OPTION_preserve_state + endl);
			outbw.write("OPTION_flip_colors " + c.OPTION_flip_colors + endl);
			outbw.write("OPTION_autoexpand " + c.OPTION_autoexpand + endl);
			outbw.write("OPTION_sort_buddies " + c.OPTION_sort_buddies + endl);
			outbw.write("OPTION_sort_groups " + c.OPTION_sort_groups + endl);
			// Integers are written in decimal form, which Integer.parseInt reads back unchanged,
			// including negative values such as a locX of -1.
			outbw.write("OPTION_size " + c.OPTION_size + endl);
			outbw.write("OPTION_idle " + c.OPTION_idle + endl);
			outbw.write("OPTION_debug " + c.OPTION_debug + endl);
			outbw.write("OPTION_locX " + c.OPTION_locX + endl);
			outbw.write("OPTION_locY " + c.OPTION_locY + endl);
			outbw.write("OPTION_wid " + c.OPTION_wid + endl);
			outbw.write("OPTION_hei " + c.OPTION_hei + endl);
			outbw.write("OPTION_nots_logonoff " + c.OPTION_nots_logonoff + endl);
			outbw.write("OPTION_nots_statechange " + c.OPTION_nots_statechange + endl);
			outbw.write("OPTION_nots_loctype " + c.OPTION_nots_loctype + endl);
			outbw.write("OPTION_nots_init " + c.OPTION_nots_init + endl);

			// Closing the BufferedWriter flushes its buffered text into the stream. Without this
			// step the config file could be left empty or partial.
			outbw.close();
			fstream.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(c.gui, "Could not save the settings: " + e.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
    }

}
