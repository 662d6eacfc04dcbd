/*
 * Builds the five Java peers, the four preferences from one context and attribute set plus the
 * image loading listener. It gives each peer the context as a reference and then clears that
 * peer's references. Finally it prints the registrations and activations left in the static lists
 * of Runtime and TypeManager.
 */
package obritia.example;

import android.content.Context;
import android.util.AttributeSet;
import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import obritia.ListPreferenceMultiSelect;
import obritia.SmartCheckBoxPreference;
import obritia.SmartEditTextPreference;
import obritia.SmartEditTextScannerPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import telmera.SImageLoadingListener;

/**
 * The Xamarin.Android host's part for the five Java peers: it inflates the preferences (context and
 * attributes, as a preference screen would), creates the image loading listener, hands each peer a
 * reference and clears it, then prints what the peers registered and activated.
 */
@RunWith(RobolectricTestRunner.class)
public class XamarinPeersExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Only key and title are set; all four preferences take this same set.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "scanner")
                .addAttribute(android.R.attr.title, "Scanner")
                .build();
        IGCUserPeer[] peers = {
                new ListPreferenceMultiSelect(context, attrs),
                new SmartCheckBoxPreference(context, attrs),
                new SmartEditTextPreference(context, attrs),
                new SmartEditTextScannerPreference(context, attrs),
                new SImageLoadingListener() };
        // Adding comes before clearing for each peer.
        for (IGCUserPeer peer : peers) {
            peer.monodroidAddReference(context);
            peer.monodroidClearReferences();
        }
        for (Runtime.Registration r : Runtime.registrations) {
            System.out.println("register " + r.managedType + " <- " + r.javaClass.getName());
            // One method per line; split drops trailing empty strings, so a final newline adds no
            // entry, but each line needs a colon or parts[1] throws.
            for (String method : r.methods.split("\n")) {
                String[] parts = method.split(":");
                // Only the first two colon-separated parts are printed; any further parts are
                // dropped.
                System.out.println("    " + parts[0] + " " + parts[1]);
            }
        }
        for (TypeManager.Activation a : TypeManager.activations) {
            // Prints the number of arguments rather than their values, together with the class of
            // the activated instance.
            System.out.println("Activate " + a.managedType + " (" + a.signature + ") "
                    + a.args.length + " argument(s) for " + a.instance.getClass().getName());
        }
    }
}
