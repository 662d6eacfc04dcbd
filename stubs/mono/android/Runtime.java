// Stand-in for mono.android.Runtime of the Xamarin.Android host: register records each peer's managed type and method list instead of binding the n_* natives.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Runtime
{
	/** One call of {@link #register}: managed type name, Java peer class, method list as given. */
	public static final class Registration
	{
		public final String managedType;
		public final Class<?> javaClass;
		public final String methods;

		Registration (String managedType, Class<?> javaClass, String methods)
		{
			this.managedType = managedType;
			this.javaClass = javaClass;
			this.methods = methods;
		}
	}

	/** Every registration of this run, in the order the peer classes were initialized. */
	public static final List<Registration> registrations = Collections.synchronizedList (new ArrayList<Registration> ());

	private Runtime ()
	{
	}

	public static void register (String managedType, Class<?> javaClass, String methods)
	{
		registrations.add (new Registration (managedType, javaClass, methods));
	}
}
