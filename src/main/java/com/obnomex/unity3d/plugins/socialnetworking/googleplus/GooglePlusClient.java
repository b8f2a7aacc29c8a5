/*
 * Connects a Unity game to Google Plus for sign-in, OAuth tokens, friend lists and sharing, and
 * reports each result to a Unity object through UnitySendMessage. A single shared instance owns
 * one GoogleApiClient. connect either builds or reuses that client and then runs the caller's
 * callback at once, or queues it until the client's onConnected drains the queue. A connection
 * failure that has a resolution is stored and a LoginActivity is launched. onLoginActivityStarted
 * starts the stored resolution, onResolutionCompleted reconnects, and onActivityClosed resets the
 * per-round flags. A login ends with loginSuccess, loginFailed or loginFailedTemporarily, sent
 * after the current person is read and a token is fetched on a background task.
 */
package com.obnomex.unity3d.plugins.socialnetworking.googleplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.obnomex.commons.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the connection listener and failure listener for every client that checkClient builds.
 * getFriends and getInvitableFriends also pass it to PeopleAccessor, so people results come back
 * through onResult.
 */
public class GooglePlusClient implements 
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	ResultCallback<PeopleAccessor.PeopleAccessorResult> 
{
	
	/**
	 * Prefix added to every log message, while LOG_TAG keeps all of them under one tag.
	 */
	private static final String LOG_CLASS_IDETIFIER = "android-plugins.jar::GooglePlusClient > ";
	private static final String LOG_TAG = "Unity";

	/**
	 * Unity GameObject that receives every message sent through callMethod.
	 */
	public static final String EVENT_MANAGER = "GooglePlusEventManager";
	public static final int REQUEST_SHARE = 2;

	/**
	 * Each scope is added to the client builder in checkClient, and the same list is joined into
	 * the token scope string in getToken.
	 */
	private static final String[] DEFAULT_SCOPES = new String[] { "https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/plus.me", "https://www.googleapis.com/auth/userinfo.email" };
	/**
	 * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
	 * client.
	 */
	private static final GooglePlusClient INSTANCE = new GooglePlusClient();
	
	/**
	 * Null until checkClient builds a client. logout and a forced checkClient set it back to null.
	 */
	private GoogleApiClient client;
	/**
	 * A failed connection that can be resolved, held until onLoginActivityStarted starts its
	 * resolution. It is cleared by onActivityClosed, by onResolutionCompleted and when the
	 * resolution cannot be started.
	 */
	private ConnectionResult mConnectionResult;
	
	/**
	 * One-shot guard so a stored connection result launches the LoginActivity at most once per
	 * round. onConnectionFailed closes it and onActivityClosed opens it again.
	 */
	private boolean fireLoginIntent = true;
	private boolean fireAuthTokenIntent = true;
	/**
	 * Records whether the current connection attempt was a forced login, so that onLoginConnected
	 * clears the chosen account once before it carries on.
	 */
	private boolean fireAuthDialog = false;
	/**
	 * Blocks startLoginActivity from launching a second LoginActivity until onActivityClosed or
	 * the token task resets it.
	 */
	private boolean activityStarting = false;
	/**
	 * Alternates across a forced login. The first connection clears the account and sets it to
	 * true; the second connection finds it true, resets it and goes on to read the person.
	 */
	private boolean loginAccountCleaned = false;
	/**
	 * The forceDialog of the last login that passed the availability check, reused by retryLogin.
	 */
	private boolean lastLoginDialogState = false;
	
	private String[] scopes = DEFAULT_SCOPES;
	/**
	 * Callbacks waiting for the next connection. onConnected and onConnectionSuspended drain them,
	 * and onLoginFailedTemporarily drops them.
	 */
	private List<GoogleApiClient.ConnectionCallbacks> connectionCallbacks = new ArrayList<GoogleApiClient.ConnectionCallbacks>();

	private GooglePlusClient() {} 
	
	public static GooglePlusClient getInstance() { 
		return INSTANCE; 
	}
	
	/**
	 * The current Unity activity serves as the context for the client builder, the availability
	 * checks and the token requests.
	 */
	protected Context getContext() {
		return UnityPlayer.currentActivity;
	}
	
    /**
     * The argument is ignored, and the scopes are always reset to DEFAULT_SCOPES.
     */
    public void init(Object[] scopes) {
    	// NOTE: Just use the default ones...
    	this.scopes = DEFAULT_SCOPES;
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Scopes default: " + Arrays.toString(this.scopes));
    }
	
	/**
	 * With forceDialog, the old client is unregistered from this instance, disconnected and
	 * dropped, and a new one is built without useDefaultAccount so that the user can pick an
	 * account. Without forceDialog, an existing client is reused as it is, whatever account mode
	 * it was built with.
	 */
	private void checkClient(boolean forceDialog) {
		if (forceDialog && (client != null)) {
			if (client.isConnectionCallbacksRegistered(this)) {
				client.unregisterConnectionCallbacks(this);
				client.unregisterConnectionFailedListener(this);
			}
			client.disconnect();
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "checkClient() > remove previous client");
			client = null;
		}
		if (client == null)	{
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext(), this, this);
			builder.addApi(Plus.API);
			for (String scope : scopes) {
				builder.addScope(new Scope(scope));
			}
			if (!forceDialog) {
				builder.useDefaultAccount();
			}
			client = builder.build();
		}
	}

	/**
	 * Returns true only when the client is already connected and no forced login is asked for; in
	 * that case the callback runs at once with a null bundle. In every other case the callback is
	 * queued for onConnected. For example, getFriends with a connected client loads at once and
	 * returns true. The reset argument is only logged.
	 */
	private boolean connect(boolean reset, boolean forceDialog, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "connect() params => reset="+reset+" forceDialog="+forceDialog);
		
		checkClient(forceDialog);
		
		boolean signedIn = false;
		if (client.isConnected()) {
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "login - Client already connected");
			if (forceDialog) {
				
				if( connectionCallbacks != null )
					this.connectionCallbacks.add(connectionCallbacks);
				
				Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "login - " );
				Plus.AccountApi.clearDefaultAccount(client);
				Plus.AccountApi.revokeAccessAndDisconnect(client);
				client.connect();
			} else {
				if( connectionCallbacks != null )
					connectionCallbacks.onConnected( null );
				signedIn = true;
			}
		} else {
			if( connectionCallbacks != null )
				this.connectionCallbacks.add(connectionCallbacks);

			// While a connection attempt is in progress, the callback is only queued, because that
			// attempt will deliver it.
			if (!client.isConnecting()) {
				fireAuthDialog = forceDialog;
				// With no stored failure, the client simply connects. With a stored failure and
				// the guard open, LoginActivity is launched to resolve it. With the guard closed,
				// that activity is already running, so nothing is started.
				if (mConnectionResult == null) {
					Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "login - No pending connection result");
					client.connect();
				} else if (fireLoginIntent) {
					Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "login - Executing pending connection result...");
					fireLoginIntent = false;
					startLoginActivity();
				} else {
					Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "login - Login in progress, waiting for activity result");
				}
			}
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "login - Client not yet connected");
		}
		return signedIn;
	}
	
	public void retryLogin() {
		login(lastLoginDialogState);
	}
	
	/**
	 * When Play Services are unavailable, the login fails at once with "Google Play Services
	 * Missing" and lastLoginDialogState is left as it was. Otherwise the queued callback sends a
	 * connection to onLoginConnected and a suspension to loginFailed.
	 */
	public void login(final boolean forceDialog) {

		boolean googlePlayServicesAvailable = this.isGooglePlayServicesAvailable();
		
		if( !googlePlayServicesAvailable ) {
			// The Service isn't available...
			this.onLoginFailed("Google Play Services Missing");
		} else {
			// Services Available...
			
			lastLoginDialogState = forceDialog;

			connect(true, forceDialog, new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnectionSuspended(int arg) {  
					onLoginFailed("Connection Suspended arg="+arg);  
				}
	
				@Override 
				public void onConnected(Bundle b) { 
					onLoginConnected();
				}
			});
		}
	}
	
	public void onConnected(Bundle bundle) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "event onConnected, callbacks count="+connectionCallbacks.size());
		// Every queued callback runs once and the list is emptied first, whichever path queued
		// them, so a callback that connects again can queue its own.
		List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<GoogleApiClient.ConnectionCallbacks>(connectionCallbacks);
		connectionCallbacks.clear();
		for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
			callback.onConnected(bundle);
		}
	}	
	
	/**
	 * A forced login takes two connections: the first clears the default account, revokes access,
	 * closes the activity and logs in again with forceDialog; the second goes on to read the
	 * person. A null person ends in loginFailed; otherwise the token is fetched off the main
	 * thread.
	 */
	private void onLoginConnected() {
		// A login callback queued with a client that a forced login's first pass has replaced
		// finds the new client unconnected and stops; the callbacks queued for it run when it connects.
		if (!client.isConnected()) {
			return;
		}
		// The account name is read here, while the client is connected, because the background
		// task and onPostExecute capture it.
		final String accountName = Plus.AccountApi.getAccountName(client);
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onLoginConnected > account name=" + accountName);
		if (fireAuthDialog) {

			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "loginAccountCleaned = " + loginAccountCleaned);

			if( !loginAccountCleaned ) {
				
				Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Clean account and discconect =" + accountName);

				Plus.AccountApi.clearDefaultAccount(client);
				Plus.AccountApi.revokeAccessAndDisconnect(client);
				loginAccountCleaned = true;
				// This round's LoginActivity is done; closing it lets the new client open its own.
				finishLoginActivity();
				
				login(true);
				return;

			} else {
				fireAuthDialog = false;
				loginAccountCleaned = false;
			}
		}
		
		final Person person = Plus.PeopleApi.getCurrentPerson(client);
		if (person == null) {
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "getCurrentPerson returned null. This method can return null if the required scopes weren't specified in the PlusClient.Builder, or if there was a network error while connecting.");
			finishLoginActivity();
			onLoginFailed("getCurrentPerson returned null");
		} else {			
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "getCurrentPerson Id= " + person.getId() + " Gender=" + person.getGender() + " Birthday=" + person.getBirthday());
			// GoogleAuthUtil.getToken blocks, so it runs in doInBackground. errorMessage and
			// recoverable are set there and read later in onPostExecute on the main thread.
			new AsyncTask<String, Void, String>() { 
				private String errorMessage = null;
				private boolean recoverable = false;
				@Override
				protected String doInBackground(String... params) {
					String token = null;
					try {
						
						Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Querying for oauth token...");
						token = getToken(accountName);
						Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "OAuth token received");
						
					} catch (IOException transientEx) {
						// A network error counts as recoverable, so Unity receives
						// loginFailedTemporarily and can retry.
						errorMessage = "Access token retrival failed. Error message: " + transientEx.getLocalizedMessage();
						recoverable  = true;
					} catch (UserRecoverableAuthException e) {
						
						Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "RecoverableException: " + e.getMessage());
						
						// The consent intent is fired only once per login round, because
						// fireAuthTokenIntent goes back to true only in onActivityClosed. Either way
						// the login ends as a temporary failure, so the game can retry.
						if (fireAuthTokenIntent) {
							
							fireAuthTokenIntent = false;
							errorMessage = "Access token retrival needs the user's consent";
							recoverable = true;
							
							if(LoginActivity.getInstance() != null) {
								
								Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Starting activity...");
								
								LoginActivity.getInstance().startActivityForResult(e.getIntent(), LoginActivity.REQUEST_CODE_SIGN_IN);
								
							} else {
								
								Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "LoginActivity not found. Starting one ...");
								
								startLoginActivity(); 
							}
						} else {
							
							Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "User cancelled?");
							
							errorMessage = "Access token retrival failed. User cancelled?";
							recoverable = true;
						}
						
					} catch (GoogleAuthException authEx) {
						// Failure. The call is not going to be re-attempted.
						errorMessage = "Access token retrival failed. Error message: " + authEx.getLocalizedMessage();
					}
					catch(Exception e) {

						// Any other exception leaves recoverable false, so Unity receives
						// loginFailed.
						Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Failed!: " + e.getMessage());
						
						errorMessage = "Access token retrival failed. Error message: " + e.getLocalizedMessage();
					}
					return token;
				}

				@Override
				protected void onPostExecute(String s) {
					// The starting flag is cleared and the activity closed before reporting.
					// finishLoginActivity also resets the round flags, so the next login starts
					// fresh. A null token means one of the catch blocks set errorMessage.
					activityStarting = false;
					finishLoginActivity();
					if (s == null) {
						if( recoverable )
							GooglePlusClient.getInstance().onLoginFailedTemporarily(errorMessage);
						else
							GooglePlusClient.getInstance().onLoginFailed(errorMessage);
					}
					else
						GooglePlusClient.getInstance().onLoginSuccess(accountName, person, s);
				}
			}.execute();
		}
	}
    
	/**
	 * Each queued callback is told of the suspension and the queue is then emptied. For login
	 * callbacks this becomes loginFailed, and for friend loads it becomes a friends failure.
	 */
	public void onConnectionSuspended(int arg) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectionSuspended");
		for (GoogleApiClient.ConnectionCallbacks callback : connectionCallbacks) {
			callback.onConnectionSuspended(arg);
		}
		connectionCallbacks.clear();
	}
	
	/**
	 * A resolvable failure is stored, a login callback is queued so the later connection finishes
	 * the login, and LoginActivity is launched. fireLoginIntent is set to false so a later connect
	 * waits instead of launching again. A failure with no resolution reports loginFailed with its
	 * error code.
	 */
	public void onConnectionFailed(ConnectionResult result) {		
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectionFailed");
		if (result.hasResolution()) {
			GoogleApiClient.ConnectionCallbacks callback = new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnectionSuspended(int arg) {  
					onLoginFailed("Connection Suspended arg="+arg);  
				}
	
				@Override 
				public void onConnected(Bundle b) { 
					onLoginConnected();
				}
			};
			connectionCallbacks.add(callback);
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectionFailed - hasResolution =>" + result.toString());
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectionFailed - before try");
				this.mConnectionResult = result;
				fireLoginIntent = false;
				startLoginActivity();
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectionFailed - after try");
		} else {
			onLoginFailed("First step login failed. Error code: "+result.getErrorCode());
		}
	}
	
	/**
	 * Launched from the current Unity activity's application context. activityStarting stops a
	 * second launch while one is pending.
	 */
	private void startLoginActivity() {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "startLoginActivity() activityStarting=" + this.activityStarting);
		if (!activityStarting) {
			activityStarting = true;
			Activity activity = UnityPlayer.currentActivity;
			Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
			activity.startActivity(intent);
		}
	}

	/**
	 * The round flags are reset through onActivityClosed before LoginActivity closes, and the
	 * close happens only if LoginActivity.getInstance returns an instance.
	 */
	private void finishLoginActivity() {
		onActivityClosed();
		LoginActivity loginActivity = LoginActivity.getInstance();
		if(loginActivity != null) {
			loginActivity.close();
		}
	}

	/**
	 * Stopping the activity ends the round in the same way as finishing it. The activity argument
	 * is not used.
	 */
	public void onLoginActivityStop(Activity activity) {
		
		finishLoginActivity();
	}
	
	/**
	 * With a stored resolution, it is started for a result with REQUEST_CODE_SIGN_IN on the given
	 * activity. With none, or if sending the intent fails, the client is built or reused in
	 * default-account mode and connects, so that queued callbacks run when it succeeds.
	 */
	public void onLoginActivityStarted(Activity activity) {
		if (mConnectionResult == null) {
			Log.w(LOG_TAG, LOG_CLASS_IDETIFIER + "startResolutionStarted - mConnectionResult is NULL");
			this.checkClient(false);
			client.connect();
		} else {
			try {
				mConnectionResult.startResolutionForResult(activity, LoginActivity.REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onStart - Pending connection result execution failed, trying to connect again");
				mConnectionResult = null;
				this.checkClient(false);
				client.connect();
			}
		}
	}
	
	/**
	 * The stored result is cleared so that a new failure can be stored, and the existing client
	 * reconnects. The client must already exist at this point.
	 */
	public void onResolutionCompleted() {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onResolutionCompleted()");
		this.mConnectionResult = null;
		client.connect();
	}
	
	/**
	 * Fetches a new token for the given account on a background task without touching the client.
	 * Every exception type reports refreshFailed with its message, and no consent intent is
	 * launched.
	 */
	public void refreshToken(final String accountName) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "refreshToken Id= " + accountName);
		new AsyncTask<String, Void, String>() { 
			private String errorMessage = null;
			
			@Override
			protected String doInBackground(String... params)
			{
				String token = null;
				
				try
				{
					Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Querying for oauth token...");
					
					token = GooglePlusClient.this.getToken(accountName);
					
					Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "OAuth token received");
					
				}
				catch (IOException transientEx) {
					
					errorMessage = "Access token retrival failed: " + transientEx.getMessage();
					
					Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + errorMessage, transientEx);					
				}
				catch (UserRecoverableAuthException e) {
					
					errorMessage = "RecoverableException: " + e.getMessage();
					
					Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + errorMessage, e);
					
				} catch (GoogleAuthException authEx) {
					// Failure. The call is not going to be re-attempted.
					errorMessage = "Access token retrival failed: " + authEx.getMessage();
					
					Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + errorMessage, authEx);

				} catch( Exception e ) {
					errorMessage = "Access token retrival failed: " + e.getMessage();
					
					Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + errorMessage, e);
				}
				return token;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if( result != null )
					GooglePlusClient.getInstance().onRefreshSuccess(accountName, result);
				else
					GooglePlusClient.getInstance().onRefreshFailed(errorMessage);
			}
		}.execute();
	}
    
    /**
     * The client is unregistered first so that its disconnect events no longer reach this
     * instance. With clearDefaultAccount, the default account is also cleared and access is
     * revoked as the client disconnects; without it, the client only disconnects.
     */
    public void logout(boolean clearDefaultAccount) {
    	
    	Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "logout clearDefaultAccount=" + clearDefaultAccount);

    	if (client != null) {
   			
   			if( client.isConnectionCallbacksRegistered(this) ) {
   				client.unregisterConnectionCallbacks(this);
   				client.unregisterConnectionFailedListener(this);
   			}
   			
   			if( clearDefaultAccount ) {
   				Plus.AccountApi.clearDefaultAccount(client);
   				Plus.AccountApi.revokeAccessAndDisconnect(client);
   			} else 
   				client.disconnect();
   			// The next login builds a client that reports to this instance again.
   			client = null;
        }
    }

	/**
	 * Connects in default-account mode, then gives PeopleAccessor the API client, the flag true
	 * and this instance as the result callback. The local variable named client shadows the field,
	 * so the API client is reached through GooglePlusClient.this.client. The flag comes back
	 * through getConnected and selects the friends messages.
	 */
	public void getFriends() {
		final GooglePlusClient client = this;
		connect(false, false, new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int arg) {  
				onFriendsFailed( true, "Plus client connection suspended" );
			}

			@Override 
			public void onConnected(Bundle b) {
				PeopleAccessor loader = new PeopleAccessor(GooglePlusClient.this.client, true, client);
				loader.load();
			}
		});
	}
	
	/**
	 * Same as getFriends but with the flag false, so results are sent as invitableFriendsLoaded or
	 * invitableFriendsFailed.
	 */
	public void getInvitableFriends() {
		final GooglePlusClient client = this;

		connect(false, false, new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int arg) {  
				
				onFriendsFailed( false, "Plus client connection suspended" );
			}

			@Override 
			public void onConnected(Bundle b) {
				PeopleAccessor loader = new PeopleAccessor(GooglePlusClient.this.client, false, client);
				loader.load();
			}
		});
	}
	
	/**
	 * On SUCCESS the list goes to onFriendsLoaded. On SIGN_IN_REQUIRED the client reconnects and
	 * Unity receives no message. Any other status sends a failure message chosen by the connected
	 * flag of the result.
	 */
	@Override
	public void onResult(PeopleAccessor.PeopleAccessorResult peopleData) {
		int statusCode = peopleData.getStatus().getStatusCode();
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "LoadPeople accessor result: " + statusCode);
		switch(statusCode) {
		case CommonStatusCodes.SUCCESS:
			List<Person> personBuffer = peopleData.getResult();
			int count = personBuffer.size();
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Successfully retrieved " + count + " friends");
			onFriendsLoaded(peopleData.getConnected(), personBuffer);
			break;
		case CommonStatusCodes.SIGN_IN_REQUIRED:
			client.disconnect();
			client.connect();
			break;
		default:
			String errMsg = "Failed to load friends: " + peopleData.getStatus();
			Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + errMsg);
			onFriendsFailed(peopleData.getConnected(), errMsg);
			break;
		}
	}
	
	/**
	 * True only for ConnectionResult.SUCCESS. Any other code, including ones the user could fix,
	 * counts as unavailable.
	 */
	protected boolean isGooglePlayServicesAvailable() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		
		if( resultCode == ConnectionResult.SUCCESS )
			return true;
		else 
			return false;
	}

    /**
     * Does nothing except log when the services are usable. Otherwise it shows the library's error
     * dialog for the current status code on the current Unity activity.
     */
    public void installGooglePlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		boolean required = resultCode != ConnectionResult.SUCCESS;
    	if (required) {
    		Activity activity = UnityPlayer.currentActivity;
    		// Request code 0 is passed for the error dialog. An error that the user cannot
    		// recover from has no dialog.
    		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0);
    		if (dialog != null)
        		dialog.show();
    	} else {
    		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Google Play Services reported as already installed");
    	}
    }
	
	/**
	 * Every message to Unity passes through here, addressed to EVENT_MANAGER, with the method name
	 * and a single string argument.
	 */
	private void callMethod(String method, String arg) {
		UnityPlayer.UnitySendMessage(EVENT_MANAGER, method, arg);
	}
	
	/**
	 * Closes the activity and resets the round flags before notifying Unity. Unlike
	 * onLoginFailedTemporarily, it leaves queued callbacks in place.
	 */
	public void onLoginFailed(String reason) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "GooglePlusClient.onLoginFailed: " + reason);
		finishLoginActivity();
		callMethod("loginFailed", reason);
	}
	
	/**
	 * When hasNotGoogleAccount has stored the retry flag, the last login is retried and the flag
	 * is then cleared and committed, so the retry happens only once per stored flag.
	 */
	public void checkPendingLogin() {
		
		SharedPreferences app_preferences = UnityPlayer.currentActivity.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		if(app_preferences.getBoolean(Constants.RETRY_LOGIN, false)) {
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Pending login found. To Retry.");
			this.retryLogin();
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putBoolean(Constants.RETRY_LOGIN, false);
			editor.commit();
		}
	}
	
	/**
	 * Saves the retry flag so that a later checkPendingLogin repeats the login, then reports a
	 * temporary failure.
	 */
	public void hasNotGoogleAccount() {
		
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "hasNotGoogleAccount()");

		SharedPreferences app_preferences = UnityPlayer.currentActivity.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = app_preferences.edit();
		editor.putBoolean(Constants.RETRY_LOGIN, true);
		editor.commit();
		
		onLoginFailedTemporarily("The login Activity was Stopped before that return a result");
	}
	
	/**
	 * Queued callbacks are dropped so that they do not run on a later, unrelated connection.
	 */
	public void onLoginFailedTemporarily(String reason) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "GooglePlusClient.onLoginFailedTemporarily: " + reason);
		finishLoginActivity();
		if( connectionCallbacks.size() > 0 ) {
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onLoginFailedTemporarily() clearing connectionCallbacks count="+connectionCallbacks.size());
			connectionCallbacks.clear();
		}

		callMethod("loginFailedTemporarily", reason);
	}
    
	/**
	 * Sends accountName, accessToken, id, gender, birthday and displayName. If JSON building
	 * fails, the fields added so far are still sent.
	 */
	public void onLoginSuccess(String accountName, Person p, String accessToken) {
		JSONObject person = new JSONObject();
		try {
			person.put("accountName", accountName);
			person.put("accessToken", accessToken);
			person.put("id", p.getId());
			person.put("gender",  p.getGender());
			person.put("birthday", p.getBirthday());
			person.put("displayName", p.getDisplayName());
		} catch (JSONException e) {
			Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + "Error making JSON", e);
		}

		String json = person.toString();
		Log.i(LOG_TAG, LOG_CLASS_IDETIFIER + "Send JSON to Unity");
		callMethod("loginSuccess", json);
	}
    
	/**
	 * Sends only the account name and the new token as JSON under refreshSuccess.
	 */
	public void onRefreshSuccess(String accountName, String accessToken)
	{
		JSONObject person = new JSONObject();
		try
		{
			person.put("accountName", accountName);
			person.put("accessToken", accessToken);
		} 
		catch (JSONException e)
		{
			Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + "Error making JSON", e);
		}

		String json = person.toString();
		Log.i(LOG_TAG, LOG_CLASS_IDETIFIER + "Send JSON to Unity");
		callMethod("refreshSuccess", json);
	}
    
    public void onRefreshFailed(String reason) {
		callMethod("refreshFailed", reason);
	}
    
	/**
	 * A person whose JSON fails is logged and left out of the array. The connected flag decides
	 * between friendsLoaded and invitableFriendsLoaded, and an empty list is sent as "[]".
	 */
	public void onFriendsLoaded(boolean connected, Iterable<Person> personBuffer) {
		JSONArray people = new JSONArray();
		for (Person p : personBuffer) {
			Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + p.getDisplayName() + " (" + p.getId() + ")");
			try {
				JSONObject person = new JSONObject();
				person.put("id", p.getId());
				person.put("gender",  p.getGender());
				person.put("birthday", p.getBirthday());
				person.put("displayName", p.getDisplayName());
				// People without an image or its URL get an empty string, so the field is always present.
				person.put("image", p.getImage() != null && p.getImage().hasUrl() ? p.getImage().getUrl() : "" );
				people.put(person);
			} catch (JSONException e) {
				Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + "Error making JSON", e);
			}
		}
		String json = people.toString();
		Log.i(LOG_TAG, LOG_CLASS_IDETIFIER + "Send JSON to Unity " + json);
		if( connected )
			callMethod("friendsLoaded", json);
		else
			callMethod("invitableFriendsLoaded", json);
	}

	public void onFriendsFailed(boolean connected, String reason) {
		Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + reason);
		if( connected )
			callMethod("friendsFailed", reason);
		else
			callMethod("invitableFriendsFailed", reason);

	}
	
	/**
	 * Puts all four round flags back to their starting values and clears the stored connection
	 * result. The next round can then launch LoginActivity and the consent intent again.
	 */
	public void onActivityClosed() {
		activityStarting = false;
		mConnectionResult = null;
		fireLoginIntent = true;
		fireAuthTokenIntent = true;
	}
	
	/**
	 * This call blocks, so it is made only from the background tasks. The scope is built as
	 * "oauth2:" followed by the scopes joined with spaces; for scopes a and b it becomes "oauth2:a
	 * b".
	 */
	private String getToken(String accountName) throws IOException, UserRecoverableAuthException, GoogleAuthException {
	    String scope = "oauth2:" + TextUtils.join(" ", scopes);
	    return GoogleAuthUtil.getToken(getContext(), accountName, scope);
	}
	
	/**
	 * Connects in default-account mode, loads the given people ids, then starts a PlusShare intent
	 * with the current person, the loaded recipients, the text and the URL. A failed load is only
	 * logged, suspension is ignored, and Unity receives no message either way.
	 */
	public void share(final String message, final String url, final String[] ids) {
		Log.d(LOG_TAG, LOG_CLASS_IDETIFIER +"Sharing with: "+Arrays.toString(ids)+" msg: "+message+" url:"+url);
		final Activity activity = UnityPlayer.currentActivity;
		connect( false, false, new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {

			}

			@Override
			public void onConnected(Bundle connectionHint) {
				PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi.load(client, ids);
				result.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {

					@Override
					public void onResult(People.LoadPeopleResult people) {
						Status status = people.getStatus();
						if (!status.isSuccess()) {
							Log.d(LOG_TAG, LOG_CLASS_IDETIFIER +"share load people failed: " + status);
							return;
						}
						Log.d(LOG_TAG, LOG_CLASS_IDETIFIER +"share load people succeded");
						List<Person> recipients = new ArrayList<Person>();
						PersonBuffer personBuffer = people.getPersonBuffer();
						try {
							for (Person p : personBuffer) {
								// freeze gives a copy of the person that stays usable after the
								// buffer is closed in the finally block.
								recipients.add(p.freeze());
							}
							Person currentPerson = Plus.PeopleApi.getCurrentPerson(client);
							
							Intent shareIntent = new PlusShare.Builder(activity)
							    .setType("text/plain")
							    .setText(message)
							    .setRecipients(currentPerson, recipients)
							    .setContentUrl(Uri.parse(url))
							    .getIntent();

							// REQUEST_SHARE (2) keeps share results apart from REQUEST_CODE_SIGN_IN (1),
							// which the login resolution and consent intents use.
							activity.startActivityForResult(shareIntent, REQUEST_SHARE);
						} finally {
							personBuffer.close();
						}
					}
				});
			}
		});
	}

	/**
	 * True only when a client exists and reports that it is connected.
	 */
	public boolean isLoggedIn() {
		return (client != null && client.isConnected());
	}
}
