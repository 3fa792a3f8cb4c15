/*
 * Splash screen that loads the shared ModelData off the main thread and settles whether the user
 * counts as professional, by a question, a sign-in dialog or an external login activity. It can
 * then run a data update through a bound UpdateService, and finally opens the handset or tablet
 * main activity after a configured delay. With CAN_ASK_PASSWORD_FIRST at 0 every version check
 * passes, so the chain is onStart, checkUserStatus, finishCheckUserStatus, initLoadProcess,
 * finishLoadProcess and openMainActivity. Work hops between plain threads, AsyncTasks and
 * main-thread posts. The shared flags mIsVisible, mBinded and mFinishOnStart gate dialogs,
 * unbinding and finishing across those hops.
 */
package com.obvetra.miniatlas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.activities.tablet.SplitActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class BaseSplashActivity extends FragmentActivity {
	private static final String BASE = BaseSplashActivity.class
			.getCanonicalName();
	/**
	 * Intent extra key. When the extra is true, onCreate ignores a saved finishOnStart flag, so
	 * the splash runs again instead of closing itself.
	 */
	public static final String RESET_PARAM = BASE + ".RESET";
	// From this API level on, the user status is checked before the data is loaded
	private static final int CAN_ASK_PASSWORD_FIRST = 0;
	private ProgressDialog mProgressDialog;
	private boolean mIsVisible;
	/**
	 * Set once the main activity has been started, and kept across recreation through the saved
	 * state, so a later onStart finishes this activity instead of repeating the splash.
	 */
	private boolean mFinishOnStart;
	/**
	 * True while a bind to UpdateService is outstanding. onStop and the no-update path unbind only
	 * while it is true, and each unbind path clears it.
	 */
	private boolean mBinded;
	private AlertDialog mAskPasswordDialog;
	/**
	 * True when the activity is recreated from saved state. onStart then passes false instead of
	 * true as the second argument to ModelData.initInstance.
	 */
	private boolean mReseting;
	/**
	 * On connect, either joins an update already running in the service, or checks for updates in
	 * the background and starts the service only if one exists. Otherwise it tears the binding
	 * down and lets the splash flow continue.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		private UpdateService.UpdateBinder mBinder;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also called by hand right after unbindService in three places. The null check keeps
			// a repeated call harmless, and the first call detaches the listener from the service.
			if (mBinder != null) {
				mBinder.removeOnUpdateProgressDialogListener(mOnUpdateServiceListener);
				mBinder = null;
				mBinded = false;
			} // if
		} // onServiceDisconnected

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinded = true;

			synchronized (service) {
				mBinder = (UpdateService.UpdateBinder) service;
				// If the service is already running an update, only the progress listener is
				// attached; no new check is made and the service is not started again.
				if (mBinder.isLoading()) {
					mBinder.setOnUpdateProgressDialogListener(mOnUpdateServiceListener);
					return;
				} // if
			} // synchronized (service)

			// The update check runs off the main thread. When no update is needed,
			// finishLoadProcess is called from the worker; openMainActivity only posts to a view,
			// so the activity start itself still happens on the main thread.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result;
					if (AmazonS3Utils.checkForUpdates(BaseSplashActivity
							.this)) {
						result = true;
					} else {
						finishLoadProcess();
						result = false;
					} // if
					return result;
				} // doInBackground

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						// mBinder is null if onStop dropped the connection while the check was
						// running; in that case the service is not started.
						if (mBinder != null) {
							mBinder.setOnUpdateProgressDialogListener(mOnUpdateServiceListener);
							// The listener is registered before startService so that it is already
							// present when the task publishes its first progress message.
							startService(new Intent(BaseSplashActivity.this,
									UpdateService.class));
						} // if
					} else {
						// No update: close the loading dialog and release the binding, because
						// finishLoadProcess has already scheduled the main activity.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						} // if
						if (mBinded) {
							unbindService(mServiceConnection);
							mServiceConnection.onServiceDisconnected(null);
							mBinded = false;
						} // if
					} // if
				} // onPostExecute
			}.execute();
		} // onServiceConnected
	}; // mServiceConnection
	/**
	 * Receives progress and completion callbacks from UpdateService, which delivers them from its
	 * task's onProgressUpdate and onPostExecute on the main thread.
	 */
	private UpdateService.OnUpdateServiceListener mOnUpdateServiceListener = new UpdateService.OnUpdateServiceListener() {
		@Override
		public void newProgressMessage(String message) {
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(message);
			} // if
		} // newProgressMessage

		@Override
		public void finishLoading() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} // if

			// Unbinds without checking mBinded, then clears it so a later onStop does not unbind a
			// second time.
			unbindService(mServiceConnection);
			mServiceConnection.onServiceDisconnected(null);
			mBinded = false;

			finishLoadProcess();

			ModelData.initInstance(getApplicationContext(), true);
		} // finishLoading
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);


		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		
		mReseting = savedInstanceState != null;

		// Restore the saved flag unless RESET_PARAM asks for a fresh run; a fresh run and a first
		// launch both start with false.
		if ((savedInstanceState != null)
				&& !getIntent().getBooleanExtra(RESET_PARAM, false)) {
			mFinishOnStart = savedInstanceState.getBoolean("finishOnStart");
		} else {
			mFinishOnStart = false;
		} // if
	} // onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("finishOnStart", mFinishOnStart);
	} // onSaveInstanceState

	@Override
	protected void onStart() {
		super.onStart();

		// Any earlier binding was released in onStop, so each start begins unbound.
		mBinded = false;

		// Once the main activity has been started, restarting this activity just closes it.
		if (mFinishOnStart) {
			finish();
		} else {
			mIsVisible = true;

			Thread initThread;

			// ModelData loads on a plain thread. The continuation is posted to the main looper
			// because checkUserStatus reads mIsVisible and can lead to dialogs.
			initThread = new Thread() {
				@Override
				public void run() {
					ModelData.initInstance(getApplicationContext(),
							!mReseting);
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= CAN_ASK_PASSWORD_FIRST) {
								checkUserStatus();
							} else {
								initLoadProcess();
							} // if
						} // run
					});
				} // run
			};
			initThread.start();
		} // if
	} // onStart

	private void initLoadProcess() {
		// The progress dialog is posted through the splash image view because this method can run
		// on changeProfessionalState's worker thread.
		View view = findViewById(R.id.image);
		view.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog = ProgressDialog.show(BaseSplashActivity.this,
						"", getString(R.string.loading_data));
			} // run
		});

		Thread thread = new Thread() {
			@Override
			public void run() {
				// With CheckAmazonS3 off, the service is skipped entirely and the flow goes
				// straight to finishLoadProcess.
				if (getResources().getBoolean(R.bool.CheckAmazonS3)) {
					// Owed from here on, so onStop unbinds even before the connection arrives.
					mBinded = bindService(new Intent(BaseSplashActivity.this,
							UpdateService.class), mServiceConnection,
							BIND_AUTO_CREATE);
				} else {
					finishLoadProcess();
				} // if
			} // run
		};
		thread.start();
	} // initLoadProcess

	@Override
	protected void onStop() {
		super.onStop();
		mIsVisible = false;

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		} // if

		// Unbinding only removes this activity's listener; an update already started in the
		// service keeps running.
		if (mBinded) {
			mBinded = false;
			unbindService(mServiceConnection);
			mServiceConnection.onServiceDisconnected(null);
		} // if

		if (mAskPasswordDialog != null) {
			mAskPasswordDialog.dismiss();
			mAskPasswordDialog = null;
		} // if
	} // onStop

	private void finishLoadProcess() {
		if (Build.VERSION.SDK_INT >= CAN_ASK_PASSWORD_FIRST) {
			openMainActivity();
		} else {
			checkUserStatus();
		} // if
	} // finishLoadProcess

	private void finishCheckUserStatus() {
		if (Build.VERSION.SDK_INT >= CAN_ASK_PASSWORD_FIRST) {
			initLoadProcess();
		} else {
			openMainActivity();
		} // if
	} // finishCheckUserStatus

	private void checkUserStatus() {
		// Nothing is shown once the activity is finishing or stopped. The next onStart runs the
		// whole flow again.
		if (!isFinishing() && mIsVisible) {
			final ModelData modelData;

			modelData = ModelData.getInstance();
			// Branch order: if the question was already answered, continue at once; otherwise ask
			// the professional question; otherwise ask for a password if one is required;
			// otherwise record the user as not professional and continue.
			if (modelData.hasAskedProfessional()) {
				finishCheckUserStatus();
			} else if (getResources().getBoolean(R.bool.AskForProfessional)) {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						askProfessional();
					} // run
				});
			} else {
				if (getResources().getBoolean(R.bool.IsPasswordRequired)) {
					new Handler(getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							askPassword();
						} // run
					});
				} else {
					// Saves the user as not professional and marked as asked, so
					// hasAskedProfessional lets later launches skip this step.
					changeProfessionalState(modelData, false, true);
				} // if
			} // if
		} // if
	} // checkUserStatus

	private void openMainActivity() {
		View view = findViewById(R.id.image);
		// The main activity starts after the splash_miliseconds resource delay. The isFinishing
		// check skips the start if the splash was closed meanwhile, and setting mFinishOnStart
		// makes the next onStart close this splash.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!BaseSplashActivity.this.isFinishing()) {
					if (getResources().getBoolean(R.bool.is_handset)) {
						Intent intent = new Intent();
						intent.setClass(BaseSplashActivity.this,
								MainHandsetActivity.class);
						startActivity(intent);

						mFinishOnStart = true;
					} else {
						Intent intent = new Intent();
						intent.setClass(BaseSplashActivity.this,
								SplitActivity.class);
						startActivity(intent);

						mFinishOnStart = true;
					} // if
				} // if
			} // run
		}, getResources().getInteger(R.integer.splash_miliseconds));
	} // openMainActivity

	/**
	 * Yes leads to the password dialog when one is required. No, or Yes without a password
	 * requirement, saves the answer and continues. Any other button code is ignored.
	 */
	private DialogInterface.OnClickListener mOnProfessionalClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			final ModelData modelData;

			modelData = ModelData.getInstance();
			final boolean professional;
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				professional = true;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				professional = false;
				break;
			default:
				return;
			}
			if (professional
					&& getResources().getBoolean(R.bool.IsPasswordRequired)) {
				askPassword();
			} else {
				changeProfessionalState(modelData, professional, true);
			} // if
			mAskPasswordDialog = null;
		} // onClick
	}; // mOnProfessionalClickListener

	private void askProfessional() {
		if (!isFinishing() && mIsVisible) {
			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.professional_question);
			builder.setPositiveButton(R.string.yes, mOnProfessionalClickListener);
			builder.setNegativeButton(R.string.no, mOnProfessionalClickListener);
			// Not cancellable, so the flow can continue only through Yes or No.
			builder.setCancelable(false);
			builder.create().show();
		} // if
	} // askProfessional
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 is the login activity launched in askPassword, and -1 equals
			// Activity.RESULT_OK, so a successful login marks the user as professional and
			// continues.
			if (requestCode == 1 && resultCode == -1) {
                changeProfessionalState(ModelData.getInstance(), true, true);
			} // if
	}

	
	private void askPassword() {
		
		if (!isFinishing() && mIsVisible) {
			Log.d("SplashActivity", "askPassword");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// IsUCBLogin selects an external login activity that receives a session key. Otherwise a
		// username and password dialog is shown and checked through AuthManager.
		if (getResources().getBoolean(R.bool.IsUCBLogin)) {
            // The login activity starts once the request has ended, so the main thread does not
            // wait for the network. A failed request shows auth_failed, whose OK asks again.
            new getURLData() {
                @Override
                protected void onPostExecute(String session_key) {
                    if (!isFinishing() && mIsVisible) {
                        if (session_key.length() == 0) {
                            createAuthFailed();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), UCBLoginActivity.class);
                            intent.putExtra("session_key", session_key);
                            startActivityForResult(intent, 1);
                        } // if
                    } // if
                } // onPostExecute
            }.execute("https://login.example/create_session_key");
		} else {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_signin, null);
			builder.setView(view)
					.setPositiveButton(R.string.signin,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The fields are read from the dialog that is showing at click
									// time; mAskPasswordDialog is assigned when the posted
									// runnable below creates that dialog.
									TextView usr = (TextView) mAskPasswordDialog
											.findViewById(R.id.username);
									TextView psw = (TextView) mAskPasswordDialog
											.findViewById(R.id.password);
									AuthManager.validate(
											BaseSplashActivity.this,
											usr.getText(), psw.getText(),
											new AuthManager.OnValidationListener() {
												@Override
												public void onValidation(
														AuthManager.AuthResult authResult) {
													// CLIENT_VALIDATION_FAILED and FAILED are handled
													// alike. Any other result leaves the splash waiting
													// without a dialog.
													switch (authResult) {
													case SUCCEDED:
														changeProfessionalState(
																ModelData
																		.getInstance(),
																true, true);
														break;
													case CLIENT_VALIDATION_FAILED:
														createAuthFailed();
														break;
													case FAILED:
														createAuthFailed();
														break;
													default:
														break;
													} // switch
												} // onValidation
											}); // validate
								} // onClick
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								} // onClick
							})
					.setTitle(R.string.ask_password)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling goes back to the professional question when that
									// is enabled, so the user can answer No. Otherwise the splash
									// closes.
									if (getResources().getBoolean(
											R.bool.AskForProfessional)) {
										askProfessional();
									} else {
										finish();
									} // if
								} // onCancel
							});
			// mAskPasswordDialog is assigned only here, inside the post, and onStop dismisses it.
			View view2 = findViewById(R.id.image);
			view2.post(new Runnable() {
				@Override
				public void run() {
					mAskPasswordDialog = builder.create();
					mAskPasswordDialog.show();
				} // run
			});
		}// if
	} // if
} // askPassword

	private void createAuthFailed() {
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.auth_failed);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						askPassword();
					} // onClick
				});
		builder.create().show();
	} // createAuthFailed

	private void changeProfessionalState(final ModelData modelData,
			final boolean professional, final boolean hasAskedProfessional) {
		// setProfessional returns a thread that stores the choice. The worker below waits for that
		// thread before reinitialising ModelData and moving on.
		final Thread saveProfessionalThread = modelData.setProfessional(
				professional, hasAskedProfessional);
		Thread thread;

		thread = new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt only ends the wait early; the flow continues regardless.
					saveProfessionalThread.join();
				} catch (InterruptedException ex) {
				} // try/catch

				ModelData.initInstance(getApplicationContext(), false);
				// Runs on this worker thread, which works because initLoadProcess posts its dialog
				// and starts its own thread.
				finishCheckUserStatus();
			} // run
		};
		thread.start();
	} // changeProfessionalState
	
	/**
	 * Fetches a response body with a blocking GET in the background. Any exception leaves the
	 * result as an empty string.
	 */
	public class getURLData extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String line = "";
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpPost = new HttpGet("https://login.example/create_session_key");
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				line = EntityUtils.toString(httpEntity);
			} catch (Exception e) {
			} finally {
				// The connection manager is shut down on success and on failure alike.
				httpClient.getConnectionManager().shutdown();
			}
			return line;
		}

		@Override
		protected void onPostExecute(String result) {
			// Callers override this to use the fetched text on the main thread.
			super.onPostExecute(result);
		} // onPostExecute
	} // getURLData

} // BaseSplashActivity
