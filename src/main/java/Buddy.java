/**
 * Holds info about a single buddy.
 */
public class Buddy {

    /**
     * buddy's full online name
     */
    String fullName;

    /**
     * Buddy's (possibly aliased) display name, shown
     * in the buddy list.
     */
    String dispName;

    /**
     * Buddy's group this belongs to as
     * in their favorites, e.g., "Buddies"
     */
    String groupName;

    /**
     * Whether the Buddy is online or not
     */
    boolean online;

    /**
     * whether this user is away
     */
    boolean away;

    /**
     * Whether the buddy is mobile.
     */
    boolean mobile;

    /**
     * Whether the buddy is idle.
     */
    boolean idle;

    /** if null, there is no open IM window, otherwise this
          holds a ref to the currently open one */
    MsgWindow win;

    /**
     * Amount of time the Buddy has been idle
     */
    int idleTime;

    /**
     * Time the Buddy logged on; from an update.
     */
    long logon;

    /**
     * Last Buddy update (received).
     */
    long update;

    /**
     * Constructor.
     *
     * @param name The full name of the Buddy.
     * @param group The group in their Buddy List the Buddy belongs to.
     */
    public Buddy(String name, String group) {
	this.fullName = name;
	// The display name starts as the full name, so a buddy without an alias still shows its online
	// name.
	this.dispName = name;
        this.groupName = group;
	// A new Buddy starts offline, with no status flags set, no idle time and no open IM window.
	this.online = false;
	this.away = false;
	this.mobile = false;
	this.idle = false;
	this.idleTime = 0;
	this.win = null;
	// Both times start at -1 rather than 0 until an update sets them.
	this.logon = -1L;
	this.update = -1L;
    }

}
