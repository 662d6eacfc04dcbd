/*
 * Backs a multi-select list preference whose behaviour lives in a managed peer type. The static
 * block registers this class and its native methods with the Mono runtime, and each constructor
 * creates the matching managed object. The dialog overrides then hand every call straight to that
 * peer through native methods. Dialog key presses are forwarded the same way, and a reference list
 * lets the runtime's garbage collector keep Java objects alive for the peer. Class initialization
 * ensures registration finishes before any native method can be called.
 */
package obritia;

public class ListPreferenceMultiSelect
	extends android.preference.ListPreference
	implements
		mono.android.IGCUserPeer,
		android.content.DialogInterface.OnKeyListener
{
	/**
	 * Lists the native methods to bind, one newline-terminated entry each, giving the native name,
	 * JNI signature and handler name. The onKey entry adds a fourth field naming the managed
	 * invoker type, because that method comes from an interface.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onPrepareDialogBuilder:(Landroid/app/AlertDialog$Builder;)V:GetOnPrepareDialogBuilder_Landroid_app_AlertDialog_Builder_Handler\n" +
			"n_onDialogClosed:(Z)V:GetOnDialogClosed_ZHandler\n" +
			"n_onKey:(Landroid/content/DialogInterface;ILandroid/view/KeyEvent;)Z:GetOnKey_Landroid_content_DialogInterface_ILandroid_view_KeyEvent_Handler:Android.Content.IDialogInterfaceOnKeyListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("AndroidCommon.CustomPreferences.ListPreferenceMultiSelect, AndroidCommon", ListPreferenceMultiSelect.class, __md_methods);
	}


	public ListPreferenceMultiSelect (android.content.Context context)
	{
		super (context);
		// Activation runs only when this exact class is built, not a subclass, so one constructor
		// chain creates the managed peer once. The second string names the managed parameter types
		// in the same order as the argument array.
		if (getClass () == ListPreferenceMultiSelect.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.ListPreferenceMultiSelect, AndroidCommon", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public ListPreferenceMultiSelect (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == ListPreferenceMultiSelect.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.ListPreferenceMultiSelect, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public ListPreferenceMultiSelect (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == ListPreferenceMultiSelect.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.ListPreferenceMultiSelect, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}


	@Override
	public void onPrepareDialogBuilder (android.app.AlertDialog.Builder builder)
	{
		n_onPrepareDialogBuilder (builder);
	}

	private native void n_onPrepareDialogBuilder (android.app.AlertDialog.Builder builder);


	@Override
	public void onDialogClosed (boolean positiveResult)
	{
		n_onDialogClosed (positiveResult);
	}

	private native void n_onDialogClosed (boolean positiveResult);


	@Override
	public boolean onKey (android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event)
	{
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
