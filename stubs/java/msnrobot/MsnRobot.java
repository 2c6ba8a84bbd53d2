// Stand-in for the MSN robot: checks the address and text, prints what it sent.
package msnrobot;

public class MsnRobot {

	/** true when sent; false (with the reason printed) for an address that is not user@domain or an empty text. */
	public static boolean sendMessage(String to, String msg) {
		if (to == null || !to.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			System.out.println("MSN not sent: bad address " + to);
			return false;
		}
		if (msg == null || msg.length() == 0) {
			System.out.println("MSN not sent to " + to + ": empty text");
			return false;
		}
		System.out.println("MSN sent to " + to.trim() + ": " + msg);
		return true;
	}
}
