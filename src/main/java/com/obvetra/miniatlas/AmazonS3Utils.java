/*
 * Keeps the local database and the per-page media and ad files in step with an Amazon S3 bucket.
 * checkForUpdates compares the server's last-modified time of the zipped database and of each
 * media or ad object with the times ModelData holds, and stops at the first item that is newer or
 * missing. downloadUpdate runs the same scan to collect every stale key, replaces the database,
 * writes each file to storage and records its new date. Both build a client from genCredentials,
 * take the bucket, keys and endpoint from string resources, and report failures with a toast
 * instead of throwing.
 */
package com.obvetra.miniatlas;

import android.content.Context;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

public class AmazonS3Utils {
    /**
     * Lets downloadUpdate report each stage to the caller; it is invoked on whatever thread runs
     * the download.
     */
    public interface OnUpdateProgressDialogListener {
        public void updateProgressDialog(String msg);
    }
	
	/*
	 * Generates the credentials needed to access the database in Amazon.
	 */
	private static AWSCredentials genCredentials(Context c) {
		// The secret key is rebuilt from three string resources by byte-wise XOR in three passes,
		// while the access key is read from its resource unchanged.
		String key0 = c.getString(R.string.amazon_secret_key_0);
		String key1 = c.getString(R.string.amazon_secret_key_1);
		String key2 = c.getString(R.string.amazon_secret_key_2);
		
		// The first two resources are crossed over: bKey0 holds key1's bytes and bKey1 holds
		// key0's.
		byte[] bKey0 = key1.getBytes();
		byte[] bKey1 = key0.getBytes();
		byte[] bKey2 = key2.getBytes();
		
		// Every pass runs over bKey0's length and skips any index past the end of a shorter array,
		// so res always has bKey0's length.
		int length = bKey0.length;
		for (int i=0; i<length; ++i) {
			if (i < bKey1.length)
				bKey0[i] = (byte) (bKey0[i] ^ bKey1[i]);
			if (i < bKey2.length)
				bKey0[i] = (byte) (bKey0[i] ^ bKey2[i]);
		}
		for (int i=0; i<length; ++i) {
			if (i < bKey1.length && i < bKey2.length)
				bKey1[i] = (byte) (bKey2[i] ^ bKey1[i]);
		}
		byte[] res = new byte[length];
		for (int i=0; i<length; ++i) {
			if (i < bKey1.length && i < bKey2.length)
				res[i] = (byte) (bKey0[i] ^ bKey1[i]);
		}
		// Bytes are turned back into text with the platform default charset.
		String recuperatedKey = new String(res);
		
		String accessKey = c.getString(R.string.amazon_access_key);
		
		return new BasicAWSCredentials(accessKey, recuperatedKey);
	}
	
	/**
	 * Keeps the text after the last slash, e.g. "images/12_a.jpg" gives "12_a.jpg"; a key with no
	 * slash is returned whole.
	 */
	private static String keyToFilename(String key) {
		String[] split = key.split("/");
		return split[split.length - 1];
	}
	
	/**
	 * The page is the number before the first underscore of the file name, e.g. "images/12_a.jpg"
	 * gives 12; a name without a numeric prefix throws NumberFormatException, which the callers'
	 * outer catch turns into the error toast.
	 */
	private static int keyToPage(String key) {
		return Integer.parseInt(keyToFilename(key).split("_")[0]);
	}
    
    /**
     * Maps each of six ad keys, compared ignoring case, to a page number from an integer resource,
     * so ads share the per-page modification dates that images use; any other key gives 0.
     */
    private static int adToPage(Context c, String key) {
        if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_books))) {
            return c.getResources().getInteger(R.integer.ads_books);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_books_prof))) {
            return c.getResources().getInteger(R.integer.ads_books_prof);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_chapters))) {
            return c.getResources().getInteger(R.integer.ads_chapters);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_chapters_prof))) {
            return c.getResources().getInteger(R.integer.ads_chapters_prof);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_sponsor_default))) {
            return c.getResources().getInteger(R.integer.ads_sponsor_default);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_sponsor_default_prof))) {
            return c.getResources().getInteger(R.integer.ads_sponsor_default_prof);
        } else {
            return 0;
        }
    }
    
    /**
     * Maps the same six keys to the local file names ads are stored under; an unknown key gives an
     * empty string, though the caller passes only keys that isUsefulAd accepts.
     */
    private static String adToInternalFilename(Context c, String key) {
        if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_books))) {
            return c.getResources().getString(R.string.ads_books);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_books_prof))) {
            return c.getResources().getString(R.string.ads_books_prof);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_chapters))) {
            return c.getResources().getString(R.string.ads_chapters);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_chapters_prof))) {
            return c.getResources().getString(R.string.ads_chapters_prof);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_sponsor_default))) {
            return c.getResources().getString(R.string.ads_sponsor_default);
        } else if (key.equalsIgnoreCase(c.getString(R.string.amazon_ads_sponsor_default_prof))) {
            return c.getResources().getString(R.string.ads_sponsor_default_prof);
        } else {
            return "";
        }
    }
    
    /**
     * Only keys that already passed the extension filter reach this test, so an ad must also end
     * in one of the four accepted extensions.
     */
    private static boolean isUsefulAd(Context c, String key) {
        return key.equalsIgnoreCase(c.getString(R.string.amazon_ads_books)) ||
            key.equalsIgnoreCase(c.getString(R.string.amazon_ads_books_prof)) ||
            key.equalsIgnoreCase(c.getString(R.string.amazon_ads_chapters)) ||
            key.equalsIgnoreCase(c.getString(R.string.amazon_ads_chapters_prof)) ||
            key.equalsIgnoreCase(c.getString(R.string.amazon_ads_sponsor_default)) ||
            key.equalsIgnoreCase(c.getString(R.string.amazon_ads_sponsor_default_prof));
    }
	
	/***
	 * Checks whether the database or any image or ad has changed on the server.
	 * @return
	 * True -> database changed.
	 * False -> no changes done.
	 */
	public static boolean checkForUpdates(final Context c) {
		ModelData data = ModelData.getInstance();
		
		String databaseKey = c.getString(R.string.amazon_database);
		String bucketName = c.getString(R.string.amazon_bucket);
		
		try {
			AmazonS3 s3 = new AmazonS3Client(genCredentials(c));
			s3.setEndpoint(c.getString(R.string.amazon_endpoint));
			
			// The database is checked first because a newer database alone is enough to report an
			// update; a null saved time makes after throw, which ends in the toast and false.
			ObjectMetadata om = s3.getObjectMetadata(bucketName, databaseKey);
	    	
	    	Date newSQLTime = om.getLastModified();
	    	Date oldSQLTime = data.getSavedSqlTime();
	    	
	    	if (newSQLTime.after(oldSQLTime))
	    		return true;
	    	
			ObjectListing ol = s3.listObjects(bucketName);
	    	do {
	    		List<S3ObjectSummary> list = ol.getObjectSummaries();
	    		for (S3ObjectSummary os : list) {
	        		String key = os.getKey();
                    
                    // Only PNG, JPG, PDF and M4V objects are considered; everything else in the
                    // bucket is skipped.
                    if (!(key.endsWith(".png") || key.endsWith(".jpg") || key.endsWith(".pdf") || key.endsWith(".m4v")))
                        continue;
	        		
	        		// Media keys must start with "images" and be JPG, PDF or M4V; any other
	        		// accepted key is tested as an ad.
	        		if (key.startsWith("images") && (key.endsWith(".jpg") || key.endsWith(".pdf") || key.endsWith(".m4v"))) {
	        			Date lastModification = os.getLastModified();
                        
                        int page = AmazonS3Utils.keyToPage(key);
	        			Date savedImageDate = data.getPageImageLastModification(page);
	        			// A page is stale when no date is stored for it, the server copy is newer,
	        			// or no image, PDF or video file exists locally, so a deleted file forces
	        			// a download even when its date is current.
	        			if (savedImageDate == null || savedImageDate.before(lastModification) || 
	        					(Utils.getImageFile(c, page) == null && Utils.getPDFFile(c, page) == null && Utils.getVideoFile(c, page) == null)) {
	        				return true;
	        			}
	        		} else if (isUsefulAd(c, key)) {
                        Date lastModification = os.getLastModified();
	        			int page = adToPage(c, key);
	        			Date savedImageDate = data.getPageImageLastModification(page);
	        			// Ads skip the local-file check and rely only on the stored date of their
	        			// mapped page.
	        			if (savedImageDate == null || savedImageDate.before(lastModification)) {
	        				return true;
	        			}
                    }
	        	}
	        	
	        	// S3 returns listings in batches; the next batch is requested until one comes back
	        	// untruncated.
	        	if (ol.isTruncated())
	        		ol = s3.listNextBatchOfObjects(ol);
	        	else
	        		break;
	    	} while (true);
		} catch (Exception e) {
			// Any failure, from the network or from parsing a key, shows a toast and falls through
			// to false, so the caller sees no update.
			Utils.makeToastFromAnyThread(c, R.string.update_error_message, Toast.LENGTH_LONG);
		}
		
		return false;
	}
	
	/**
	 * Blocks on network, disk and a thread join, so it belongs off the UI thread. Steps run in
	 * order: collect stale keys, replace the database if newer, download each file, then wait for
	 * the thread returned by updateSQL.
	 */
	public static void downloadUpdate(Context c, OnUpdateProgressDialogListener listener) {
        listener.updateProgressDialog(c.getString(R.string.updating_database));
	    ModelData data = ModelData.getInstance();
		
	    String databaseKey = c.getString(R.string.amazon_database);
		String bucketName = c.getString(R.string.amazon_bucket);
		try {
			AmazonS3 s3  = new AmazonS3Client(genCredentials(c));
			s3.setEndpoint(c.getString(R.string.amazon_endpoint));
			
			// The TreeSet drops duplicate keys and yields them in sorted order, which fixes the
			// numbering shown in the progress messages.
			TreeSet<String> imagesToDownload = new TreeSet<String>();
			
			// Gets keys of images to update.
			ObjectListing ol = s3.listObjects(bucketName);
	    	do {
	    		List<S3ObjectSummary> list = ol.getObjectSummaries();
	    		for (S3ObjectSummary os : list) {
	        		String key = os.getKey();
	        		if (!(key.endsWith(".png") || key.endsWith(".jpg") || key.endsWith(".pdf") || key.endsWith(".m4v")))
	        			continue;
	        		// The same staleness rules as checkForUpdates, except a media key here only
	        		// needs to contain "images".
	        		if (key.contains("images") && (key.endsWith(".jpg") || key.endsWith(".pdf") || key.endsWith(".m4v"))) {
	        			int page = AmazonS3Utils.keyToPage(key);
	        			Date lastModification = os.getLastModified();
	        			Date savedImageDate = data.getPageImageLastModification(page);
	        			if (savedImageDate == null || savedImageDate.before(lastModification) || 
	        					(Utils.getImageFile(c, page) == null && Utils.getPDFFile(c, page) == null && Utils.getVideoFile(c, page) == null)) {
	        				imagesToDownload.add(key);
	        			}
                    } else if (isUsefulAd(c, key)) {
                        Date lastModification = os.getLastModified();
                        int page = adToPage(c, key);
                        Date savedImageDate = data.getPageImageLastModification(page);
                        if (savedImageDate == null || savedImageDate.before(lastModification)) {
                            imagesToDownload.add(key);
                        }
                    }
	        	}
	        	
	        	if (ol.isTruncated())
	        		ol = s3.listNextBatchOfObjects(ol);
	        	else
	        		break;
	    	} while (true);
			
			// Updates DB
			Thread t = null;
			
	    	// t stays null unless a newer database is read; only then is there a thread to wait
	    	// for at the end.
	    	ObjectMetadata om = s3.getObjectMetadata(bucketName, databaseKey);
	    	
	    	Date newSQLTime = om.getLastModified();
	    	Date oldSQLTime = data.getSavedSqlTime();
	    	
	    	if (newSQLTime.after(oldSQLTime)) {
	    		S3Object object = s3.getObject(bucketName, databaseKey);
	    		try {
	    			S3ObjectInputStream is = object.getObjectContent();
	    			try {
	    				// The database object is a zip archive; only its first entry is read, in
	    				// full, into memory.
	    				ZipInputStream zis = new ZipInputStream(is);
	    				try {
	    					zis.getNextEntry();
	    					
	    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    					
	    					byte[] buffer = new byte[Utils.BUFFER_SIZE];
	    					int read;
	    					do {
	    						read = zis.read(buffer);
	    						if (read == -1)
	    							break;
	    						baos.write(buffer, 0, read);
	    					} while (true);
	    					
	    					byte[] bytes = baos.toByteArray();
	    					// The entry's bytes become a string in the platform default charset
	    					// and go to updateSQL together with the server time; the thread it
	    					// returns is joined at the end.
	    					t = ModelData.getInstance().updateSQL(new String(bytes), newSQLTime);
	    				} finally {
	    					zis.close();
	    				}
	    			} finally {
	    				is.close();
	    			}
	    		} catch (IOException e) {
	    			// A database read failure shows a toast but still goes on to the file
	    			// downloads.
	    			Utils.makeToastFromAnyThread(c, R.string.update_error_message, Toast.LENGTH_LONG);
	    		}
	    	}
	    	
			// Update images
	    	int numImages = imagesToDownload.size();
            try {
    	    	if (numImages > 0) {
            		int cont = 0;
    	    		for (String imageKey : imagesToDownload) {
                        // The resource pattern is filled with the 1-based index and the total,
                        // e.g. 3 and 10 for the third of ten files.
                        listener.updateProgressDialog(String.format(c.getString(R.string.updating_image_n), cont + 1, numImages));
                        S3Object object = s3.getObject(bucketName, imageKey);
                        S3ObjectInputStream is = object.getObjectContent();
                        try {
                            // A separate metadata request supplies the date to record, because the
                            // set keeps only keys and not the listing summaries.
                            Date lastModification = s3.getObjectMetadata(bucketName, imageKey).getLastModified();
                        	int page;
                        	String filename;
                        	boolean useExternalStorage;
                        	
                            // Ads go to internal storage under their fixed local name and mapped
                            // page; media keep their S3 file name and go to external storage.
                            if (isUsefulAd(c, imageKey)) {
                                filename = adToInternalFilename(c, imageKey);
                                page = adToPage(c, imageKey);
                                useExternalStorage = false;
                            } else {
                	    		filename = keyToFilename(imageKey);
                                page = keyToPage(imageKey);
                                useExternalStorage = true;
                            }
                        	
                            // A copy that failed keeps the old date, so the file is fetched again.
                            if (Utils.writeInputStreamToStorage(c, is, filename, useExternalStorage) != null) {
                                data.setPageImageLastModification(page, lastModification);
                            }
                        } finally {
                            // The stream is closed whether or not the write succeeded.
                            is.close();
                        }
                        ++cont;
                    }
    	    	}
            } catch (IOException e) {
                // An I/O error stops the remaining downloads but still reaches the join below, so
                // indexing is awaited either way.
                Utils.makeToastFromAnyThread(c, R.string.update_error_message, Toast.LENGTH_LONG);
            }
	    	
	    	// Wait for indexing to finish.
	    	if (t != null) {
                listener.updateProgressDialog(c.getString(R.string.updating_indexs));
                // Blocks until the database thread ends, so the caller's dialog stays up for the
                // whole update.
                t.join();
            }
		} catch (Exception e) {
			// Any other failure, such as an interrupted join or a page name that does not parse,
			// ends the update with a toast.
			Utils.makeToastFromAnyThread(c, R.string.update_error_message, Toast.LENGTH_LONG);
		}
	}
}
