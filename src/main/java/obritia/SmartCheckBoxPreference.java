/*
 * Wraps a checkbox preference whose view binding is done by a managed peer. The static block
 * registers the class with the Mono runtime, each constructor activates the matching managed
 * constructor, and onBindView forwards the bound view through a native method.
 */
package obritia;

public class SmartCheckBoxPreference
	extends android.preference.CheckBoxPreference
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onBindView:(Landroid/view/View;)V:GetOnBindView_Landroid_view_View_Handler\n" +
			"";
		mono.android.Runtime.register ("AndroidCommon.CustomPreferences.SmartCheckBoxPreference, AndroidCommon", SmartCheckBoxPreference.class, __md_methods);
	}


	public SmartCheckBoxPreference (android.content.Context context)
	{
		super (context);
		// Limited to the exact class so the managed peer is created once. In the three-argument
		// form the type list has three entries, matching {context, attrs, defStyleAttr}, with the
		// int boxed to Integer.
		if (getClass () == SmartCheckBoxPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartCheckBoxPreference, AndroidCommon", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public SmartCheckBoxPreference (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == SmartCheckBoxPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartCheckBoxPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public SmartCheckBoxPreference (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == SmartCheckBoxPreference.class) {
			mono.android.TypeManager.Activate ("AndroidCommon.CustomPreferences.SmartCheckBoxPreference, AndroidCommon", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
		}
	}


	@Override
	public void onBindView (android.view.View view)
	{
		n_onBindView (view);
	}

	private native void n_onBindView (android.view.View view);

	/**
	 * Created on first use, it holds Java references the runtime adds so those objects stay
	 * reachable while the managed side needs them. Clearing empties the list without discarding
	 * it.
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
