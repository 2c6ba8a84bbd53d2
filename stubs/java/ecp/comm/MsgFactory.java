// Stand-in for the ECP gateway's message factory: builds the handler for a known request type.
package ecp.comm;

import java.util.HashMap;
import java.util.Map;

public class MsgFactory implements IFactory {

	/** Type "S" (short message) is the only handler; its copy of param is what SaveCommTrack sends. */
	public Object createHandlerObject(Map param) {
		if (param == null || !"S".equals(param.get("type")))
			throw new IllegalArgumentException("unknown handler type: " + (param == null ? null : param.get("type")));
		return new HashMap(param);
	}
}
