// Stand-in for the Emay SMS platform client: checks the request and prints what it sent.
package emay;

public class EmayClient {

	/** One client per call, as the bean asks for it each time. */
	public static EmayClient getClient() {
		return new EmayClient();
	}

	/** 0 when sent; -1 no or bad mobile number, -2 empty text, -3 bad serial, -4 priority outside 1..5. */
	public int sendSMS(String[] mobiles, String msg, String addSerial, int priority) {
		if (mobiles == null || mobiles.length == 0)
			return -1;
		for (int i = 0; i < mobiles.length; i++)
			if (mobiles[i] == null || !mobiles[i].matches("(\\+?86)?1\\d{10}"))
				return -1;
		if (msg == null || msg.trim().length() == 0)
			return -2;
		if (addSerial == null || !addSerial.matches("\\d*"))
			return -3;
		if (priority < 1 || priority > 5)
			return -4;
		System.out.println("EmayClient sent to " + String.join(",", mobiles) + " (priority " + priority + "): " + msg);
		return 0;
	}
}
