/*
 * Starts Fabric from Unity by reading the app's manifest meta-data, building each listed kit by
 * reflection and handing them all to Fabric.with. The comma-separated io.fabric.kits value names
 * the kits; for a name k, io.fabric.k.unqualified and io.fabric.k.qualified give its simple name
 * and class name. Kits lacking the unqualified entry are skipped with a warning, while missing
 * meta-data or a reflection failure throws a RuntimeException out of onCreate.
 */
package com.obnomex.commons;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

/**
 * Initializes Fabric from the kits declared in the manifest metadata, the same way
 * the manifest configuration would, but on demand when called from Unity.
 */
public class FabricActivityProxy {
    private static final String TAG = "Unity";
    /**
     * Its value is split on commas with no trimming, so spaces around names become part of the
     * lookup keys.
     */
    static final String KITS_KEY = "io.fabric.kits";
    static final String KEY_PREFIX = "io.fabric";
    static final String NAME_SUFFIX = ".unqualified";
    static final String QUALIFIED_SUFFIX = ".qualified";
    static final String KITS_SUFFIX = ".kits";

    /**
     * Returned for a missing or empty kit list, so getKitData loops zero times.
     */
    private static final String[] NO_KEYS = new String[0];

    public static void onCreate(final Bundle savedInstanceState) {
        final Activity activity = UnityPlayer.currentActivity;
        Log.i(TAG, "FabricActivityProxy onCreate");

        // Null when the package lookup fails or the application declares no meta-data at all.
        final Bundle metaData = getManifestMetadata(activity);
        if (metaData == null) {
            throw new RuntimeException("Fabric initialization metadata missing. Check your AndroidManifest.xml");
        }

        Kit[] kitsToInitialize = getKitData(metaData);
        // An empty array, from no listed kits or all of them skipped, only logs a warning and
        // Fabric.with is not called.
        if (kitsToInitialize != null && kitsToInitialize.length >= 1) {
            Log.i(TAG, "FabricActivityProxy going to init " + kitsToInitialize.length + " kits");
            Fabric.with(activity, kitsToInitialize);
            Log.i(TAG, "FabricActivityProxy " + kitsToInitialize.length + " kits inited");
        }
        else {
            Log.w("Fabric", "Fabric found no kits to initialize.");
        }
    }

    private static Bundle getManifestMetadata(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        Bundle metaData = null;
        try {
            final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        }
        catch (PackageManager.NameNotFoundException ignore) {
            Log.e("Fabric", "Could not retrieve application metadata", ignore);
        }
        return metaData;
    }

    /** Search metadata for available kits and return a string array of keys */
    private static String[] getKitKeys(Bundle metaData) {
        final String kitList = metaData.getString(KITS_KEY);
        if (TextUtils.isEmpty(kitList)) {
            return NO_KEYS;
        }
        // "a, b" yields "a" and " b", so the second lookup key becomes "io.fabric. b.unqualified".
        return kitList.split(",");
    }

    /** Search metadata for each kit's data and return an array of Kits */
    private static Kit<?>[] getKitData(Bundle metaData) {
        final List<Kit<?>> kits = new LinkedList<>();

        final String[] kitKeys = getKitKeys(metaData);
        for (String key : kitKeys) {
            // For the name "a" the lookups are io.fabric.a.unqualified and io.fabric.a.qualified.
            key = KEY_PREFIX + "." + key;
            final String nameKey = key + NAME_SUFFIX;
            final String qualifiedKey = key + QUALIFIED_SUFFIX;

            if (!metaData.containsKey(nameKey)) {
                Log.w("Fabric", "Could not find kit info for key " + nameKey);
                continue;
            }

            final String kitName = metaData.getString(nameKey);
            final String fullyQualifiedName = metaData.getString(qualifiedKey);

            Kit<?> kit;
            try {
                kit = instantiateKit(metaData, kitName, fullyQualifiedName);
            }
            catch (RuntimeException re) {
                throw re;
            }
            catch (Exception e) {
                throw new RuntimeException("Could not instantiate kits", e);
            }
            kits.add(kit);
        }

        // The array keeps the order of names in the meta-data list.
        return kits.toArray(new Kit[kits.size()]);
    }

    /**
     * Create a new Kit object and populate Twitter kit with twitter keys.
     */
    private static Kit<?> instantiateKit(
            Bundle metaData,
            String kitName,
            String fullyQualifiedClassName)
            throws ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException {

        // asSubclass throws ClassCastException when the named class is not a Kit, before any
        // per-kit handling.
        final Class<? extends Kit> kitClass = Class.forName(fullyQualifiedClassName).asSubclass(Kit.class);
        Kit<?> kit;

        // Only the kit named TwitterCore takes constructor arguments; every other kit needs a
        // public no-argument constructor, since getConstructor finds only public ones.
        if ("TwitterCore".equals(kitName)) {
            final String TWITTER_KEY = KEY_PREFIX + ".twittercore.key";
            final String TWITTER_SECRET = KEY_PREFIX + ".twittercore.secret";

            // Both io.fabric.twittercore.key and io.fabric.twittercore.secret must be present in
            // the meta-data.
            if (!metaData.containsKey(TWITTER_KEY) || !metaData.containsKey(TWITTER_SECRET)) {
                throw new RuntimeException("Could not find Twitter key and secret.");
            }

            final String key = metaData.getString(TWITTER_KEY);
            final String secret = metaData.getString(TWITTER_SECRET);

            kit = instantiateTwitterKit(fullyQualifiedClassName, key, secret);
        }
        else {
            kit = kitClass.getConstructor().newInstance();
        }

        return kit;
    }

    private static Kit<?> instantiateTwitterKit(String fullyQualifiedClassName,
            String key,
            String secret)
            throws ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException,
            InvocationTargetException,
            InstantiationException {
        final Class<? extends Kit> kitClass = Class.forName(fullyQualifiedClassName).asSubclass(Kit.class);

        // Loaded by name, so no compile-time reference to the Twitter SDK is needed here; its
        // (String, String) constructor takes the key, then the secret.
        final Class<?> authClass = Class.forName("com.twitter.sdk.android.core.TwitterAuthConfig");
        final Object twitterAuthObj = authClass.getConstructor(String.class, String.class).newInstance(key, secret);

        // The kit class must have a public constructor taking exactly that auth config type.
        return kitClass.getConstructor(authClass).newInstance(twitterAuthObj);
    }
}
