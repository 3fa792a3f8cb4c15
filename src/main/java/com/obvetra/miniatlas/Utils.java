/*
 * Gathers static helpers for the app: reading raw resources into strings, deciding whether a
 * numbered page has an image, PDF or video as a packaged resource or a downloaded file, copying
 * documents to storage and handing them to another app, plus small UI chores such as toasts, the
 * search widget, the ad banner and resetting professional mode. Page media lookups build a
 * resource name from the page number and fall back to files named by format strings. Document
 * opening copies the source through writeInputStreamToStorage into a fixed file name, then fires a
 * view intent through openDocumentInActivity. sSplashActivity must be set before the OK button of
 * resetProfessionalStatus is pressed, because that dialog starts that class.
 */
package com.obvetra.miniatlas;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetra.miniatlas.activities.SearchActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;

@SuppressWarnings("javadoc")
public abstract class Utils
{
	/**
	 * Splash activity class started by resetProfessionalStatus; as a static field it stays null
	 * until assigned elsewhere.
	 */
	public static Class<? extends BaseSplashActivity> sSplashActivity;
	
	/**
	 * Chunk size used as a char count by readInputStream and as a byte count by
	 * writeInputStreamToStorage.
	 */
	public static final int BUFFER_SIZE = 1024;
	
	/**
	 * Selects which ad image name prepareAd tries first.
	 */
	public static enum AdType { BOOK, CHAPTER, DEFAULT };
	
	/**
	 * Returns the whole resource text, or an empty string when reading or closing throws
	 * IOException, so callers cannot tell an empty file from a failed read.
	 */
	public static String readRawFile(Context context, int resourceID )
	{
		try
		{
			InputStream is = context.getResources().openRawResource(resourceID);
			try
			{
				return readInputStream( context, is );
			}
			finally
			{
				// Closing in finally releases the stream even when reading throws; a failure while
				// closing also lands in the catch below.
				is.close();
			}
		}
		catch(IOException e)
		{
		}
		
		return "";
	}
	
	public static String readInputStream(Context context, InputStream is) throws IOException
	{
		// No charset is given, so bytes are decoded with the platform default charset.
		Reader reader = new InputStreamReader(is);
		try
		{
	        char[] buffer = new char[BUFFER_SIZE];
	        StringBuffer string = new StringBuffer();
	        
	        // Read until the end of the stream; a short read does not mean the end
	        int length;
	        do
			{
	            length = reader.read(buffer);
	            // read returns -1 at end of stream; that value is not appended, and the loop test
	            // then stops.
	            if(length > 0)
	            {
	                string.append(buffer, 0, length);
	            }
	        } while(length >= 0);

	        return string.toString();
		}
		finally
		{
			reader.close();
		}
	}
	
	public static String readRawFile(Context context, String resourceName )
	{
		// Looks the name up among raw resources in this app's R package; for example "pdf_3"
		// yields the id of raw resource pdf_3 if it exists, otherwise getIdentifier gives 0.
		int id = context.getResources().getIdentifier(resourceName, "raw", R.class.getPackage().getName()); 
		
		return readRawFile(context, id );
	}
	
	/**
	 * A packaged drawable image_<page> wins; the downloaded external image file is checked only
	 * when that lookup gives id 0.
	 */
	public static boolean pageIsImage(Context context, int page)
	{
		int resourceID = getImageResource(context, page);
		if(resourceID == 0)
		{
			File f = getImageFile(context, page);
			return ( f != null && f.exists() );
			
		}
		else
		{
			return true;
		}
	}
	
	public static int getImageResource(Context context, int page)
	{
		// Page 7 looks up drawable image_7; 0 means no such drawable.
		return context.getResources().getIdentifier("image_" + page, "drawable", R.class.getPackage().getName());
	}

	public static File getImageFile( Context context, int page )
	{
		// The page number fills the image base-name format string to form the downloaded file's
		// name.
		File f = openExternalFile( context, String.format(context.getString(R.string.AmazonImageBaseName), page) );

		// Folds both unavailable external storage and a file not yet downloaded into null, so
		// callers test a single value.
		if(f == null || !f.exists())
		{
			f = null;
		}
		return f;
	}

	public static File getPDFFile( Context context, int page )
	{
		// Same pattern as getImageFile, using the PDF base-name format string.
		File f = openExternalFile( context, String.format(context.getString(R.string.AmazonPDFBaseName), page ) );

		if(f == null || !f.exists())
		{
			f = null;
		}
		return f;
	}
	
	public static int getImageLowResource(Context context, int page)
	{
		return context.getResources().getIdentifier("image_" + page + "_low", "drawable", R.class.getPackage().getName());
	}

	public static File getImageLowFile( Context context, int page )
	{
		// Low-resolution images are looked up in internal storage, not external, so this never
		// shows the storage toast.
		File f = openInternalFile( context, String.format(context.getString(R.string.AmazonImageLowBaseName), page) );
		
		if(f == null || !f.exists())
		{
			f = null;
		}
		return f;
	}
	
	public static boolean pageIsPDF(Context context, int page)
	{
		int resourceID = getPDFResource(context, page);
		// The resource test short-circuits, so the external file, and its possible storage toast,
		// is checked only when no raw pdf_<page> exists.
		return (resourceID != 0 || getPDFFile( context, page ) != null );
	}
	
	public static int getPDFResource(Context context, int page)
	{
		return context.getResources().getIdentifier("pdf_" + page, "raw", R.class.getPackage().getName());
	}

	public static boolean pageIsVideo(Context context, int page)
	{
		// The file is checked before the resource, so when external storage is not writable
		// openExternalFile shows its toast even if a packaged video resource exists.
		File f = getVideoFile( context, page );
		if(f == null)
		{
			int resourceID = getVideoResource(context, page);
			return (resourceID != 0);
		}
		else
		{
			return true;
		}
	}

	public static int getVideoResource(Context context, int page)
	{
		return context.getResources().getIdentifier("video_" + page, "raw", R.class.getPackage().getName());
	}
	
	public static File getVideoFile( Context context, int page )
	{
		File f = openExternalFile( context, String.format(context.getString(R.string.AmazonVideoBaseName), page) );
		
		if(f == null || !f.exists())
		{
			f = null;
		}
		return f;
	}
	
	public static void openPDF(Context context, int resourceID)
	{
		// Copies the raw PDF to external storage under one fixed name, replacing any earlier copy,
		// then asks another app to view it.
		File f = writeResourceToExternalStorage(context, resourceID, "miniatlas.pdf");
		
		if(f != null)
		{
			openDocumentInActivity(
					f, 
					context,
					"application/pdf",
					R.string.pdf_no_app,
					R.string.pdf_no_app_text,
					R.string.goto_google_play,
					R.string.pdf_google_play_market_intent_uri,
					R.string.pdf_google_play_http_intent_uri		);
		}
	}
	

	/**
	 * Copies an existing file into the same fixed external copy instead of viewing it in place;
	 * the MIME type is PDF whatever the file holds.
	 */
	public static void openDocument(Context context, File docFile)
	{
		try
		{
			InputStream is = new FileInputStream(docFile);
			File f;
			try
			{
				// writeInputStreamToStorage catches its own write failures and returns null, so
				// the catch below sees only open or close failures of the source file.
				f = writeInputStreamToStorage(context, is, "miniatlas.pdf", true );
			}
			finally
			{
				is.close();
			}

			if(f != null)
			{
				openDocumentInActivity(
						f, 
						context,
						"application/pdf",
						R.string.pdf_no_app,
						R.string.pdf_no_app_text,
						R.string.goto_google_play,
						R.string.pdf_google_play_market_intent_uri,
						R.string.pdf_google_play_http_intent_uri		);
			}
		}
		catch(IOException e)
		{
			Toast.makeText(context, R.string.io_exception, 
					Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Only the package of resourceClass is used for the lookup.
	 */
	public static void openDoc(Context context, String doc, Class<?> resourceClass)
	{
		int id = context.getResources().getIdentifier(doc, "raw", resourceClass.getPackage().getName()); 
		
		openDoc( context, id );
	}
	
	public static void openDoc(Context context, int resourceID)
	{
		// Word documents use their own fixed copy name, so a PDF copy and a doc copy do not
		// overwrite each other.
		File f = writeResourceToExternalStorage(context, resourceID, "miniatlas.doc");
		
		if(f != null)
		{
			openDocumentInActivity(
					f, 
					context,
					"application/msword",
					R.string.doc_no_app,
					R.string.doc_no_app_text,
					R.string.goto_google_play,
					R.string.doc_google_play_market_intent_uri,
					R.string.doc_google_play_http_intent_uri		);
		}
	}
	
	/**
	 * Starts a view intent for the file with the given MIME type; if no app handles it, shows a
	 * dialog whose button opens a store page, trying the market URI string first, then the web URI
	 * string, and toasts when neither opens. Every int argument is a string resource id.
	 */
	public static void openDocumentInActivity(File file, final Context context, 
			String contentDataType, int alertTitle, int alertText, int alertButton,
			final int market_uri, final int web_uri)
	{
		Uri path = Uri.fromFile(file); 
		Intent intent = new Intent(Intent.ACTION_VIEW); 

		intent.setDataAndType(path, contentDataType); 
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		
		try 
		{
			context.startActivity( intent ); 
		}
		catch(ActivityNotFoundException ex)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setCancelable(true );
			builder.setTitle(alertTitle);
			builder.setMessage(alertText);
			builder.setPositiveButton(alertButton, new DialogInterface.OnClickListener(){ 

        		@Override
				public void onClick(DialogInterface dialog, int which )
				{
    				try
    				{
    					// market_uri and web_uri are final so this listener can read them when the
    					// button is clicked, after the method has returned.
    					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(market_uri))));
    				}
    				catch(ActivityNotFoundException ex)
    				{
        				try
        				{
        					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(web_uri))));
        				}
        				catch(ActivityNotFoundException noBrowser)
        				{
        					// No browser!
        					Toast.makeText(context, R.string.cant_goto_google_play, Toast.LENGTH_SHORT).show();
        				}
    				}
				}
			});
			
			builder.show();
		} 
	}

	/**
	 * The result is null if copying failed part way. That failure shows its own toast.
	 */
	private static File writeResourceToExternalStorage( Context context, int resourceID, String filename )
	{
		File f = null;
		try
		{
			InputStream is = context.getResources().openRawResource(resourceID);
			try
			{
				f = writeInputStreamToStorage(context, is, filename, true);
			}
			finally
			{
				is.close();
			}
			
		}
		catch(IOException e)
		{
			// openRawResource does not declare IOException, so only a failure closing the stream
			// gets here; f may already hold the written file then and is still returned.
			Toast.makeText(context, R.string.io_exception, 
					Toast.LENGTH_LONG).show();
		}
		
		return f;
	}

	public static File writeBitmapPNGToStorage(Context context, Bitmap bitmap,
												String filename, boolean external)
	{
		// Uses openFile rather than a fixed location so callers choose internal or external
		// storage.
		File f = openFile(context, filename, external);
		if(f != null)
		{
			try
			{
				OutputStream fos = new FileOutputStream(f);
				try
				{
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos );
				}
				finally
				{
					fos.close();
				}
			}
			catch(IOException e)
			{
				// f is still returned after this toast, so a non-null result does not prove the
				// bitmap was written.
				Toast.makeText(context, R.string.io_exception, 
						Toast.LENGTH_LONG).show();
			}
			
		}
		return f;
	}
	
	public static Uri getFileUri(Context context, String filename)
	{
		Uri uri = null;
		
		String state = Environment.getExternalStorageState();

		boolean externalStorageAvailable = false;
		// Unlike openExternalFile, a read-only mount also yields a Uri, since only reading is
		// needed from this path.
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			externalStorageAvailable = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			externalStorageAvailable = true;
		}

		if(externalStorageAvailable)
		{
			File dir = context.getExternalFilesDir(null);

			// The Uri names a path in the app's external files directory whether or not the file
			// exists yet.
			uri = Uri.fromFile(new File(dir, filename));
		}
		else
		{
			Toast.makeText(context, R.string.cant_write_to_storage_title, 
					Toast.LENGTH_LONG).show();
		}
		
		return uri;
	}
	
	public static URI getFileURI(Context context, String filename)
	{
		URI result = null;

		Uri uri = getFileUri(context, filename);
		if(uri != null)
		{
			try
			{
				// A file Uri has no host, so the four-part constructor gives the form file:/path;
				// a syntax error leaves the result null.
				result = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), uri.getFragment());
			}
			catch(URISyntaxException e)
			{
			}
		}
		
		return result;
	}
	
	public static File openFile(Context context, String filename, boolean external)
	{
		File f;
		
		if(external)
		{
			f = openExternalFile(context, filename);
		}
		else
		{
			f = openInternalFile(context, filename);
		}

		return f;
	}
	
	/**
	 * Needs a writable mount; a read-only mount or any other state gives null and a toast. The
	 * returned File is only a path and nothing is created on disk.
	 */
	public static File openExternalFile(Context context, String filename)
	{
		File f = null;
		
		String state = Environment.getExternalStorageState();

		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			externalStorageAvailable = externalStorageWriteable = false;
		}

		if(externalStorageAvailable && externalStorageWriteable)
		{
			File dir = context.getExternalFilesDir(null);

			f = new File(dir, filename);
		}
		else
		{
			Toast.makeText(context, R.string.cant_write_to_storage_title, 
					Toast.LENGTH_LONG).show();
		}
		
		return f;
	}

	/**
	 * Never null, since no storage state is checked for the app's private files directory.
	 */
	public static File openInternalFile(Context context, String filename)
	{
		File dir = context.getFilesDir();

		return new File(dir, filename);
	}

	/**
	 * The input stream is not closed here and stays with the caller. Null is returned when the
	 * copy failed.
	 */
	public static File writeInputStreamToStorage(Context context, InputStream is, String filename, boolean external)
	{
		File f;

		f = openFile(context, filename, external);
		
		if(f != null)
		{
			try
			{
				// FileOutputStream truncates an existing file, so a repeated copy under the same
				// name replaces the old content.
				OutputStream fos = new FileOutputStream(f);
				try
				{
					int read;
	
					byte[] buffer = new byte[BUFFER_SIZE];
	
					do
					{
	
						read = is.read(buffer);
						// A zero-byte read passes this test, writes nothing and keeps the loop
						// going; only -1 ends it.
						if(read >= 0)
						{
							fos.write(buffer, 0, read);
						}
					} while(read >= 0);
					
					fos.flush();
	
				}
				finally
				{
					fos.close();
				}
			}
			catch(IOException e)
			{
				// Posting the toast through makeToastFromAnyThread lets this copy run on a
				// background thread, where calling Toast.makeText directly needs a Looper.
				Utils.makeToastFromAnyThread(context, R.string.io_exception, Toast.LENGTH_LONG);
				// The partly written file stays on disk; null tells callers not to open it.
				f = null;
			}
			
		}
		
		return f;
	}

	public static void makeToastFromAnyThread(final Context context, final int stringID, final int toastLen)
	{
	    // The handler is bound to the main looper, so the toast shows after current main-thread
	    // work finishes, not during this call.
	    Handler handler = new Handler(context.getMainLooper());

	    handler.post(new Runnable()
	    {
	        public void run()
	        {
	            Toast.makeText(context, stringID, toastLen).show();
	        }
	    });
	}
	
	public static boolean existsFragmentBackStackTransaction(FragmentManager fragmentManager, String name)
	{
		int count = fragmentManager.getBackStackEntryCount();
		// Linear scan over every back stack entry; an entry with a null name never matches, since
		// name.equals(null) is false.
		for(int i = 0; i < count; i++)
		{
			FragmentManager.BackStackEntry frame = fragmentManager.getBackStackEntryAt( i );
			CharSequence frameName = frame.getName();
			if(name.equals(frameName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Hides the soft keyboard using the fragment view's window token, then moves focus to that
	 * view so the search field loses it; the fragment must be attached and have a view.
	 */
	public static void hideSearch(Fragment fragment)
	{
		InputMethodManager imm = (InputMethodManager) fragment.getActivity().
				getSystemService( Context.INPUT_METHOD_SERVICE  );
		imm.hideSoftInputFromWindow( fragment.getView().getWindowToken(), 0 );
		fragment.getView().requestFocus();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void prepareSearchWidget( Context context, Menu menu )
	{
		// SearchView exists only from API 11, so older devices skip this; the menu must contain
		// R.id.menu_search with a SearchView action view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{	
			Resources resources = context.getResources();
			
			SearchManager searchManager = (SearchManager)context.getSystemService(Context.SEARCH_SERVICE);
	
			SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
			
		    searchView.setSearchableInfo( searchManager.getSearchableInfo( new ComponentName( context, SearchActivity.class )) );
		    searchView.setIconifiedByDefault(true);

		    // The text field and badge ids are not public constants, so they are looked up by name
		    // in the android package; an absent name gives 0 and findViewById then returns null.
		    int idSearchHint = resources.getIdentifier( "android:id/search_src_text", null, null);
		    TextView textView = (TextView)searchView.findViewById(idSearchHint);

		    textView.setTextColor( resources.getColor(R.color.search_widget_text_color) );
		    textView.setHintTextColor( resources.getColor(R.color.search_widget_text_color_hint) );
		    
		    int idBadge = resources.getIdentifier( "android:id/search_badge", null, null );
		    textView = (TextView)searchView.findViewById( idBadge );
		    textView.setTextColor( resources.getColor(R.color.search_widget_text_color) );
		    textView.setHintTextColor( resources.getColor(R.color.search_widget_text_color_hint) );
			
		}		
	}
	
	/**
	 * Picks the ad file name for type and professional mode, falls back to the default sponsor
	 * name for that mode and then to the non-professional default, and decodes whichever name the
	 * chain ends on into the R.id.ad view. Example: a professional CHAPTER with no chapter file
	 * tries ads_sponsor_default_prof, then ads_sponsor_default. If that last file is missing too,
	 * decodeFile returns null and the image view is cleared.
	 */
	public static Bitmap prepareAd(Context context, View fragmentView, AdType type)
	{
		ModelData modelData = ModelData.getInstance();
		
		String adsName = null;
		
		switch(type)
		{
		case BOOK:
			adsName = modelData.isProfessional() ? context.getString(R.string.ads_books_prof) : context.getString(R.string.ads_books);
			break;
			
		case CHAPTER:
			adsName = modelData.isProfessional() ? context.getString(R.string.ads_chapters_prof) : context.getString(R.string.ads_chapters);
			break;
			
		case DEFAULT:
			adsName = modelData.isProfessional() ? context.getString(R.string.ads_sponsor_default_prof) : context.getString(R.string.ads_sponsor_default);
			break;
		}
		
		File ads = openInternalFile(context, adsName);
		if(!ads.exists())
		{
			adsName = modelData.isProfessional() ? context.getString(R.string.ads_sponsor_default_prof) : context.getString(R.string.ads_sponsor_default);
			ads = openInternalFile(context, adsName);
		}
		if(!ads.exists())
		{
			adsName = context.getString(R.string.ads_sponsor_default);
			ads = openInternalFile(context, adsName);
		}
		Bitmap adsBitmap = null;
		if(ads != null)
		{
			ImageView adsImageView = (ImageView)fragmentView.findViewById(R.id.ad);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Lets the decoded pixel data be purged under memory pressure and re-decoded when
			// needed.
			opts.inPurgeable = true;
			adsBitmap = BitmapFactory.decodeFile(ads.getPath(), opts);
		
			adsImageView.setImageBitmap(adsBitmap);
		}
		
		return adsBitmap;
	}
	
	/**
	 * True only outside professional mode, when AskForProfessional is set or a password is
	 * required with a nonzero PasscodeExpiration. Example: not professional, AskForProfessional
	 * false, IsPasswordRequired true, expiration 0 gives false.
	 */
	public static boolean askResetProfessional(Context context)
	{
		boolean result = false;
		
		Resources resources = context.getResources();
		
		boolean askForProfessional = resources.getBoolean(R.bool.AskForProfessional);
		boolean isPasswordRequired = resources.getBoolean(R.bool.IsPasswordRequired);
		boolean isProfessionalMode = ModelData.getInstance().isProfessional();
		
		int passcodeExpiration = resources.getInteger(R.integer.PasscodeExpiration);
		
		if(!isProfessionalMode)
		{
			if(askForProfessional)
			{
				result = true;
			}
			else if(isPasswordRequired && passcodeExpiration != 0)
			{
				result = true;
			}
		}
	
		return result;
	}

	/**
	 * OK clears professional mode and starts sSplashActivity with RESET_PARAM true; CLEAR_TOP
	 * finishes any activities above the splash activity if it is already in the task. Cancel
	 * closes the dialog with no change.
	 */
	public static void resetProfessionalStatus(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(R.string.reset_professional_title);
		builder.setMessage(R.string.reset_professional_text);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ModelData.getInstance().setProfessional(false, false);
				
				Intent intent = new Intent(activity, sSplashActivity);
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.putExtra( BaseSplashActivity.RESET_PARAM, true);
				
		    	activity.startActivity(intent);
		    	
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		
		builder.create().show();
		
	}
	
}
