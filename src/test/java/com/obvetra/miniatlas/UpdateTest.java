package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.obvetra.miniatlas.standin.S3StandIn;
import com.weltabex.atividades.miniatlas.SplashActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jclouds.blobstore.BlobStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics let Bitmap.compress produce real JPEG and PNG bytes, which the app can then
 * decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    /**
     * Ends with its own COMMIT because it replaces the shipped script's COMMIT;, so the new book,
     * chapter and page rows are inserted before the script commits.
     */
    private static final String THIRD_BOOK = "INSERT INTO \"Libros\" VALUES(3,'Neurology','Nervous system');\n"
            + "INSERT INTO \"Capitulos\" VALUES(3,5,'Neurons',0);\n"
            + "INSERT INTO \"Paginas\" VALUES(5,1016,'Synapses','Neurotransmitters cross the cleft.','',0);\n"
            + "COMMIT;";
    private S3StandIn mServer;
    private String mShippedSql;

    @Before
    public void boot() throws Exception {
        Host.boot();
        // The shipped database script, which tests serve unchanged or with the third book added.
        mShippedSql = Utils.readRawFile(Host.app(), R.raw.miniatlas);
    }

    @After
    public void stopTheServer() throws Exception {
        // Tests that never call serve() leave mServer null.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void newerContentIsDownloadedAtTheStartAndShownByTheAtlas() throws Exception {
        serve();
        // The database key gets the shipped script with the third book spliced in, zipped as the
        // app downloads it.
        put(string(R.string.amazon_database), zip(mShippedSql.replace("COMMIT;", THIRD_BOOK)));
        // One object of each kind the update handles: a page image (1005), a page PDF (1004) and
        // the books ad.
        put("images/1005_image.jpg", image(Bitmap.CompressFormat.JPEG));
        put("images/1004_doc.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        put(string(R.string.amazon_ads_books), image(Bitmap.CompressFormat.PNG));

        SplashActivity splash = Host.launch();
        // Presses the negative button of the dialog shown at start, before the update's progress
        // dialog is awaited.
        Host.click(DialogInterface.BUTTON_NEGATIVE);
        // Recording has to start before moving on, because the dialog's message changes during the
        // download.
        List<String> messages = progressMessages();
        MainHandsetActivity main = Host.next(splash);
        assertEquals(1, Host.updateStarts());
        // The image counter must reach three of three; containsAll does not check the order of the
        // messages.
        assertTrue(messages.containsAll(Arrays.asList(string(R.string.updating_database),
                String.format(string(R.string.updating_image_n), 3, 3), string(R.string.updating_indexs))));

        ListView books = (ListView) main.findViewById(R.id.list);
        // Row 2 is the third book, so the spliced rows were loaded.
        assertEquals("Neurology", Host.rowText(books, 2));
        // The new page must be in the search index; a lower-case word finds text that is written
        // capitalised.
        assertEquals(1016, ModelData.getInstance().findArticles("neurotransmitters").get(0).page);
        assertTrue(Utils.pageIsImage(Host.app(), 1005));
        assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.ad)).getDrawable()).getBitmap());

        // Opens the first book and its first chapter, then row 3 of that list, where the page
        // titled Heart sounds must offer its PDF.
        Host.clickRow(books, 0);
        SingleFragmentActivity chapters = Host.next(main);
        Host.clickRow((ListView) chapters.findViewById(R.id.list_view), 0);
        Host.clickRow((ListView) chapters.findViewById(R.id.list_view), 3);
        assertEquals(View.VISIBLE, page(chapters, "Heart sounds").findViewById(R.id.pdf_button).getVisibility());

        // A second start with nothing newer on the server must not download again, so the count
        // stays at one.
        Host.next(Host.launch());
        assertEquals(1, Host.updateStarts());
    }

    @Test
    public void withTheServerDownTheErrorIsToastedAndTheAtlasStillOpens() {
        // serve() is not called, so nothing listens on the endpoint and the update fails.
        MainHandsetActivity main = Host.startAtlas();
        assertTrue(ShadowToast.showedToast(string(R.string.update_error_message)));
        assertEquals(0, Host.updateStarts());
        // The shipped content is still listed; row 1 is its second book.
        assertEquals("Dermatology", Host.rowText((ListView) main.findViewById(R.id.list), 1));

        ShadowToast.reset();
        // Called directly, the update also reports its failure by toast; the toast arrives
        // asynchronously, hence the wait.
        AmazonS3Utils.downloadUpdate(Host.app(), message -> { });
        Host.runUntil(() -> ShadowToast.showedToast(string(R.string.update_error_message)));
    }

    @Test
    public void sqlWithTheSavedCrcKeepsTheDatabaseAndSavesOnlyItsTime() {
        ModelData.initInstance(Host.app(), false);
        ModelData data = ModelData.getInstance();
        // The script matches the shipped copy, so the CRC matches: updateSQL returns null and
        // keeps the instance, but it still stores the time, which the re-init below reads back.
        assertNull(data.updateSQL(mShippedSql, new Date(5000)));
        assertSame(data, ModelData.getInstance());
        ModelData.initInstance(Host.app(), false);
        assertEquals(5000, ModelData.getInstance().getSavedSqlTime().getTime());
    }

    @Test
    public void checkForUpdatesIsTrueOnlyForWhatIsNewerThanTheSavedCopy() throws Exception {
        serve();
        ModelData.initInstance(Host.app(), false);
        // A fresh install has not saved this time, so the check is true; saving it with updateSQL
        // makes the check false.
        Date sqlTime = put(string(R.string.amazon_database), zip(mShippedSql));
        assertTrue(AmazonS3Utils.checkForUpdates(Host.app()));
        ModelData.getInstance().updateSQL(mShippedSql, sqlTime);
        assertFalse(AmazonS3Utils.checkForUpdates(Host.app()));

        byte[] jpeg = image(Bitmap.CompressFormat.JPEG);
        Date imageTime = put("images/1005_image.jpg", jpeg);
        // A saved date equal to the server's is not enough while the file itself is absent.
        saveDate(1005, imageTime);
        assertTrue(AmazonS3Utils.checkForUpdates(Host.app())); // its file is missing
        Utils.writeInputStreamToStorage(Host.app(), new ByteArrayInputStream(jpeg), "1005_image.jpg", true);
        assertFalse(AmazonS3Utils.checkForUpdates(Host.app()));
        // One second older is the smallest gap put() can produce, since its times are whole
        // seconds.
        saveDate(1005, new Date(imageTime.getTime() - 1000));
        assertTrue(AmazonS3Utils.checkForUpdates(Host.app()));
        saveDate(1005, imageTime);

        // The ad's date is saved under page 9004. No ad file is written, yet equal dates are
        // expected to give false, so for this key only the date is compared.
        Date adTime = put(string(R.string.amazon_ads_chapters_prof), "ad".getBytes());
        saveDate(9004, new Date(adTime.getTime() - 1000));
        assertTrue(AmazonS3Utils.checkForUpdates(Host.app()));
        saveDate(9004, adTime);
        assertFalse(AmazonS3Utils.checkForUpdates(Host.app()));

        // For the video, an older saved date gives true, and false needs both the file and the
        // equal date.
        Date videoTime = put("images/1003_video.m4v", "m4v".getBytes());
        saveDate(1003, new Date(videoTime.getTime() - 1000));
        assertTrue(AmazonS3Utils.checkForUpdates(Host.app()));
        Utils.writeInputStreamToStorage(Host.app(), new ByteArrayInputStream("m4v".getBytes()), "1003_video.m4v", true);
        saveDate(1003, videoTime);
        assertFalse(AmazonS3Utils.checkForUpdates(Host.app()));
    }

    @Test
    public void eachAdKeyIsStoredInItsOwnFileUnderItsOwnPage() throws Exception {
        serve();
        ModelData.initInstance(Host.app(), false);
        put(string(R.string.amazon_database), zip(mShippedSql));
        // Each name n maps to the string amazon_ads_n (server key), the string ads_n (local file
        // name) and the integer ads_n (page).
        String[] ads = { "books", "books_prof", "chapters", "chapters_prof", "sponsor_default", "sponsor_default_prof" };
        Date[] times = new Date[ads.length];
        for (int i = 0; i < ads.length; i++) {
            times[i] = put(string(id("amazon_ads_" + ads[i], "string")), ads[i].getBytes());
        }

        // Runs the whole update once; the lambda ignores the progress messages.
        AmazonS3Utils.downloadUpdate(Host.app(), message -> { });
        for (int i = 0; i < ads.length; i++) {
            byte[] file = Files.readAllBytes(Utils.openInternalFile(Host.app(), string(id("ads_" + ads[i], "string"))).toPath());
            assertEquals(ads[i], new String(file));
            int page = Host.app().getResources().getInteger(id("ads_" + ads[i], "integer"));
            Date time = times[i];
            // Dates are saved in the background, so each page's date is polled; the per-iteration
            // copies give the lambda final values to capture.
            Host.runUntil(() -> time.equals(ModelData.getInstance().getPageImageLastModification(page)));
        }
    }

    private void serve() throws Exception {
        // Binds to the app's own endpoint setting, so the app reaches the server unchanged, and
        // creates the app's bucket, which stays empty until put() is called.
        mServer = S3StandIn.start(string(R.string.amazon_endpoint));
        mServer.getBlobStore().createContainerInLocation(null, string(R.string.amazon_bucket));
    }

    /**
     * Example: a last-modified time of 5,999 ms becomes 5,000, so tests compare dates the way the
     * app sees them. A second put of the same key replaces the object.
     */
    private Date put(String key, byte[] content) {
        BlobStore store = mServer.getBlobStore();
        String bucket = string(R.string.amazon_bucket);
        store.putBlob(bucket, store.blobBuilder(key).payload(content).build());
        // As the app sees it: S3 gives the time to the second.
        return new Date(store.blobMetadata(bucket, key).getLastModified().getTime() / 1000 * 1000);
    }

    /** Saves the page's date as the app does after a download, and waits for the write. */
    private static void saveDate(int page, Date date) {
        ModelData.getInstance().setPageImageLastModification(page, date);
        Host.runUntil(() -> date.equals(ModelData.getInstance().getPageImageLastModification(page)));
    }

    private static String string(int id) {
        return Host.app().getString(id);
    }

    private static int id(String name, String type) {
        // getIdentifier gives 0 when no such resource exists, and string(0) then throws.
        return Host.app().getResources().getIdentifier(name, type, Host.app().getPackageName());
    }

    private static byte[] zip(String sql) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed, which ends the entry and writes the zip's directory, before
        // the bytes are taken below.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("miniatlas.sql"));
            zip.write(sql.getBytes());
        }
        return bytes.toByteArray();
    }

    private static byte[] image(Bitmap.CompressFormat format) {
        // A 4 by 4 red image, small but real enough to decode.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 90 applies to JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, bytes);
        return bytes.toByteArray();
    }

    /** Waits for the progress dialog and records every message it shows from then on. */
    private static List<String> progressMessages() {
        // Messages set before the dialog exists are not captured.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        List<String> messages = new ArrayList<String>();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every change is appended, so a message that is set twice is recorded twice.
            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
        return messages;
    }

    /** The pager's page that shows the article with this title. */
    private static View page(SingleFragmentActivity activity, String title) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.simple_pager_pager);
        // Only the pages the pager currently holds as child views are searched, so the wanted page
        // must be near the current one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.title)).getText().toString())) {
                return page;
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no page " + title);
    }
}
