// Stand-in for mono.android.IGCUserPeer of the Xamarin.Android host: the interface through which its GC bridge asks a Java peer to keep or drop references.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
