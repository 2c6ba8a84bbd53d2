/*
 * Declares the option-value lookup and the mail-parameter query that OptSesEJBBean provides to
 * callers using this type.
 */
package garnolia;

import java.util.ArrayList;

// What msgSnd calls on the bean it looks up as "OptSesEJBBean/remote"
public interface OptSesEJBLocal
{
	public String getOptVal(String tenantID, String optNam);

	public ArrayList getUsrMailParamInfo(String tenantID, String usrId, String mailAdd, String mailUsr);
}
