/*
 * Checks five peer classes against the static lists kept by mono.android.Runtime and TypeManager.
 * Loading a peer must add one registration, and its managed type name and method list must match
 * the peer's native methods. Each public constructor must add exactly one activation carrying the
 * instance, the managed type, the managed parameter types and the arguments; anonymous subclasses
 * must add none. monodroidAddReference and monodroidClearReferences must fill and empty a refList
 * field. The static lists grow across tests, so tests compare sizes before and after instead of
 * absolute counts.
 */
package obritia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mono.android.IGCUserPeer;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import telmera.SImageLoadingListener;

/** The five Xamarin peers as the host sees them: registration, activation and kept references. */
@RunWith(RobolectricTestRunner.class)
public class XamarinPeersTest {

    private static final List<Class<?>> PEERS = Arrays.asList(ListPreferenceMultiSelect.class,
            SmartCheckBoxPreference.class, SmartEditTextPreference.class,
            SmartEditTextScannerPreference.class, SImageLoadingListener.class);

    /** Managed type of each Java parameter type, as the activation signatures name them. */
    private static final Map<Class<?>, String> MANAGED = Map.of(
            Context.class, "Android.Content.Context, Mono.Android",
            AttributeSet.class, "Android.Util.IAttributeSet, Mono.Android",
            int.class, "System.Int32, mscorlib",
            boolean.class, "System.Boolean, mscorlib");

    private final Context context = RuntimeEnvironment.getApplication();
    private final AttributeSet attrs = Robolectric.buildAttributeSet().build();

    @Test
    public void eachPeerRegistersExactlyItsNativeMethodsAtClassLoad() throws Exception {
        for (Class<?> peer : PEERS) {
            Runtime.Registration registration = registration(peer);
            // For a peer named X the type must read "AndroidCommon.<namespace>.X, AndroidCommon".
            assertTrue(registration.managedType.startsWith("AndroidCommon.")
                    && registration.managedType.endsWith("." + peer.getSimpleName() + ", AndroidCommon"));
            Set<String> natives = new HashSet<>();
            for (Method m : peer.getDeclaredMethods()) {
                if (Modifier.isNative(m.getModifiers())) {
                    // Keys are name plus JVM descriptor: a native method taking a Context and a
                    // boolean and returning nothing gives "name:(Landroid/content/Context;Z)V".
                    natives.add(m.getName() + ":" + descriptor(m.getParameterTypes(), m.getReturnType()));
                }
            }
            Set<String> registered = new HashSet<>();
            // The method list is newline-separated lines of colon-separated fields, and only the
            // first two are compared. Java's split drops a trailing empty piece, so a final
            // newline is harmless. A line without a colon would throw at parts[1].
            for (String line : registration.methods.split("\n")) {
                String[] parts = line.split(":");
                registered.add(parts[0] + ":" + parts[1]);
            }
            assertEquals(peer.getName(), natives, registered);
        }
    }

    @Test
    public void everyConstructorActivatesWithItsSignatureButASubclassDoesNot() throws Exception {
        for (Class<?> peer : PEERS) {
            for (Constructor<?> constructor : peer.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                List<String> signature = new ArrayList<>();
                for (int i = 0; i < types.length; i++) {
                    // Arguments are chosen by type; any type other than Context, AttributeSet or
                    // int gets Boolean.TRUE.
                    args[i] = types[i] == Context.class ? context : types[i] == AttributeSet.class ? attrs
                            : types[i] == int.class ? (Object) 0 : Boolean.TRUE;
                    signature.add(MANAGED.get(types[i]));
                }
                // The activation list only grows, so the new entry is found at the old size.
                int before = TypeManager.activations.size();
                Object instance = constructor.newInstance(args);
                assertEquals(constructor.toString(), before + 1, TypeManager.activations.size());
                TypeManager.Activation activation = TypeManager.activations.get(before);
                assertSame(instance, activation.instance);
                assertEquals(registration(peer).managedType, activation.managedType);
                // Parameters (Context, AttributeSet, int) give "Android.Content.Context,
                // Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib"; a
                // no-argument constructor gives the empty string.
                assertEquals(constructor.toString(), String.join(":", signature), activation.signature);
                assertEquals(Arrays.asList(args), Arrays.asList(activation.args));
            }
        }
        int before = TypeManager.activations.size();
        // Anonymous subclasses of each peer are expected to record no activation at all.
        new ListPreferenceMultiSelect(context, attrs, 0) { };
        new SmartCheckBoxPreference(context) { };
        new SmartEditTextPreference(context, attrs, 0, 0) { };
        new SmartEditTextScannerPreference(context, attrs) { };
        new SImageLoadingListener(false) { };
        assertEquals(before, TypeManager.activations.size());
    }

    @Test
    public void referencesAreKeptUntilClearedAndClearingFirstIsHarmless() throws Exception {
        IGCUserPeer[] peers = { new ListPreferenceMultiSelect(context), new SmartCheckBoxPreference(context),
                new SmartEditTextPreference(context), new SmartEditTextScannerPreference(context),
                new SImageLoadingListener() };
        for (IGCUserPeer peer : peers) {
            Field field = peer.getClass().getDeclaredField("refList");
            field.setAccessible(true);
            // Clearing before any reference was added must not throw and leaves refList null.
            peer.monodroidClearReferences();
            assertNull(field.get(peer));
            Object first = new Object();
            peer.monodroidAddReference(first);
            peer.monodroidAddReference("zweite");
            List<?> kept = (List<?>) field.get(peer);
            assertEquals(Arrays.asList(first, "zweite"), kept);
            peer.monodroidClearReferences();
            assertTrue(kept.isEmpty());
            // Clearing empties the same list in place rather than replacing it.
            assertSame(kept, field.get(peer));
        }
    }

    /** The one registration of the peer, made when its class is initialized. */
    private static Runtime.Registration registration(Class<?> peer) throws ClassNotFoundException {
        // Initializing the class runs its static initializer if it has not run yet, which is where
        // the registration is made.
        Class.forName(peer.getName(), true, peer.getClassLoader());
        Runtime.Registration found = null;
        // Iterates over a copy, so a registration added during the loop cannot disturb it. Returns
        // null when none matches.
        for (Runtime.Registration r : new ArrayList<>(Runtime.registrations)) {
            if (r.javaClass == peer) {
                assertNull(peer + " registered twice", found);
                found = r;
            }
        }
        return found;
    }

    private static String descriptor(Class<?>[] parameters, Class<?> result) {
        StringBuilder s = new StringBuilder("(");
        for (Class<?> p : parameters) {
            s.append(descriptor(p));
        }
        return s.append(')').append(descriptor(result)).toString();
    }

    /**
     * Only void, boolean and int get their letters; every other type, primitives included, is
     * written in the object form.
     */
    private static String descriptor(Class<?> type) {
        if (type == void.class) return "V";
        if (type == boolean.class) return "Z";
        if (type == int.class) return "I";
        return "L" + type.getName().replace('.', '/') + ";";
    }
}
