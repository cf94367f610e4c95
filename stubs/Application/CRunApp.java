// Stand-in for the host runtime: the running application and its header options.
package Application;

public class CRunApp {
	// 0x400: the application ends by itself when it is left
	public int hdr2Options = 0;
}
