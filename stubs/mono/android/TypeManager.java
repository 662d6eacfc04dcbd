// Stand-in for mono.android.TypeManager of the Xamarin.Android host: Activate records which managed constructor a peer asks for instead of creating the managed object.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager
{
	/** One call of {@link #Activate}: managed type, constructor signature, the Java peer and its arguments. */
	public static final class Activation
	{
		public final String managedType;
		public final String signature;
		public final Object instance;
		public final Object[] args;

		Activation (String managedType, String signature, Object instance, Object[] args)
		{
			this.managedType = managedType;
			this.signature = signature;
			this.instance = instance;
			this.args = args;
		}
	}

	/** Every activation of this run, in call order. */
	public static final List<Activation> activations = Collections.synchronizedList (new ArrayList<Activation> ());

	private TypeManager ()
	{
	}

	public static void Activate (String managedType, String signature, Object instance, Object[] args)
	{
		activations.add (new Activation (managedType, signature, instance, args.clone ()));
	}
}
