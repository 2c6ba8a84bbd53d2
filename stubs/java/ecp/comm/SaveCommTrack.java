// Stand-in for the ECP gateway's send-and-record action: checks the short message, prints it, answers "成功" or the reason.
package ecp.comm;

import java.util.Map;

public class SaveCommTrack {
	private Map handler;
	private String result = "";

	public SaveCommTrack(Object handler) {
		this.handler = (Map) handler;
	}

	/** Sends the handler's short message: account, call-back number phone1, mobile phone2, content. */
	public void notifyAction() {
		String account = (String) handler.get("account");
		String from = (String) handler.get("phone1");
		String to = (String) handler.get("phone2");
		String content = (String) handler.get("content");
		if (account == null || account.trim().length() == 0)
			result = "账号为空";
		else if (from == null || !from.matches("\\d{3,20}"))
			result = "回拨号码不正确: " + from;
		else if (to == null || !to.matches("1\\d{10}"))
			result = "手机号码不正确: " + to;
		else if (content == null || content.trim().length() == 0)
			result = "短信内容为空";
		else {
			System.out.println("ECP SMS sent: tenant " + handler.get("asp_cod") + ", account " + account + ", from " + from
					+ " to " + to + ": " + content);
			result = "成功";
		}
	}

	public String getResult() {
		return result;
	}
}
