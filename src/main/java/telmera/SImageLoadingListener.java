/*
 * Receives image-loading events from Universal Image Loader and passes each one to a managed peer.
 * The static block registers the four listener callbacks with the Mono runtime, and the
 * constructors create the managed object. Each callback forwards its URI, target view and any
 * bitmap or failure reason unchanged through a native method. A reference list lets the runtime
 * keep Java objects reachable on the peer's behalf.
 */
package telmera;

public class SImageLoadingListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.nostra13.universalimageloader.core.listener.ImageLoadingListener
{
	public static final String __md_methods;
	static {
		// Every entry carries the fourth field naming the managed interface invoker, because all
		// four methods come from ImageLoadingListener.
		__md_methods = 
			"n_onLoadingCancelled:(Ljava/lang/String;Landroid/view/View;)V:GetOnLoadingCancelled_Ljava_lang_String_Landroid_view_View_Handler:UniversalImageLoader.Core.Listener.IImageLoadingListenerInvoker, UniversalImageLoader\n" +
			"n_onLoadingComplete:(Ljava/lang/String;Landroid/view/View;Landroid/graphics/Bitmap;)V:GetOnLoadingComplete_Ljava_lang_String_Landroid_view_View_Landroid_graphics_Bitmap_Handler:UniversalImageLoader.Core.Listener.IImageLoadingListenerInvoker, UniversalImageLoader\n" +
			"n_onLoadingFailed:(Ljava/lang/String;Landroid/view/View;Lcom/nostra13/universalimageloader/core/assist/FailReason;)V:GetOnLoadingFailed_Ljava_lang_String_Landroid_view_View_Lcom_nostra13_universalimageloader_core_assist_FailReason_Handler:UniversalImageLoader.Core.Listener.IImageLoadingListenerInvoker, UniversalImageLoader\n" +
			"n_onLoadingStarted:(Ljava/lang/String;Landroid/view/View;)V:GetOnLoadingStarted_Ljava_lang_String_Landroid_view_View_Handler:UniversalImageLoader.Core.Listener.IImageLoadingListenerInvoker, UniversalImageLoader\n" +
			"";
		mono.android.Runtime.register ("AndroidCommon.Listeners.SImageLoadingListener, AndroidCommon", SImageLoadingListener.class, __md_methods);
	}


	public SImageLoadingListener ()
	{
		super ();
		if (getClass () == SImageLoadingListener.class) {
			// With no arguments the signature string is empty and the argument array has zero
			// elements, which selects the peer's parameterless constructor.
			mono.android.TypeManager.Activate ("AndroidCommon.Listeners.SImageLoadingListener, AndroidCommon", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * The boolean is boxed into the array and described as System.Boolean so the peer's one-flag
	 * constructor receives it. The base call takes no arguments because Object has none.
	 */
	public SImageLoadingListener (boolean value)
	{
		super ();
		if (getClass () == SImageLoadingListener.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.Listeners.SImageLoadingListener, AndroidCommon", "System.Boolean, mscorlib", this, new java.lang.Object[] { value });
		}
	}


	@Override
	public void onLoadingCancelled (java.lang.String imageUri, android.view.View view)
	{
		n_onLoadingCancelled (imageUri, view);
	}

	private native void n_onLoadingCancelled (java.lang.String imageUri, android.view.View view);


	@Override
	public void onLoadingComplete (java.lang.String imageUri, android.view.View view, android.graphics.Bitmap loadedImage)
	{
		n_onLoadingComplete (imageUri, view, loadedImage);
	}

	private native void n_onLoadingComplete (java.lang.String imageUri, android.view.View view, android.graphics.Bitmap loadedImage);


	@Override
	public void onLoadingFailed (java.lang.String imageUri, android.view.View view, com.nostra13.universalimageloader.core.assist.FailReason failReason)
	{
		// failReason carries the library's description of why loading stopped and is forwarded
		// unchanged.
		n_onLoadingFailed (imageUri, view, failReason);
	}

	private native void n_onLoadingFailed (java.lang.String imageUri, android.view.View view, com.nostra13.universalimageloader.core.assist.FailReason failReason);


	@Override
	public void onLoadingStarted (java.lang.String imageUri, android.view.View view)
	{
		n_onLoadingStarted (imageUri, view);
	}

	private native void n_onLoadingStarted (java.lang.String imageUri, android.view.View view);

	/**
	 * Created on the first monodroidAddReference call. It keeps the added objects reachable from
	 * Java until monodroidClearReferences empties it.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
