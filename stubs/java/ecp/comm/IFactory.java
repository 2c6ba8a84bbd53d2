// Stand-in for the ECP communication gateway's factory interface.
package ecp.comm;

import java.util.Map;

public interface IFactory {

	/** The handler for the request in param (its "type" names the handler). */
	Object createHandlerObject(Map param);
}
