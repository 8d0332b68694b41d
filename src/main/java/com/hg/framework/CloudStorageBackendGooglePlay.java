/*
 * Connects the framework's cloud storage interface to Play Games saved-game snapshots. Each
 * request runs its blocking Play Games call in an AsyncTask background thread, then reports the
 * outcome on the UI thread through CloudStorageManager callbacks that carry the module identifier.
 * init must run before any request, because it attaches to the shared GameHelper and registers for
 * activity results; dispose undoes both. A metadata cache keyed by unique name serves deletes and
 * cover images, and open snapshots, keyed by the caller's identifier, pass from openSnapshot or
 * conflict resolution to saveSnapshot. Two conflict maps hold a pending conflict until the game
 * answers it through resolveSnapshotConflict.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the sign-in listener for GameHelper, the storage backend driven by
 * CloudStorageManager, and the receiver of the snapshot picker's activity result.
 */
public class CloudStorageBackendGooglePlay implements GameHelper.GameHelperListener, CloudStorageBackend, IActivityResultListener {

	private static final String LOG_TAG = "CloudStorageBackend-GooglePlay";

	/**
	 * Key looked up in backendData by the constructor; when it is true, each operation logs its
	 * inputs, status codes and snapshot metadata at info level.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";

	/**
	 * Null before init and after dispose; isAuthorized then returns false, so every remote
	 * operation reports failure instead of calling Play Games.
	 */
	private GameHelper mGameHelper = null;
	/**
	 * Passed as the first argument of every CloudStorageManager callback so the manager can route
	 * the event back to this backend.
	 */
	private String mModuleIdentifier;
	/**
	 * Assigned by PluginRegistry in init, used to launch the snapshot picker and to unregister in
	 * dispose.
	 */
	private int mShowSnapshotsRequestCode;
	
	/**
	 * Set once in the constructor and checked before each block of Log.i calls.
	 */
	private boolean mEnableDebugLogs;
	
	/**
	 * Maps the caller's snapshot identifier to the Play Games snapshot id read from a conflict
	 * result; resolveSnapshotConflict passes it to resolveConflict and removes it after a
	 * successful resolution.
	 */
	private HashMap<String, String> mConflictIdentifier = new HashMap<String, String>();
	/**
	 * Holds the resolution contents for the same key; resolveSnapshotConflict writes the game's
	 * chosen bytes into this object before resolving.
	 */
	private HashMap<String, SnapshotContents> mConflictContents = new HashMap<String, SnapshotContents>();
	
	// deleteSnapshot changes these two from its background thread as well.
	private Map<String, Snapshot> mOpenSnapshots = Collections.synchronizedMap(new HashMap<String, Snapshot>());
	/**
	 * Keyed by unique name, as loadSnapshots and onActivityResult store it, so deleteSnapshot and
	 * requestCoverImage only find entries when they are given that unique name.
	 */
	private Map<String, SnapshotMetadata> mSnapshotMetaData = Collections.synchronizedMap(new HashMap<String, SnapshotMetadata>());

	
	/**
	 * Only reads configuration; no Play Games client exists until init. The debug flag defaults to
	 * false when backendData lacks the key.
	 */
	public CloudStorageBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;
		
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
	}
	
	@Override
	public void init() {
		// Registers this object for sign-in callbacks and keeps the helper whose API client all
		// snapshot calls use.
		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);		
		mShowSnapshotsRequestCode = PluginRegistry.registerActivityResultListener(this);
	}

	@Override
	public void dispose() {
		// Unregisters before detaching; clearing mGameHelper afterwards makes later requests fail
		// fast through isAuthorized.
		PluginRegistry.unregisterActivityResultListener(mShowSnapshotsRequestCode);
		GooglePlayServicesWrapper.getInstance().detachClient(this);		
		mGameHelper = null;
	}

	@Override
	public void login() {
		// The outcome of sign-in arrives later in onSignInSucceeded or onSignInFailed; without
		// init the failure is reported at once so the caller is not left waiting.
		if (mGameHelper != null) {
			mGameHelper.beginUserInitiatedSignIn();
		} else {
			CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
		}
	}
	
	@Override
	public void logout() {
		// Signing out is skipped when not signed in, and no callback is fired either way.
		if (isAuthorized()) {
			mGameHelper.signOut();
		}
	}
	
	/**
	 * This hook and the next two GameHelper hooks need no action here, so sign-out and service
	 * shutdown are not forwarded to CloudStorageManager.
	 */
	@Override
	public void onClosedUI() {
		
	}
	
	@Override
	public void onSignOut() {
		
	}
	
	@Override
	public void onPlayServicesWillStop() {
		
	}

	@Override
	public boolean isCloudStorageAvailable() {
		// Storage counts as available exactly when the player is signed in.
		return isAuthorized();
	}

	@Override
	public void showSnapshots(String title, boolean allowAddNewSnapshot, boolean allowDeleteSnapshot) {
		if (isCloudStorageAvailable()) {						
			Intent intent = Games.Snapshots.getSelectSnapshotIntent(mGameHelper.getApiClient(), title, allowAddNewSnapshot, allowDeleteSnapshot, -1);
			// The picker's outcome returns through onActivityResult under the request code
			// registered in init.
			FrameworkWrapper.getActivity().startActivityForResult(intent, mShowSnapshotsRequestCode);
		} else {
			// When not signed in, the UI is reported closed straight away, so a caller waiting for
			// that event still gets it.
			CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		}
	}

	@Override
	public void loadSnapshots(final boolean forceReload) {

		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": loadSnapshots(" + mModuleIdentifier + ")");
			Log.i(LOG_TAG, "    Force reload: " + forceReload);	
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		AsyncTask<Void, Void, Snapshots.LoadSnapshotsResult> task = new AsyncTask<Void, Void, Snapshots.LoadSnapshotsResult>() {

			@Override
			protected Snapshots.LoadSnapshotsResult doInBackground(Void... params) {
				// await blocks until Play Games answers, which is why it runs here off the UI
				// thread; null stands for not signed in and becomes a load failure below.
				return (isCloudStorageAvailable()) ? Games.Snapshots.load(mGameHelper.getApiClient(), forceReload).await() : null;
			}

			@Override
			protected void onPostExecute(Snapshots.LoadSnapshotsResult result) {
				if (result == null) {
					CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
				} else {
					
					int status = result.getStatus().getStatusCode();					
					
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": onSnapshotsLoaded(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "    Status: " + status);
					}

					// Stale data after a network error still lists the snapshots, so it is handled
					// like success.
					if (status == GamesStatusCodes.STATUS_OK || status == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA) {
						
						SnapshotMetadataBuffer buffer = result.getSnapshots();

						int snapshotsCount = buffer.getCount();
						for (int i = 0; i < snapshotsCount; i++) {
							final SnapshotMetadata element = buffer.get(i);
							
							if (mEnableDebugLogs) {
								Log.i(LOG_TAG, "    ID: " + element.getSnapshotId());
								Log.i(LOG_TAG, "    Name: " + element.getUniqueName());
								Log.i(LOG_TAG, "    Title: " + element.getTitle());
								Log.i(LOG_TAG, "    Description: " + element.getDescription());
								Log.i(LOG_TAG, "    Playtime: " + element.getPlayedTime() / 1000 + "s");
								Log.i(LOG_TAG, "    Last Modified: " + element.getLastModifiedTimestamp());
								Log.i(LOG_TAG, "    Cover Image URL: " + element.getCoverImageUrl());
							}
							
							// Only new or newer entries replace the cache and reach the native
							// side: cached at 1000 and loaded at 1500 replaces and fires; loaded
							// at 1500 again fires nothing.
							SnapshotMetadata cachedMetadata = mSnapshotMetaData.get(element.getUniqueName());
							if (cachedMetadata == null || cachedMetadata.getLastModifiedTimestamp() < element.getLastModifiedTimestamp()) {
								// freeze keeps an immutable copy that stays usable after the
								// buffer is closed below.
								mSnapshotMetaData.put(element.getUniqueName(), element.freeze());
								// Played time goes out in seconds, for example 95000 ms becomes
								// 95; data is null because only metadata was loaded.
								CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, element.getUniqueName(), element.getDescription(), element.getPlayedTime() / 1000, element.getLastModifiedTimestamp(), null);
							}
							
						}
						
						// The buffer is released only after the loop, once every needed entry has
						// been frozen into the cache.
						buffer.close();
						CloudStorageManager.fireOnLoadSnapshotsSuccess(mModuleIdentifier);
						
					} else {
						CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
					}
				}
			}
		};
		task.execute();
	}

	@Override
	public void openSnapshot(final String snapshotIdentifier, final boolean createIfNotExists) {

		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": loadSnapshot(" + mModuleIdentifier + ")");
			Log.i(LOG_TAG, "    FileName: " + snapshotIdentifier);
			Log.i(LOG_TAG, "    CreateIfNotExists: " + createIfNotExists);
		}

		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				// When not signed in, null reaches onPostExecute, which reports an open failure
				// for this identifier.
				if (isCloudStorageAvailable()) {
					Games.Snapshots.open(mGameHelper.getApiClient(),
							snapshotIdentifier, createIfNotExists);
					return Games.Snapshots.open(mGameHelper.getApiClient(),
							snapshotIdentifier, createIfNotExists).await();
				} else {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {

				if (result == null) {
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				} else {

					int status = result.getStatus().getStatusCode();

					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": loadSnapshot(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "    onPostExecute Status: " + status);
					}

					if (status == GamesStatusCodes.STATUS_OK) {

						try {

							final Snapshot snapshot = result.getSnapshot();
							final SnapshotMetadata element = snapshot.getMetadata();
							// readFully can throw IOException, which the catch below turns into an
							// open failure.
							final byte[] data = snapshot.getSnapshotContents().readFully();

							if (mEnableDebugLogs) {
								Log.i(LOG_TAG, "    ID: " + element.getSnapshotId());
								Log.i(LOG_TAG, "    Name: " + element.getUniqueName());
								Log.i(LOG_TAG, "    Title: " + element.getTitle());
								Log.i(LOG_TAG, "    Description: " + element.getDescription());
								Log.i(LOG_TAG, "    Playtime: " + element.getPlayedTime() / 1000 + "s");
								Log.i(LOG_TAG, "    Last Modified: " + element.getLastModifiedTimestamp());
								Log.i(LOG_TAG, "    Cover Image URL: " + element.getCoverImageUrl());
								Log.i(LOG_TAG, "    Data Size: " + ((data != null) ? data.length : "<null>"));
							}

							// The open snapshot is kept under the caller's identifier so
							// saveSnapshot can write into it later.
							mOpenSnapshots.put(snapshotIdentifier, snapshot);
							CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier,
									snapshot.getMetadata().getUniqueName(),
									snapshot.getMetadata().getDescription(),
									snapshot.getMetadata().getPlayedTime() / 1000,
									snapshot.getMetadata().getLastModifiedTimestamp(),
									data);
							// The snapshot counts as new only when creation was allowed and it
							// holds no bytes: create true with 0 bytes gives true, create true
							// with 40 bytes gives false.
							CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier,
									snapshotIdentifier, (createIfNotExists && (data.length == 0)));
							
						} catch (IOException e) {
							CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);							
						}

					} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
												
						// A conflict while creating is resolved at once with the existing data.
						// Otherwise the conflict is stored under the caller's identifier and
						// handed to the game, which must answer through resolveSnapshotConflict.
						if (createIfNotExists) {
							resolveSnapshotCreateConflict(result, snapshotIdentifier);							
						} else {
							mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());						
							mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
							// Sends both conflicting versions to the native side and then raises
							// the conflict event.
							receivedSnapshotConflictData(result, snapshotIdentifier);
						}

					} else {
						// Any other status, including errors from Play Games, ends the open as a
						// failure.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		};
		task.execute();
	}

	@Override
	public void saveSnapshot(final String snapshotIdentifier, final String description, final long duration, final byte[] data) {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": saveSnapshot(" + mModuleIdentifier + ")");
			Log.i(LOG_TAG, "    SnapshotIdentifier: " + snapshotIdentifier);
			Log.i(LOG_TAG, "    Description: " + description);
			Log.i(LOG_TAG, "    Duration: " + duration);
			Log.i(LOG_TAG, "    DataSize: " + ((data != null) ? data.length : "<null>"));	
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		AsyncTask<Void, Void, Snapshots.CommitSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.CommitSnapshotResult>() {

			@Override
			protected Snapshots.CommitSnapshotResult doInBackground(Void... params) {
				
				Snapshot snapshot = null;
				Snapshots.CommitSnapshotResult result = null;
				
				// Saving requires sign-in and a snapshot opened earlier under the same identifier
				// and not yet saved; otherwise result stays null and a save failure is reported.
				if (isCloudStorageAvailable() && ((snapshot = mOpenSnapshots.get(snapshotIdentifier)) != null) && (snapshot.getSnapshotContents() != null)) {
										
					snapshot.getSnapshotContents().writeBytes(data);
					
					SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
					builder.setDescription(description);
					// The caller gives seconds while Play Games expects milliseconds, so 95
					// becomes 95000.
					builder.setPlayedTimeMillis(duration*1000L);
					
					try {
						
						// The optional cover image is a PNG in the app's internal files directory
						// named after the identifier.
						String imagefilename = "_snapshot_" + snapshotIdentifier + ".png";						
						File appInternalFilesDir = FrameworkWrapper.getActivity().getFilesDir();
						
						if (appInternalFilesDir != null) {

							// Path separators are replaced so the file stays inside that
							// directory, for example identifier a/b gives _snapshot_a_b.png.
							imagefilename = imagefilename.replace("/", "_");
							imagefilename = imagefilename.replace("\\", "_");

							String internal_filename = appInternalFilesDir.getAbsolutePath() + "/" + imagefilename;								
							// decodeFile returns null when the file is missing or unreadable, in
							// which case the snapshot is committed without a cover image.
							Bitmap bitmap = BitmapFactory.decodeFile(internal_filename);
							if (bitmap != null) {
								builder.setCoverImage(bitmap);
							}
						}
						
					} catch (Throwable thrr) {
						
						// Any failure while loading the image is only logged; the commit below
						// still goes ahead.
						Log.i(LOG_TAG, "    Failed to update cover image: " + thrr.getMessage());	
						
					}					
					
					SnapshotMetadataChange metadata = builder.build();					
					// commitAndClose writes the data and metadata and closes the snapshot in one
					// blocking call.
					result =  Games.Snapshots.commitAndClose(mGameHelper.getApiClient(), snapshot, metadata).await();					
					
				} 
				
				return result;
			}

			@Override
			protected void onPostExecute(Snapshots.CommitSnapshotResult result) {

				if (result != null) {
					
					int status = result.getStatus().getStatusCode();
					
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": saveAndCloseSnapshot(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "    onPostExecute Status: " + status);
					}

					if (status == GamesStatusCodes.STATUS_OK) {

						SnapshotMetadata element = result.getSnapshotMetadata();
						
						if (mEnableDebugLogs) {
							Log.i(LOG_TAG, "    ID: " + element.getSnapshotId());
							Log.i(LOG_TAG, "    Name: " + element.getUniqueName());
							Log.i(LOG_TAG, "    Title: " + element.getTitle());
							Log.i(LOG_TAG, "    Description: " + element.getDescription());
							Log.i(LOG_TAG, "    Playtime: " + element.getPlayedTime() / 1000 + "s");
							Log.i(LOG_TAG, "    Last Modified: " + element.getLastModifiedTimestamp());
							Log.i(LOG_TAG, "    Cover Image URL: " + element.getCoverImageUrl());
						}
						
						// On success the entry is dropped, so a further save needs another
						// openSnapshot first.
						mOpenSnapshots.remove(snapshotIdentifier);
						CloudStorageManager.fireOnSaveSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);

					} else {
						CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
					
				} else {
					CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
			}
		};
		task.execute();
	}

	@Override
	public void deleteSnapshot(final String snapshotIdentifier) {
		
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": deleteSnapshot(" + mModuleIdentifier + ")");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}

		AsyncTask<Void, Void, Snapshots.DeleteSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.DeleteSnapshotResult>() {

			@Override
			protected Snapshots.DeleteSnapshotResult doInBackground(Void... params) {
				
				// Both cache entries are removed before the remote call, whatever its result; a
				// name missing from the metadata cache makes the delete fail without contacting
				// Play Games.
				final SnapshotMetadata metadata = mSnapshotMetaData.remove(snapshotIdentifier);
				mOpenSnapshots.remove(snapshotIdentifier);
								
				// Play Games deletes by metadata, so only snapshots cached by loadSnapshots or the
				// picker can be deleted here.
				return (isCloudStorageAvailable() && (metadata != null)) ? Games.Snapshots.delete(mGameHelper.getApiClient(), metadata).await() : null;
			}

			@Override
			protected void onPostExecute(Snapshots.DeleteSnapshotResult result) {

				if (result == null) {
					CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				} else {
					
					int status = result.getStatus().getStatusCode();					
					
					if (mEnableDebugLogs) {
						Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": deleteSnapshot(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "    onPostExecute Status: " + status);
					}

					if (status == GamesStatusCodes.STATUS_OK) {
						CloudStorageManager.fireOnDeleteSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					} else {
						CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			}
		};	
		task.execute();
	}

	@Override
	public void resolveSnapshotConflict(final String snapshotIdentifier, final String conflictIdentifier, final String description, final long duration, final byte[] data) {

		if (mEnableDebugLogs) {	
			Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": resolveSnapshotConflict(" + mModuleIdentifier + ")");
			Log.i(LOG_TAG, "    Snapshot Identifier: " + snapshotIdentifier);
			Log.i(LOG_TAG, "    Conflict Identifier: " + conflictIdentifier);
			Log.i(LOG_TAG, "    Description: " + description);
			Log.i(LOG_TAG, "    Duration: " + duration);
			Log.i(LOG_TAG, "    Data Size: " + ((data != null) ? data.length : "<null>"));
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}	
		
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
				
				// Both values exist only after openSnapshot or a previous resolution hit a
				// conflict for this identifier; without them the result is null and an open
				// failure is reported.
				SnapshotContents contents = mConflictContents.get(snapshotIdentifier);
				String conflictid = mConflictIdentifier.get(snapshotIdentifier);
					
				if (isCloudStorageAvailable() && (contents != null) && (conflictid != null)) {
			        	     
					// The game's chosen data replaces the resolution contents taken from the
					// conflict result.
					contents.writeBytes(data);					
			        
			        SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
			        builder.setDescription(description);
			        // Seconds from the caller become milliseconds, as in saveSnapshot.
			        builder.setPlayedTimeMillis(duration*1000L);
			        
			        try {
			        	
			        	// The cover image is looked up under the same file name rule as in
			        	// saveSnapshot.
			        	String imagefilename = "_snapshot_" + snapshotIdentifier + ".png";						
			        	File appInternalFilesDir = FrameworkWrapper.getActivity().getFilesDir();
						
			        	if (appInternalFilesDir != null) {
			        		
							imagefilename = imagefilename.replace("/", "_");
							imagefilename = imagefilename.replace("\\", "_");
							
							String internal_filename = appInternalFilesDir.getAbsolutePath() + "/" + imagefilename;								
							Bitmap bitmap = BitmapFactory.decodeFile(internal_filename);
							if (bitmap != null) {
								builder.setCoverImage(bitmap);
							}
			        	}
			        	
			        } catch (Throwable thrr) {
			        	
			        	Log.i(LOG_TAG, "    Failed to update cover image: " + thrr.getMessage());	
			        	
			        }					

			        SnapshotMetadataChange metadata = builder.build();
					// The caller supplies the conflict id and the stored id names the snapshot
					// being resolved.
					return Games.Snapshots.resolveConflict(mGameHelper.getApiClient(), conflictIdentifier, conflictid, metadata, contents).await();
					
				} else {
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(final Snapshots.OpenSnapshotResult result) {
				
				if (result == null) {
					// Resolution completes an open, so failures are reported through the
					// open-failure callback.
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				} else {
					
					int status = result.getStatus().getStatusCode();
					
					if (mEnableDebugLogs) {	
						Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": resolveSnapshotConflict(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "    onPostExecute Status: " + status);
					}
									
					if (status == GamesStatusCodes.STATUS_OK) {
						
						// Success clears the pending conflict and keeps the resolved snapshot open
						// for the next saveSnapshot, reported as not new.
						mConflictContents.remove(snapshotIdentifier);
						mConflictIdentifier.remove(snapshotIdentifier);
						
						mOpenSnapshots.put(snapshotIdentifier, result.getSnapshot());			
						CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, false);
						
					} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
						
						// The new conflict replaces the stored one, so the game can answer it
						// through resolveSnapshotConflict as well.
						mConflictContents.put(snapshotIdentifier, result.getResolutionSnapshotContents());
						mConflictIdentifier.put(snapshotIdentifier, result.getSnapshot().getMetadata().getSnapshotId());
						receivedSnapshotConflictData(result, snapshotIdentifier);
						
					} else {						
						// Other statuses leave the stored conflict in place and report an open
						// failure.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}					
				}
			}
		};
		task.execute();
	}

	@Override
	public void requestCoverImage(String snapshotIdentifier) {
		
		// The lookup uses the unique name under which loadSnapshots or the picker cached the
		// metadata.
		SnapshotMetadata metadata = mSnapshotMetaData.get(snapshotIdentifier);
		
		if ((metadata != null) && (metadata.getCoverImageUrl() != null)) {
			// The download runs on its own task, which hands back the image through
			// fireCreateNativeCoverImage.
			DownloadImageTask task = new DownloadImageTask(snapshotIdentifier);
			task.execute(metadata.getCoverImageUrl());
		} else {
			// Without cached metadata or an image URL, a null image is sent so the caller still
			// gets an answer.
			CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, snapshotIdentifier, null);
		}
	}

	private boolean isAuthorized() {
		// Checks the helper and its API client first, so the call is possible before init or after
		// dispose and then yields false.
		return (mGameHelper != null && mGameHelper.getApiClient() != null) ? mGameHelper.isSignedIn() : false;
	}

	@Override
	public void onSignInSucceeded(GameHelper helper) {
		
		// When the helper carries a snapshot, the game receives its metadata and the
		// pending-snapshot event before login success.
		if (helper != null && helper.hasSnapshot()) {
			SnapshotMetadata snapshotMetadata = helper.getSnapshot();
			CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshotMetadata.getUniqueName(), snapshotMetadata.getDescription(), snapshotMetadata.getPlayedTime() / 1000, snapshotMetadata.getLastModifiedTimestamp(), null);
			CloudStorageManager.fireOnPendingSnapshotReceived(mModuleIdentifier, snapshotMetadata.getUniqueName(), helper.isNewSnapshot());
		}		
		// Login success is always fired after sign-in succeeds, whether or not a snapshot was
		// handed over.
		CloudStorageManager.fireOnLoginSuccess(mModuleIdentifier);
	}

	@Override
	public void onSignInFailed() {
		CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Only RESULT_OK selects a snapshot. Other result codes only report the UI as closed.
		if (resultCode == Activity.RESULT_OK) {
			
			// The selected snapshot's metadata travels in the result intent's extras.
			SnapshotMetadata snapshotMetadata = Games.Snapshots.getSnapshotFromBundle(data.getExtras());			
			// The flag defaults to false when the extra is missing.
			boolean isNewSnapshot = data.getBooleanExtra("com.google.android.gms.games.SNAPSHOT_NEW", false);
			
			// Adding a new snapshot hands back no metadata, so the new snapshot is given a unique
			// name of its own and selected as new.
			if (snapshotMetadata == null) {
				// The name is the prefix plus the current time in milliseconds.
				String uniqueName = "snapshot-" + System.currentTimeMillis();
				CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
				CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, uniqueName, "", 0, 0, null);
				CloudStorageManager.fireOnSnapshotSelected(mModuleIdentifier, uniqueName, isNewSnapshot);
				return;
			}
			
	        // Caching the selection lets deleteSnapshot and requestCoverImage find it by unique
	        // name.
	        mSnapshotMetaData.put(snapshotMetadata.getUniqueName(), snapshotMetadata);			
			// The caller sees UI closed, then the snapshot's native data, then the selection, in
			// that order.
			CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
			CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, snapshotMetadata.getUniqueName(), snapshotMetadata.getDescription(), snapshotMetadata.getPlayedTime() / 1000, snapshotMetadata.getLastModifiedTimestamp(), null);			
			CloudStorageManager.fireOnSnapshotSelected(mModuleIdentifier, snapshotMetadata.getUniqueName(), isNewSnapshot);			
		} else {
			CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		}		
	}

	
	/**
	 * Reports a conflict by sending the conflicting snapshot as local data and the result's
	 * snapshot as remote data, then firing the conflict event with the conflict id.
	 */
	private void receivedSnapshotConflictData(Snapshots.OpenSnapshotResult result, String snapshotIdentifier) {
	
		String conflictNodeId = result.getConflictId();
		
		Snapshot snapshot = result.getConflictingSnapshot();
		SnapshotMetadata metadata = snapshot.getMetadata();
		String description = metadata.getDescription();
		// Played time is in milliseconds and is divided by 1000 when the data is sent.
		long duration = metadata.getPlayedTime();
		long lastModified = metadata.getLastModifiedTimestamp();
		
		byte[] data = null;        	        
        
    	// A failed read leaves data null, and the local version is still reported without its
    	// bytes.
    	try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException ioe) {
        	Log.e(LOG_TAG, "    Failed to load local snapshot data"); 
        } catch (final NullPointerException nfe) {
        	Log.e(LOG_TAG, "    Failed to load local snapshot data", nfe); 
        }
    	
		CloudStorageManager.fireCreateNativeConflictDataLocal(mModuleIdentifier, conflictNodeId, snapshotIdentifier, description, duration / 1000, lastModified, data);
		
		
		// The same steps repeat for the result's snapshot, sent as the remote version.
		snapshot = result.getSnapshot();
		metadata = snapshot.getMetadata();
		description = metadata.getDescription();
		duration = metadata.getPlayedTime();
		lastModified = metadata.getLastModifiedTimestamp();				
        data = null;
		        
        try {
            data = snapshot.getSnapshotContents().readFully();
        } catch (IOException ioe) {
        	Log.e(LOG_TAG, "    Failed to load local snapshot data"); 
        } catch (final NullPointerException nfe) {
        	Log.e(LOG_TAG, "exeption: " + nfe.getMessage()); 
        }	        	
		
		CloudStorageManager.fireCreateNativeConflictDataRemote(mModuleIdentifier, conflictNodeId, snapshotIdentifier, description, duration / 1000, lastModified, data);
		// The conflict event comes last, once both versions have reached the native side.
		CloudStorageManager.fireOnOpenSnapshotConflict(mModuleIdentifier, snapshotIdentifier, result.getConflictId());		
	}
	
	/**
	 * Resolves a conflict hit while creating by keeping the existing snapshot's contents,
	 * description and played time. If the result conflicts again, it recurses until a non-conflict
	 * status arrives. Success reports the snapshot as new only when it holds no data.
	 */
	private void resolveSnapshotCreateConflict(final Snapshots.OpenSnapshotResult conflictResult, final String snapshotIdentifier) {
		
		// Callbacks and mOpenSnapshots use the name passed to openSnapshot. The snapshot id read
		// from the conflict result is only handed to resolveConflict.
		final String snapshotId = conflictResult.getSnapshot().getMetadata().getSnapshotId();
		
		// Reading the existing contents can block, so the resolution is built in the background.
		AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {

			@Override
			protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
			        							
				String conflictId = conflictResult.getConflictId();				
				SnapshotContents contents = conflictResult.getResolutionSnapshotContents();   
				// The existing snapshot's contents become the resolved data, so no saved data is lost.
				Snapshot existing = conflictResult.getSnapshot();
				try {
					// If the existing contents cannot be read, null is returned and an open
					// failure is reported.
					contents.writeBytes(existing.getSnapshotContents().readFully());
				} catch (IOException ioe) {
					return null;
				}
				
				SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
				builder.setDescription(existing.getMetadata().getDescription());
				// Played time is already in milliseconds here, so it is copied without conversion.
				builder.setPlayedTimeMillis(existing.getMetadata().getPlayedTime());
				SnapshotMetadataChange metadata = builder.build();		        
				        
				// The snapshot id from the earlier conflict result names the snapshot to resolve.
				return Games.Snapshots.resolveConflict(mGameHelper.getApiClient(), conflictId, snapshotId, metadata, contents).await();		    			
			}
			
			@Override
			protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
				
				if (result == null) {
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				} else {
					
					int status = result.getStatus().getStatusCode();
					
					if (mEnableDebugLogs) {	
						Log.i(LOG_TAG, CloudStorageBackendGooglePlay.LOG_TAG + ": resolveSnapshotCreateConflict(" + mModuleIdentifier + ")");
						Log.i(LOG_TAG, "    onPostExecute Status: " + status);
					}
									
					try {
						
						final Snapshot snapshot = result.getSnapshot();
				
						if (status == GamesStatusCodes.STATUS_OK) {
							// The resolved snapshot is kept open under the caller's identifier, as
							// openSnapshot does.
							mOpenSnapshots.put(snapshotIdentifier, snapshot);
							byte[] data = snapshot.getSnapshotContents().readFully();
							CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier,
									snapshot.getMetadata().getUniqueName(),
									snapshot.getMetadata().getDescription(),
									snapshot.getMetadata().getPlayedTime() / 1000,
									snapshot.getMetadata().getLastModifiedTimestamp(),
									data);
							// The snapshot is reported as new only when the resolved snapshot
							// holds no bytes.
							CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, (data.length == 0));
						} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {											
							// A second conflict starts another resolution task with the new
							// result, so callbacks arrive only once a non-conflict status comes
							// back.
							resolveSnapshotCreateConflict(result, snapshotIdentifier);						
						} else {						
							CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
						}
						
					} catch (IOException ioe) {
						// A read failure after resolution is reported as an open failure.
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);	
					}	
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Downloads a cover image from its URL in the background and hands it to the native side as
	 * PNG bytes.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		
		private Bitmap mBitmap;
		/**
		 * The identifier under which the finished image is reported.
		 */
		private String mSnapshotIdentifier;
		
		public DownloadImageTask(String snapshotIdentifier) {
			mSnapshotIdentifier = snapshotIdentifier;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			
			// Only the first URL passed to execute is used.
			String urldisplay = urls[0];
	        
			try {
	        	// Any exception during download or decoding is logged and leaves mBitmap null,
	        	// which onPostExecute reports as no image.
	        	InputStream in = new URL(urldisplay).openStream();
	            mBitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        
	        return mBitmap;
	    }
	    
		@Override
	    protected void onPostExecute(Bitmap result) {
	    	
	    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	        
	    	// PNG is lossless, so the quality value of 100 has no effect on the output.
	    	if ((result != null) && (result.compress(Bitmap.CompressFormat.PNG, 100, bout))) {        	
	        	CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, bout.toByteArray());       	
	        } else {
	        	// A missing or unencodable image is reported as null, so each request gets exactly
	        	// one reply.
	        	CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, null);
	        }
	    }
	}	

}
