/*
 * Checks network state and sends a user name and password to a remote validation URL on a
 * background task. validate fills the URL template from resources, ValidateTask fetches it through
 * downloadWeb and turns the first word of the reply into an AuthResult, and onPostExecute hands
 * that result to the listener.
 */
package com.obvetra.miniatlas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/*
 * Takes care of async authorization/authentication wishes from other classes.
 * It takes care of sending the data, receiving the response and interpreting
 * the response. The caller must implement OnValidationListener.
 */
public class AuthManager {
	/**
	 * A reply of 1 maps to SUCCEDED and 2 to CLIENT_VALIDATION_FAILED; anything else, or any
	 * error, maps to FAILED.
	 */
	public enum AuthResult {
		SUCCEDED,
		CLIENT_VALIDATION_FAILED,
		FAILED
	};
	
	public interface OnValidationListener {
		void onValidation(AuthResult validation);
	}
	
	/**
	 * False when there is no active network or when it is not yet connected.
	 */
	public static boolean hasConnectivity(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Blocking GET that returns the whole body as read by Utils.readInputStream, with a 15 s
	 * connect timeout and a 10 s read timeout.
	 */
	public static String downloadWeb(Context context, String urlToDownload) throws IOException {
		URL url = new URL(urlToDownload);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		conn.setReadTimeout(10000 /* milliseconds */ );
        conn.setConnectTimeout(15000 /* milliseconds */ );
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        
        conn.connect();
        // The status value is not used; getInputStream below throws IOException for error
        // statuses.
        conn.getResponseCode();
        
        InputStream is = conn.getInputStream();
        
        String result = null;
        
        try {
        	result = Utils.readInputStream(context, is);
        } finally {
        	is.close();
        }
        
        return result;
	}
	
	private static class ValidateTask extends AsyncTask<String, Integer, AuthResult> {
		private Context mContext;
		private OnValidationListener mOnValidationListener;
		
		ValidateTask(Context context, OnValidationListener onValidationListener) {
			mContext = context;
			mOnValidationListener = onValidationListener;
		}
		
		@Override
		protected AuthResult doInBackground(String... urls) {
			AuthResult result = null;
			
			try {
				String response = downloadWeb(mContext, urls[0]);
			
				// Only the first whitespace-separated token counts, e.g. a reply of "2 bad client"
				// gives CLIENT_VALIDATION_FAILED; an empty or non-numeric reply throws and becomes
				// FAILED.
				StringTokenizer tk = new StringTokenizer(response);
	    		String singleWord = tk.nextToken();
	    		switch (Integer.parseInt(singleWord)) {
	    		case 1:
	    			result = AuthResult.SUCCEDED;
	    			break;
	    		case 2:
	    			result = AuthResult.CLIENT_VALIDATION_FAILED;
	    			break;
	    		default:
	    			result = AuthResult.FAILED;
	    		}
			} catch (Exception e) {
				result = AuthResult.FAILED;
			}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(AuthResult result) {
			// Runs on the UI thread, so the listener can update views directly.
			mOnValidationListener.onValidation(result);
		}
	}
	
	public static void validate(Context context, CharSequence user, CharSequence pswrd, OnValidationListener onValidationListener) {
		String recuperatedKey = context.getResources().getString(R.string.password_secret_key);
		String baseUri = context.getString(R.string.password_auth_url);
    	// The template is filled with user, password and key in that order; the first two are
    	// URL-encoded so that spaces or '&' cannot break the query.
    	String uri = String.format(baseUri, encodeParam(user), encodeParam(pswrd), recuperatedKey);
		
    	ValidateTask task = new ValidateTask(context, onValidationListener);
    	// Returns at once; the result arrives only through the listener.
    	task.execute(uri);
	}
	
	private static String encodeParam(CharSequence value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
