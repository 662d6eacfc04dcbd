/*
 * Implements a custom dialog preference whose dialog content comes entirely from a managed peer.
 * The static block registers five native methods with the Mono runtime, and each constructor
 * activates the managed object with matching arguments. When showing the dialog, the base class
 * calls onCreateDialogView, then onBindDialogView if a view came back, then
 * onPrepareDialogBuilder; onDialogClosed follows on dismissal. Each override forwards to the peer,
 * so the peer both supplies and fills the content view. Key presses in the dialog reach the peer
 * through onKey.
 */
package obritia;

public class SmartEditTextScannerPreference
	extends android.preference.DialogPreference
	implements
		mono.android.IGCUserPeer,
		android.content.DialogInterface.OnKeyListener
{
	public static final String __md_methods;
	static {
		// Entries follow the order native name, JNI signature, handler name. Only onKey carries a
		// fourth field naming the managed invoker, since it belongs to the listener interface
		// rather than the preference class.
		__md_methods = 
			"n_onCreateDialogView:()Landroid/view/View;:GetOnCreateDialogViewHandler\n" +
			"n_onBindDialogView:(Landroid/view/View;)V:GetOnBindDialogView_Landroid_view_View_Handler\n" +
			"n_onDialogClosed:(Z)V:GetOnDialogClosed_ZHandler\n" +
			"n_onPrepareDialogBuilder:(Landroid/app/AlertDialog$Builder;)V:GetOnPrepareDialogBuilder_Landroid_app_AlertDialog_Builder_Handler\n" +
			"n_onKey:(Landroid/content/DialogInterface;ILandroid/view/KeyEvent;)Z:GetOnKey_Landroid_content_DialogInterface_ILandroid_view_KeyEvent_Handler:Android.Content.IDialogInterfaceOnKeyListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("AndroidCommon.CustomPreferences.SmartEditTextScannerPreference, AndroidCommon", SmartEditTextScannerPreference.class, __md_methods);
	}


	public SmartEditTextScannerPreference (android.content.Context context)
	{
		super (context);
		if (getClass () == SmartEditTextScannerPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextScannerPreference, AndroidCommon", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public SmartEditTextScannerPreference (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == SmartEditTextScannerPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextScannerPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public SmartEditTextScannerPreference (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// Runs only for this exact class. The type string names System.Int32 for defStyleAttr so
		// the int, boxed into the array, matches the peer's integer parameter.
		if (getClass () == SmartEditTextScannerPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextScannerPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}


	public SmartEditTextScannerPreference (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		if (getClass () == SmartEditTextScannerPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextScannerPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
		}
	}


	@Override
	public android.view.View onCreateDialogView ()
	{
		return n_onCreateDialogView ();
	}

	private native android.view.View n_onCreateDialogView ();


	@Override
	public void onBindDialogView (android.view.View view)
	{
		// Receives the view that n_onCreateDialogView returned, so the same peer creates and then
		// binds the dialog content.
		n_onBindDialogView (view);
	}

	private native void n_onBindDialogView (android.view.View view);


	@Override
	public void onDialogClosed (boolean positiveResult)
	{
		n_onDialogClosed (positiveResult);
	}

	private native void n_onDialogClosed (boolean positiveResult);


	@Override
	public void onPrepareDialogBuilder (android.app.AlertDialog.Builder builder)
	{
		n_onPrepareDialogBuilder (builder);
	}

	private native void n_onPrepareDialogBuilder (android.app.AlertDialog.Builder builder);


	@Override
	public boolean onKey (android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event)
	{
		// Returns the peer's answer; true tells the dialog the key was consumed.
		return n_onKey (dialog, keyCode, event);
	}

	private native boolean n_onKey (android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event);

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
