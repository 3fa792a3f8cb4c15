/*
 * Shows one full-screen zoomable image, chosen by the argument the fragment was given: a file, an
 * app resource, or an edited image stored in the model. onCreate reads the arguments into
 * mImageFile, mImageID and mPage. onCreateView decodes the bitmap into a TouchImageView and, when
 * the page has a video, makes a tap open it. onDestroyView recycles the bitmap. If the parent
 * fragment implements ViewPagerHack and reports this instance as invalid, the fragment removes
 * itself.
 */
package com.obvetra.miniatlas.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.ViewPagerHack;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.github.mikeortiz.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class ImageFragment extends Fragment {

    /**
     * Keys are prefixed with the class's canonical name so they do not clash with other entries in
     * the same Bundle.
     */
    private static final String     BASE_PARAM = ImageFragment.class.getCanonicalName();
    public static final String      PAGE_PARAMETER = BASE_PARAM + ".PAGE";
    public static final String      IMAGE_PARAMETER = BASE_PARAM + ".IMAGE";
    public static final String      MY_IMAGE_PARAMETER = BASE_PARAM + ".MY_IMAGE";
    public static final String      IMAGE_FILE_PARAMETER = BASE_PARAM + ".IMAGE_FILE";

    private ImageView               mImageView;
    private Bitmap                  mBitmap;
    private ModelData               mModelData;
    /**
     * Set to -1 when no resource image is used; onCreateView tests for 0 or more to pick the
     * resource branch.
     */
    private int                     mImageID;
    private int                     mPage;
    private Uri                     mVideoUri;
    private File                    mImageFile;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mImageFile = null;

        // Arguments must be set. Keys are tried in the order file, then resource id, then edited
        // image, so a file argument wins when several are present.
        if (getArguments().containsKey( IMAGE_FILE_PARAMETER )) {
            mImageFile = (File)getArguments().getSerializable( IMAGE_FILE_PARAMETER );
            // Keeps onCreateView out of the resource branch.
            mImageID = -1;

            mPage = getArguments().getInt( PAGE_PARAMETER );
        }
        else if (getArguments().containsKey(IMAGE_PARAMETER)) {
            mImageID = getArguments().getInt( IMAGE_PARAMETER, 0 );

            mPage = getArguments().getInt( PAGE_PARAMETER );
        } else {
            // mModelData is set only here, and only this mode's onCreateView branch reads it.
            mModelData = ModelData.getInstance();

            // In this mode mPage holds the edited image's page, its key in the model.
            mPage = getArguments().getInt( MY_IMAGE_PARAMETER );
            mImageID = -1;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built in code rather than inflated, with layout params that fill the parent.
        mImageView = new TouchImageView(getActivity());

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

        mImageView.setLayoutParams(params);

        // The branches mirror onCreate: a non-null file first, then a resource id of 0 or more,
        // otherwise the edited image for mPage.
        if (mImageFile != null) {

            // Image from file

            BitmapFactory.Options   opts = new BitmapFactory.Options();
            String                  path = mImageFile.getPath();

            // inPurgeable lets older Android versions drop the decoded pixels under memory
            // pressure and decode them again when needed.
            opts.inPurgeable = true;

            // decodeFile returns null when the file cannot be decoded, which leaves the view
            // empty.
            mBitmap = BitmapFactory.decodeFile( path, opts );

            mImageView.setImageBitmap( mBitmap );
        }
        else if (mImageID >= 0) {

            // Image from resources

            BitmapFactory.Options   opts = new BitmapFactory.Options();

            opts.inPurgeable = true;

            mBitmap = BitmapFactory.decodeResource( getResources(), mImageID, opts );

            // setImageBitmap on the next line replaces this resource, so the decoded mBitmap is
            // what gets shown and later recycled.
            mImageView.setImageResource( mImageID );
            mImageView.setImageBitmap( mBitmap );
        }
        else {

            // The edited image stored under mPage is resolved to a file URI using the activity as
            // context.
            URI fileUri = mModelData.getEditedImage( mPage ).getFileURI( getActivity() );

            try {

                File f = new File( fileUri );
                InputStream s = new FileInputStream( f );

                try {

                    BitmapFactory.Options   opts = new BitmapFactory.Options();

                    opts.inPurgeable = true;

                    mBitmap = BitmapFactory.decodeStream( s, null, opts );
                }
                finally {

                    // Closed in finally so the stream is released even when decoding throws.
                    s.close();
                }
            }
            catch (IOException e) {
                Toast.makeText( getActivity(), R.string.io_exception, Toast.LENGTH_LONG ).show();
            }

            // If opening or reading the file fails, mBitmap stays null, the view is left empty and
            // io_exception is shown.
            mImageView.setImageBitmap( mBitmap );
        }

        // Checked in all three modes using mPage; in edited-image mode that is the edited image's
        // page.
        if (Utils.pageIsVideo(getActivity(), mPage)) {
            mVideoUri = Uri.fromFile( Utils.getVideoFile( getActivity(), mPage ) );

            // Only pages with a video get a click listener on the image.
            mImageView.setOnClickListener( mOnVideoClick );
        }

        Fragment parent = getParentFragment();

        // The validity check runs after the view is built. An invalid instance commits its own
        // removal but still returns the view.
        if (parent instanceof ViewPagerHack) {
            ViewPagerHack   vph = (ViewPagerHack)parent;

            if (!vph.isFragmentValid( this )) {

                getFragmentManager().beginTransaction().remove( this ).commit();
            }
        }

        return mImageView;
    }

    @Override
    public void onPause() {

        super.onPause();

        Utils.hideSearch(this);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The view lets go of the bitmap before it is recycled, so it never draws recycled pixels.
        mImageView.setImageBitmap( null );
        mImageView = null;

        if (mBitmap != null) {

            mBitmap.recycle();
            mBitmap = null;
        }
        // Requests a garbage collection right after the bitmap is released.
        System.gc();
    }

    // ======================================================================
    // Listeners

    private View.OnClickListener    mOnVideoClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // On handsets the video replaces the content of R.id.frame with a back stack entry, so
            // pressing back returns to the image. On larger screens a separate activity plays it.
            if (getResources().getBoolean(R.bool.is_handset)) {

                VideoFragment   vf = new VideoFragment();
                Bundle          args = new Bundle();

                args.putParcelable( VideoFragment.VIDEO_PARAMETER, mVideoUri );
                vf.setArguments( args );

                getActivity().getSupportFragmentManager().beginTransaction()
                             .replace( R.id.frame, vf, VideoFragment.TAG )
                             .addToBackStack( null )
                             .commit();
            }
            else {

                Intent              si = new Intent( getActivity(), SingleFragmentActivity.class );

                si.putExtra( SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.VIDEO_FRAGMENT );
                // mVideoUri is a Uri, so it travels as a Parcelable extra.
                si.putExtra( SingleFragmentActivity.VIDEO_PARAMETER, mVideoUri );
                startActivity( si );
            }
        }
    };
}
