/*
 * Provides a text-entry preference whose dialog, key handling and storage are all implemented by a
 * managed peer. The static block registers six native methods with the Mono runtime, and the
 * constructors activate the managed object with the same arguments. Each override then forwards to
 * its native counterpart, so the dialog view, builder setup, close handling and the reading and
 * writing of the stored string all run on the managed side. Because getPersistedString and
 * persistString are overridden, the peer rather than the base preference decides how the value is
 * loaded and saved.
 */
package obritia;

public class SmartEditTextPreference
	extends android.preference.EditTextPreference
	implements
		mono.android.IGCUserPeer,
		android.content.DialogInterface.OnKeyListener
{
	public static final String __md_methods;
	static {
		// One entry per native method: the name, then the JNI signature, then the handler name.
		// For example, (Ljava/lang/String;)Z for persistString means it takes a String and returns
		// a boolean. A method missing here stays unbound and fails with UnsatisfiedLinkError when
		// called.
		__md_methods = 
			"n_onCreateDialogView:()Landroid/view/View;:GetOnCreateDialogViewHandler\n" +
			"n_onPrepareDialogBuilder:(Landroid/app/AlertDialog$Builder;)V:GetOnPrepareDialogBuilder_Landroid_app_AlertDialog_Builder_Handler\n" +
			"n_onDialogClosed:(Z)V:GetOnDialogClosed_ZHandler\n" +
			"n_getPersistedString:(Ljava/lang/String;)Ljava/lang/String;:GetGetPersistedString_Ljava_lang_String_Handler\n" +
			"n_persistString:(Ljava/lang/String;)Z:GetPersistString_Ljava_lang_String_Handler\n" +
			"n_onKey:(Landroid/content/DialogInterface;ILandroid/view/KeyEvent;)Z:GetOnKey_Landroid_content_DialogInterface_ILandroid_view_KeyEvent_Handler:Android.Content.IDialogInterfaceOnKeyListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("AndroidCommon.CustomPreferences.SmartEditTextPreference, AndroidCommon", SmartEditTextPreference.class, __md_methods);
	}


	public SmartEditTextPreference (android.content.Context context)
	{
		super (context);
		if (getClass () == SmartEditTextPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextPreference, AndroidCommon", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public SmartEditTextPreference (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == SmartEditTextPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public SmartEditTextPreference (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == SmartEditTextPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}


	public SmartEditTextPreference (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		// The four-argument form lists four managed types separated by colons, one per element of
		// the argument array, so the peer's matching constructor is chosen. The class check keeps
		// subclasses from activating here.
		if (getClass () == SmartEditTextPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartEditTextPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
		}
	}


	@Override
	public android.view.View onCreateDialogView ()
	{
		return n_onCreateDialogView ();
	}

	private native android.view.View n_onCreateDialogView ();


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
	public java.lang.String getPersistedString (java.lang.String defaultReturnValue)
	{
		// The default passed in is handed to the peer unchanged. Whatever the peer returns,
		// including null, is what the base preference sees as the stored value.
		return n_getPersistedString (defaultReturnValue);
	}

	private native java.lang.String n_getPersistedString (java.lang.String defaultReturnValue);


	@Override
	public boolean persistString (java.lang.String value)
	{
		// The boolean result comes from the peer and tells the caller whether the value was
		// written.
		return n_persistString (value);
	}

	private native boolean n_persistString (java.lang.String value);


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
