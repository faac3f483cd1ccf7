/*
 * Connects a Unity game to Google sign-in, Google+ sharing and the People API on Android, and
 * reports each outcome back to Unity as a JSON string sent with UnitySendMessage to a
 * caller-supplied object and method. One shared instance registers a lifecycle listener with
 * CallbackEventManager when it is built, so activity results reach handleActivityResult and a
 * destroy cancels a running friend fetch. InitGoogle has to run first to set the target object and
 * client name. OnLoginFinished stores the client and account that Logout, SetupPeople and
 * FriendsSharePost rely on. GetFriendList runs a background task that fills mPersons, the
 * id-to-Person map that FriendsSharePost uses to resolve recipient ids.
 */
package com.renlalia.googleplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.People;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Photo;
import com.renlalia.crazydragon.CallbackEvent;
import com.renlalia.crazydragon.CallbackEventManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusPlugin {

	// FOR DEBUG
	public static final String TAG = "Google+";
	
	/**
	 * Passed to startActivityForResult for the share intent; handleActivityResult recognises the
	 * share reply only by this code.
	 */
	private static final int REQUEST_CODE_RECIPIENTS_POST = 2000;
	
	/**
	 * Values written to the "result" key of every JSON reply sent to Unity.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 0;
	
	public Scope CONTANCTS_READONLY = new Scope("https://www.googleapis.com/auth/contacts.readonly");
	
	/**
	 * Created eagerly when the class loads, so the constructor's listener registration happens at
	 * that point.
	 */
	private static GooglePlusPlugin mInstance = new GooglePlusPlugin();
	public static GooglePlusPlugin Instance()
	{
		return mInstance;
	}
	
	/**
	 * Registers a listener that forwards lifecycle events: destroy cancels a running friend fetch,
	 * activity results go to handleActivityResult, and permission results are ignored.
	 */
	GooglePlusPlugin()
	{
		CallbackEventManager.Instance().register(new CallbackEvent() {
			@Override
			public void onDestroy() {
				try {
					// Only a RUNNING task is cancelled and cleared; a pending or finished task
					// stays in the static field until GetFriendList replaces it.
					if(peoplesAsync != null && peoplesAsync.getStatus() == AsyncTask.Status.RUNNING) {
						peoplesAsync.cancel(true);
						peoplesAsync = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				GooglePlusPlugin.Instance().handleActivityResult(requestCode, resultCode, data);
			}
			@Override
			public void onRequestPermissionsResult(int requestCode,
					String[] permissions, int[] grantResults) {
			}
		});
	}
	
	
	private String mClientName;
	
	/**
	 * Returns true only for the share request code; any other code returns false and sends
	 * nothing. Any result code other than RESULT_OK, including a cancel, is reported as FAIL.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "-> GooglePlusPlugin::handleActivityResult()");
		boolean bret = false;
		switch (requestCode) {
		case REQUEST_CODE_RECIPIENTS_POST:
			bret = true;
			try {
				JSONObject result = new JSONObject();
				if(resultCode == Activity.RESULT_OK) {
					result.put("result", SUCCESS);
				}
				else {
					result.put("result", FAIL);
				}
				UnityPlayer.UnitySendMessage(mSendObject, mShareResultFunction, result.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return bret;
	}
	
	private GoogleApiClient mGoogleClient = null;
	private GoogleSignInAccount mSingInAccount = null;
	/**
	 * Blocks a second sign-in launch while one is in progress; only OnLoginFinished clears it.
	 */
	private boolean mSignInClicked = false;
	private People mPeopleService = null;
	private Person mCurrentPerson = null;
	/**
	 * Synchronized because it is written in onPostExecute and read by FriendsSharePost; keys are
	 * the profile source ids that GetFriendList sent to Unity.
	 */
	private Map<String, Person> mPersons = Collections.synchronizedMap(new HashMap<String, Person>());
	
	private boolean mDebug = false;
	
	/**
	 * Target Unity object and per-operation callback names; each public call overwrites its own
	 * name, so only the most recent caller of an operation gets that operation's reply.
	 */
	String mSendObject;
	
	String mLoginResultFunction;
	String mLogoutResultFunction;
	String mFriendsResultFunction;
	String mShareResultFunction;
	
	public void InitGoogle(String Name, boolean isDebug, String sendObject) {
		mDebug = isDebug;
		if(mDebug){
			Log.i(TAG, "-> GooglePlusPlugin::InitGoogle()");
		}
		mSendObject = sendObject;
		mClientName = Name;
	}

	public void Login(String resultFunction) {
		Log.i(TAG, "-> GooglePlusPlugin::Login()");
		// While a sign-in is pending, the call is ignored and the earlier resultFunction still
		// receives the reply.
		if(!mSignInClicked)
		{
			mLoginResultFunction = resultFunction;
			mSignInClicked = true;
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent signInIntent = new Intent(activity, GoogleSingInActivity.class);
					activity.startActivity(signInIntent);
				}
			});
		}
	}
	
	/**
	 * Clears the sign-in flag first, so a later Login can start again even after a failed attempt.
	 */
	public void OnLoginFinished(GoogleApiClient apiClinet, GoogleSignInResult signInResult) {
		mSignInClicked = false;
		try {
			if(signInResult != null && signInResult.isSuccess()) 
			{
				mGoogleClient = apiClinet;
				mSingInAccount = signInResult.getSignInAccount();
				// mCurrentPerson is set only when both the id and the display name are non-empty;
				// FriendsSharePost needs it to share.
				if(mSingInAccount != null && mSingInAccount.getId() != null && !mSingInAccount.getId().isEmpty() && mSingInAccount.getDisplayName() != null && !mSingInAccount.getDisplayName().isEmpty()) 
				{
					mCurrentPerson = PlusShare.createPerson(mSingInAccount.getId(), mSingInAccount.getDisplayName()); 
				}
			}
			JSONObject result = new JSONObject();
			// Reports FAIL when the result is missing or unsuccessful, or when the account is
			// null.
			if(signInResult == null || !signInResult.isSuccess() || mSingInAccount == null) {
				result.put("result", FAIL); 
				result.put("code", 0);
				result.put("msg", "Signin Error!");
			}
			else {
				result.put("result", SUCCESS);
				result.put("id", mSingInAccount.getId());
				result.put("displayName", mSingInAccount.getDisplayName());
				// Android's JSONObject.put drops the key when the value is null, so a missing
				// photo URL or email leaves that key out of the reply.
				result.put("url", mSingInAccount.getPhotoUrl());
				result.put("email", mSingInAccount.getEmail());
			}
			UnityPlayer.UnitySendMessage(mSendObject, mLoginResultFunction, result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depends on an earlier successful login, because mGoogleClient is assigned only in
	 * OnLoginFinished. The listener removes itself in onConnected, so repeated Logout calls do not
	 * pile up listeners. The Unity reply is sent only after signOut delivers its result; if the
	 * client never connects, no reply is sent.
	 */
	public void Logout(String resultFunction) {
		if(mDebug){
			Log.i(TAG, "-> GooglePlusPlugin::Logout()");
		}
		mLogoutResultFunction = resultFunction;
		mGoogleClient.connect();
	    mGoogleClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {
			}
			@Override
			public void onConnected(Bundle connectionHint) {
				mGoogleClient.unregisterConnectionCallbacks(this);
				if (mGoogleClient.isConnected()) 
		        {
					Auth.GoogleSignInApi.signOut(mGoogleClient).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
				        @Override
				        public void onResult(com.google.android.gms.common.api.Status status) {
				        	OnLogoutFinished();
				        }
				    });
		        }
			}
		});
	}
	
	/**
	 * Clears the account, the People service and the current person, so the next friend fetch
	 * rebuilds the service for whichever account signs in next; mGoogleClient and mPersons are
	 * kept.
	 */
	public void OnLogoutFinished() {
		mSingInAccount = null;
		mPeopleService = null;
		mCurrentPerson = null;
		try {
			JSONObject result = new JSONObject();
			result.put("result", SUCCESS);
			UnityPlayer.UnitySendMessage(mSendObject, mLogoutResultFunction, result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports whether the stored client is connected, not whether an account is signed in.
	 */
	public boolean IsAuthenticated() {
		if(mGoogleClient == null) {
			return false;
		}
		return mGoogleClient.isConnected();
	}

	/**
	 * Value must be a JSON object such as {"friends":["a","b"],"text":"Hi","url":"..."}; "friends"
	 * is optional, but a missing "text" or "url" throws and sends FAIL. Ids that are not in
	 * mPersons are dropped without notice, so recipients stay empty until GetFriendList has filled
	 * the map.
	 */
	public void FriendsSharePost(String resultFunction, String Value) {
		if(mDebug){
			Log.i(TAG, "-> GooglePlusPlugin::FriendsSharePost()");
		}
		mShareResultFunction = resultFunction; 
		ArrayList<Person> recipients = new ArrayList<Person>();
		String Text = "";
		String Url = "";
		// Read recipients, text and URL from the JSON value
		try
        {
            JSONObject o = new JSONObject(Value);
            
            if(!o.isNull("friends")) {
                JSONArray friends = o.getJSONArray("friends");
                if (friends != null)
                {
                    for (int i = 0; i < friends.length(); i++)
                    {
                        Person p = mPersons.get(friends.getString(i));
                        if (p != null)
                        {
                        	recipients.add(p);
                        }
                    }
                }
            }
            Text = o.getString("text");
            Url = o.getString("url");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(mSendObject, mShareResultFunction, "{\"result\":" + FAIL + "}");
            return;
        }

		// Without a current person the share is not started and FAIL is sent at once; otherwise
		// the reply arrives later through handleActivityResult.
		if (mCurrentPerson != null)
        {
        	Intent shareIntent = new PlusShare.Builder(UnityPlayer.currentActivity)
            .setType("text/plain")
            .setText(Text)
            .setRecipients(mCurrentPerson, recipients) 
            .setContentUrl(Uri.parse(Url))
            .getIntent();
        	
        	// post
        	UnityPlayer.currentActivity.startActivityForResult(shareIntent, REQUEST_CODE_RECIPIENTS_POST);

        }  
        else
        {
            JSONObject result = new JSONObject();
            try
            {
                result.put("result", FAIL);
            }
            catch (Exception e)
            {

            }
            UnityPlayer.UnitySendMessage(mSendObject, mShareResultFunction, result.toString());
        }
	}
	
	/**
	 * Builds the People API client from an OAuth2 credential for the signed-in account's email and
	 * the listed scopes. It needs mSingInAccount to be set. It is called from doInBackground, so a
	 * failure here turns into a FAIL reply for the friend fetch.
	 */
	public void SetupPeople() {
		HttpTransport httpTransport = new NetHttpTransport();
	    JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
	    List<String> scopes = new ArrayList<String>();
	    scopes.add("https://www.googleapis.com/auth/plus.login");
	    scopes.add("https://www.googleapis.com/auth/contacts.readonly");
	    scopes.add("https://www.googleapis.com/auth/user.emails.read");
	    scopes.add("https://www.googleapis.com/auth/user.phonenumbers.read");
	    scopes.add("https://www.googleapis.com/auth/userinfo.profile");
	    
	    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
	        UnityPlayer.currentActivity, scopes);
	    credential.setSelectedAccountName(mSingInAccount.getEmail()); 
	    
		mPeopleService = new People.Builder(
	        httpTransport, jsonFactory, credential)
	        .setApplicationName(mClientName)
	        .build();
	}
	
	/**
	 * A new task is created only when none exists or the last one has finished, and it is executed
	 * only while still pending. A call made during a running fetch therefore starts nothing new,
	 * but it does redirect the reply, because mFriendsResultFunction is read in onPostExecute.
	 */
	public void GetFriendList(String resultFunction) {
		if(mDebug){
			Log.i(TAG, "-> GooglePlusPlugin::GetFriendList()");
		}
		mFriendsResultFunction = resultFunction;
		if(peoplesAsync == null || (peoplesAsync != null && peoplesAsync.getStatus() == AsyncTask.Status.FINISHED))
		{
			peoplesAsync = new PeoplesAsync();
		}
		if(peoplesAsync != null && peoplesAsync.getStatus() == AsyncTask.Status.PENDING) 
		{
			peoplesAsync.execute();
		}
	}
	
	/**
	 * Static and shared with the destroy handler, which cancels it.
	 */
	public static PeoplesAsync peoplesAsync = null;
	class PeoplesAsync extends AsyncTask<Void, Void, List<com.google.api.services.people.v1.model.Person>> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        /**
         * Pages through the connections of "people/me", starting with an empty token, until the
         * next-page token is null or empty. A person is kept only if one of its names has the
         * source type PROFILE, and the first such name ends the scan. Any exception, including a
         * network or authorization error, discards every page collected so far and returns null.
         */
        protected List<com.google.api.services.people.v1.model.Person> doInBackground(Void... params)
        {
        	List<com.google.api.services.people.v1.model.Person> result = new ArrayList<com.google.api.services.people.v1.model.Person>();
        	try
        	{
	        	if (mPeopleService == null)
	            {
	                SetupPeople();
	            }

	            // Create a list of google contacts
	            String nextPageToken = "";
	
	            do
	            {
		            ListConnectionsResponse response = mPeopleService
		                    .people()
		                    .connections()
		                    .list("people/me") 
		                    .setRequestMaskIncludeField("person.names,person.emailAddresses,person.phoneNumbers,person.photos")
		                    .setPageToken(nextPageToken)
		                    .execute();
	
		            nextPageToken = response.getNextPageToken();
	
		            List<com.google.api.services.people.v1.model.Person> persons = response.getConnections();
		            if(persons != null) {
		                for (com.google.api.services.people.v1.model.Person person : persons)
		                {

		                    if (!person.isEmpty())
		                    {
		                        List<Name> Names = person.getNames();
		                        if(Names != null && !Names.isEmpty())
		                        {
		                            for (Name name : Names)
		                            {
		                            	if(name != null)
		                            	{
			                            	if(mDebug){
			                            		Log.i(TAG, String.format("%s : %s", name.getDisplayName(), name.getMetadata().getSource().getType()));
			                            	}
			                            	// Metadata and source are chained without null checks,
			                            	// so a name that lacks them throws and fails the whole
			                            	// fetch.
			                            	if (name.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE")) {
			                            		if(mDebug){
			                            			Log.i(TAG, String.format("Add : %s", name.getDisplayName()));
			                            		}
			                            		result.add(person);
			                            		break;
			                            	}
		                            	}
		                            }
		                        }
		                    }
		                }
		            }
		            
	            } while (nextPageToken != null && !nextPageToken.isEmpty());
	            
        	} 
        	catch (Exception e) 
        	{
				e.printStackTrace();
				result = null;
			}
        	return result;
        }
         
        /**
         * Runs after the background work finishes. A non-empty list rebuilds mPersons and sends
         * the friends array. A null list and an empty list both send FAIL with "persons data
         * null!", so having no profile contacts looks the same as an error.
         */
        protected void onPostExecute(List<com.google.api.services.people.v1.model.Person> persons)
        {
            super.onPostExecute(persons);
            
            if(persons != null && !persons.isEmpty()) {
            	try
				{
                    // Cleared before rebuilding, so ids from an earlier fetch stop resolving in
                    // FriendsSharePost.
                    mPersons.clear();
                    JSONObject result = new JSONObject();
                    result.put("result", SUCCESS);
                    JSONArray friends = new JSONArray();
                    for (com.google.api.services.people.v1.model.Person person : persons)
                    {
                        JSONObject friend;
                        String id = "";
                        String displayName = "";
                        List<Name> Names = person.getNames();
                        if(Names != null && !Names.isEmpty())
                        {
                            for (Name name : Names)
                            {
                                if (name.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE"))
                                {
                                	displayName = name.getDisplayName();
                                    // This profile source id is the key stored in mPersons and the
                                    // value FriendsSharePost expects back in its friends array.
                                    id = name.getMetadata().getSource().getId();
                                    break;
                                }
                            }
                        }

                        // Only ids of at least two characters produce an entry; a person with no
                        // PROFILE name keeps id "" and is skipped.
                        if (!id.isEmpty() && id.length() > 1)
                        {
                        	friend = new JSONObject();
                            friend.put("id", id);
                            friend.put("displayName", displayName);
                            // Stays empty when the person has no photo from a PROFILE source.
                            String url = "";
                            List<Photo> Photos = person.getPhotos();
                            if(Photos != null && !Photos.isEmpty()){
                            	for (Photo photo : Photos)
                                {
                                    if (photo.getMetadata().getSource().getType().equalsIgnoreCase("PROFILE"))
                                    {
                                        url = photo.getUrl();
                                        break;
                                    }
                                }
                            }
                            friend.put("url", url);
                            friends.put(friend);
                            mPersons.put(id, PlusShare.createPerson(id, displayName));
                        }
                    }
                    result.put("friends", friends);
                    UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, result.toString());
				}
                catch (JSONException e)
                {
                    // A JSON error partway through sends FAIL, but mPersons keeps the entries
                    // already added.
                    e.printStackTrace();
                    try {
                    	JSONObject result = new JSONObject();
                    	result.put("result", FAIL); 
        				result.put("code", 0);
        				result.put("msg", "persons data null!");
        				UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, result.toString());
					} catch (JSONException E) {
					} 
                }
            }
            else {
            	try {
            		JSONObject result = new JSONObject();
                	result.put("result", FAIL); 
    				result.put("code", 0);
    				result.put("msg", "persons data null!");
    				UnityPlayer.UnitySendMessage(mSendObject, mFriendsResultFunction, result.toString());
				} catch (JSONException E) {
					E.printStackTrace();
				}        	
            }
        }
    }
}
