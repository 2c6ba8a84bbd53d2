// Stand-in for the EJB container: one MsgSesEJBBean; each stdin line "method|arg|arg..." calls that public method.
package host;

import garnolia.MsgSesEJBBean;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MsgHost {

	public static void main(String[] args) throws Exception {
		MsgSesEJBBean bean = new MsgSesEJBBean();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() == 0)
				continue;
			String[] part = line.split("\\|", -1);
			Method method = null;
			for (Method m : MsgSesEJBBean.class.getMethods())
				if (m.getName().equals(part[0].trim()) && m.getParameterTypes().length == part.length - 1)
					method = m;
			if (method == null) {
				System.out.println("no method " + part[0] + " with " + (part.length - 1) + " arguments");
				continue;
			}
			try {
				Class[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					values[i] = convert(part[i + 1], types[i]);
				Object result = method.invoke(bean, values);
				System.out.println(method.getReturnType() == void.class ? "ok" : show(result));
			} catch (Throwable e) {
				if (e instanceof InvocationTargetException)
					e = e.getCause();
				System.out.println(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}

	static Object convert(String s, Class type) {
		if (s.equals("null"))
			return null;
		if (type == int.class)
			return Integer.valueOf(s.trim());
		if (type == Timestamp.class)
			return Timestamp.valueOf(s.trim());
		if (type == String[].class)
			return s.split(",");
		if (type == ArrayList.class)
			return new ArrayList(Arrays.asList(s.split(",")));
		return s;
	}

	static String show(Object o) {
		if (o instanceof Object[])
			return show(Arrays.asList((Object[]) o));
		if (!(o instanceof Collection) && !(o instanceof Map))
			return String.valueOf(o);
		boolean map = o instanceof Map;
		StringBuffer sb = new StringBuffer(map ? "{" : "[");
		for (Iterator it = (map ? ((Map) o).entrySet() : (Collection) o).iterator(); it.hasNext();) {
			Object e = it.next();
			sb.append(map ? show(((Map.Entry) e).getKey()) + "=" + show(((Map.Entry) e).getValue()) : show(e));
			sb.append(it.hasNext() ? ", " : "");
		}
		return sb.append(map ? "}" : "]").toString();
	}
}
