/*
 * Builds and sends one plain-text SMTP message through JavaMail. A constructor fixes the host, and
 * the SSL form also sets port and credentials. Setters fill subject, body, recipients and sender.
 * sendoutEx sends the message and reports a failure as text instead of throwing.
 */
package common.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** One plain-text mail sent over SMTP with JavaMail. */
public class Mail {

	private final Properties props = new Properties();
	private String subject = "";
	private String body = "";
	private String to = "";
	private String from = "";
	/**
	 * Null unless the SSL constructor or setNamePass sets them. They are passed straight to
	 * Transport.send.
	 */
	private String user;
	private String pwd;

	public Mail(String host) {
		// System properties are copied first, so the host set next overrides any mail.smtp.host
		// given there.
		props.putAll(System.getProperties());
		props.put("mail.smtp.host", host);
	}

	/** SSL on the given port. */
	public Mail(String host, String user, String pwd, String port) {
		this(host);
		this.user = user;
		this.pwd = pwd;
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.ssl.enable", "true");
	}

	public void setNeedAuth(boolean need) {
		props.put("mail.smtp.auth", need ? "true" : "false");
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** One or more addresses, separated by "," or ";". */
	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setNamePass(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}

	/** Returns "" when sent, else the error text. */
	public String sendoutEx() {
		try {
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress(from));
			// Example: "p;q" becomes "p,q" and is parsed, not strictly, into two TO recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ','), false));
			msg.setSubject(subject, "UTF-8");
			msg.setText(body, "UTF-8");
			msg.setSentDate(new java.util.Date());
			Transport.send(msg, user, pwd);
			return "";
		} catch (Exception e) {
			// Some exceptions carry no message, so their toString text is returned instead. "" is
			// reserved for success.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}
}
