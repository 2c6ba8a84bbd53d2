// Stand-in for the container's JNDI naming: "OptSesEJBBean/remote" gives a new OptSesEJBBean, any other name is not bound.
package naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class StubContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable env) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
				new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Exception {
						// Only lookup works in this stub; bind, list and other Context calls
						// throw, unlike full JNDI.
						if (!m.getName().equals("lookup"))
							throw new OperationNotSupportedException(m.getName());
						if ("OptSesEJBBean/remote".equals(String.valueOf(a[0])))
							return new garnolia.OptSesEJBBean();
						throw new NameNotFoundException(String.valueOf(a[0]));
					}
				});
	}
}
