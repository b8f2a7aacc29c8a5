/*
 * A Unity player activity that passes its lifecycle callbacks on to classes named in the
 * application's manifest meta-data. onCreate() treats every meta-data key whose string value
 * equals UnityPlayerActivityProxy, ignoring case, as a class name, and keeps the loaded classes in
 * _proxyClasses. Each overridden callback calls the superclass first. It then looks up a public
 * method with the same name and parameters on each class and invokes it with a null receiver, so
 * the hooks must be static. A class may declare only the hooks it needs: a missing method, like
 * any other failure, is swallowed and the next class still runs.
 */
package com.obnomex.commons;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ObnomexPlayerProxyActivity extends UnityPlayerActivity
{
    private final static String TAG = "Unity";

    private Activity _context;

    /**
     * Filled only in onCreate(), so the list stays fixed for the life of the activity and every
     * callback visits the classes in the same order.
     */
    private List<Class<?>> _proxyClasses =new ArrayList<Class<?>>();

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        _context = this;

		// meta-data entries whose value is "UnityPlayerActivityProxy" name classes receiving lifecycle callbacks
		try {
			// When the manifest has no meta-data, ai.metaData is null and keySet() throws the
			// NullPointerException caught below, so no proxies are loaded.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			for (String key :bundle.keySet()) {
				// Each key is tried on its own, so one bad entry does not stop the scan.
				try {
					Object bundleValue = bundle.get(key);
					if (bundleValue instanceof String) {
						String value = (String) bundleValue;
						// The key, not the value, is the fully qualified class name that gets
						// loaded.
						if (value.equalsIgnoreCase("UnityPlayerActivityProxy")) {
                            try {
			                    Class<?> classObj = Class.forName(key);
                                _proxyClasses.add(classObj);
                                Log.i(TAG, "found Activity proxy class: " + classObj);
                            }
                            catch (ClassNotFoundException e) {
                                Log.e(TAG, "no proxy class found for " + key);
                            }
                        }
                    }
                }
                catch (Exception e) { /*  ignore over here */ }
            }
        }
		catch (NameNotFoundException e) {
			Log.i(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }


        // Proxy onCreate hooks run only after every class has loaded. A hook that throws is logged
        // with its cause, and the remaining classes still run.
        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onCreate", Bundle.class);
                m.invoke(null, savedInstanceState);
            }
            catch (InvocationTargetException e) {
                Log.e(TAG, "onCreate failed in proxy class " + c, e.getCause());
            }
            catch (Exception e) { /* ignore over here */ }
        }

        // Passes the launch intent through onNewIntent(), so proxies receive it through the same
        // hook they use for later intents, after their own onCreate has run.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A proxy without onResume() causes NoSuchMethodException, which is ignored like every
        // other failure here.
        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onResume");
                m.invoke(null);
            }
            catch (Exception e) {/* ignore over here  */ }
        }
    }

    @Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// setIntent makes later getIntent() calls return this newest intent, including the
		// referrer read in GoogleAnalyticsTracker.onResume().
		setIntent(intent);

		for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onNewIntent", Intent.class);
                m.invoke(null, intent);
			}
			catch (Exception e) {/* ignore over here  */ }
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        for (Class<?> c : _proxyClasses) {
            try {
                // getMethod needs exactly the primitive int types, so a proxy that declares
                // Integer parameters is not found.
                Method m = c.getMethod("onActivityResult",
                        new Class[] { int.class, int.class, Intent.class } );
                m.invoke(null, requestCode, resultCode, data);
            }
            catch (Exception e) { /* ignore over here  */ }
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult: requestCode="+requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every proxy receives every request code with the full arrays, so each proxy has to
		// filter on requestCode itself. The success log appears only after a call returns
		// normally.
		for (Class<?> c : _proxyClasses) {
			try {
				Method m = c.getMethod("onRequestPermissionsResult",
						new Class[] { int.class, String[].class,  int[].class } );
				m.invoke(null, requestCode, permissions, grantResults);
				Log.i(TAG, "onRequestPermissionsResult successful "+m);
			}
			catch (Exception e) { /* ignore over here  */ }
		}
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onStart");
                m.invoke(null);
            }
            catch (Exception e) {/* ignore over here  */ }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onStop");
                m.invoke(null);
            }
            catch (Exception e) { /* ignore over here  */ }
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();


        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onDestroy");
                m.invoke(null);
            }
            catch (Exception e) {/* ignore over here  */ }
        }
	}

	@Override
	protected void onRestart() {
		super.onRestart();


        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onRestart");
                m.invoke(null);
            }
            catch (Exception e) {/* ignore over here  */ }
        }
	}

    @Override
    public void onPause()
    {
        super.onPause();


        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onPause");
                m.invoke(null);
            }
            catch (Exception e) {/* ignore over here  */ }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();


        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onBackPressed");
                m.invoke(null);
            }
            catch (Exception e) {/* ignore over here  */ }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Proxies write into the same bundle the superclass has just filled, and can read their
        // entries back in onRestoreInstanceState() or onCreate().
        super.onSaveInstanceState(savedInstanceState);

        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onSaveInstanceState", Bundle.class);
                m.invoke(null, savedInstanceState);
            }
            catch (Exception e) { /* ignore over here  */ }
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onRestoreInstanceState", Bundle.class);
                m.invoke(null, savedInstanceState);
            }
            catch (Exception e) { /* ignore over here  */ }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        for (Class<?> c : _proxyClasses) {
            try {
                Method m = c.getMethod("onConfigurationChanged", Configuration.class);
                m.invoke(null, newConfig);
            }
            catch (Exception e) { /* ignore over here  */ }
        }
    }
}
