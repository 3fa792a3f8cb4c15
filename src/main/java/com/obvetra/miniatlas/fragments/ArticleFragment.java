/*
 * Shows one article, chosen by chapter and article index arguments from the shared ModelData
 * instance. Depending on its page, the article can show an image (not on handsets), a PDF button
 * and a video button, and its text size follows the model's setting. Each resume logs a page-view
 * analytics event with the title. A bitmap decoded from a file is recycled when the view is
 * destroyed. If the parent ViewPagerHack reports this fragment as invalid, the fragment removes
 * itself.
 */
package com.obvetra.miniatlas.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.ViewPagerHack;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;

public class ArticleFragment extends Fragment {
    private static final String BASE_PARAM = ArticleFragment.class.getCanonicalName();
    public static final String CHAPTER_PARAMETER = "CHAPTER " + BASE_PARAM;
    public static final String ARTICLE_PARAMETER = "ARTICLE " + BASE_PARAM;

    /**
     * Decoded only when the image comes from a file. It is recycled and set to null in
     * onDestroyView.
     */
    private Bitmap mBitmap;
    private int mImageID;
    /**
     * 0 means the PDF comes from a file; any other value is a resource id.
     */
    private int mPdfID;
    private ModelData mModelData;
    private ModelData.Article mArticle;
    private Uri mVideoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments default to index 0, so the first chapter and first article. The get
        // call below throws if the article index is out of range.
        int chapter = getArguments().getInt(CHAPTER_PARAMETER, 0);
        int article = getArguments().getInt(ARTICLE_PARAMETER, 0);
        mModelData = ModelData.getInstance();
        mArticle = mModelData.getArticlesForChapter(chapter).get(article);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment pager = manager.findFragmentByTag(ArticlePagerFragment.TAG);
        // The options menu is enabled only when the activity has no fragment tagged
        // ArticlePagerFragment.TAG.
        if (pager == null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        int page = mArticle.page;
        View v;
        // Inflated with a null root, so the view is not attached here; the framework attaches it
        // to the container.
        v = inflater.inflate(R.layout.article_layout, null);
        // The image is shown only on non-handset screens. A file on storage is used first,
        // otherwise the bundled drawable resource.
        if (!getResources().getBoolean(R.bool.is_handset) && Utils.pageIsImage(getActivity(), page)) {
            ImageView imageView = (ImageView) v.findViewById(R.id.image);
            File file = Utils.getImageFile(getActivity(), page);
            if (file != null) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inPurgeable lets the system reclaim the decoded pixel memory while the bitmap is
                // not being drawn.
                opts.inPurgeable = true;
                String path = file.getPath();
                mBitmap = BitmapFactory.decodeFile(path, opts);
                imageView.setImageBitmap(mBitmap);
            } else {
                mImageID = Utils.getImageResource(getActivity(), page);
                imageView.setImageResource(mImageID);
            }
            imageView.setVisibility(View.VISIBLE);
        }
        if (Utils.pageIsPDF(getActivity(), page)) {
            Button button = (Button) v.findViewById(R.id.pdf_button);
            File file = Utils.getPDFFile(getActivity(), page);
            if (file != null) {
                // The zero marker tells the click handler to look the file up again when the
                // button is pressed.
                mPdfID = 0;
            } else {
                mPdfID = Utils.getPDFResource(getActivity(), page);
            }
            button.setOnClickListener(mOnPDFClick);
            button.setVisibility(View.VISIBLE);
        }
        if (Utils.pageIsVideo(getActivity(), page)) {
            Button button = (Button) v.findViewById(R.id.video_button);
            // The video URI is built once here so the click handler can pass it on directly.
            mVideoUri = Uri.fromFile(Utils.getVideoFile(getActivity(), page));
            button.setOnClickListener(mOnVideoClick);
            button.setVisibility(View.VISIBLE);
        }
        TextView titleView = (TextView) v.findViewById(R.id.title);
        TextView textView = (TextView) v.findViewById(R.id.text);
        titleView.setText(mArticle.title);
        textView.setText(mArticle.text);
        ModelData.TextSize textSize = mModelData.getTextSize();
        // getDimension already returns scaled pixels, so sizes are set in PX units to avoid
        // scaling twice. The default case keeps the layout's own sizes.
        switch (textSize) {
            case SMALL:
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title_small));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_text_small));
                break;

            case MEDIUM:
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title_medium));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_text_medium));
                break;

            case LARGE:
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title_large));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_text_large));
                break;

            default:
                break;
        }
        Fragment parent = getParentFragment();
        if (parent instanceof ViewPagerHack) {
            ViewPagerHack vph = (ViewPagerHack) parent;
            if (!vph.isFragmentValid(this)) {
                // For a nested fragment, getFragmentManager is the parent's child manager, so this
                // removes it from the pager. The view is still returned for this pass.
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        File file = Utils.getImageFile(getActivity(), mArticle.page);
        // The bitmap is recycled only when it was decoded from a file. A resource image was never
        // stored in mBitmap.
        if (file != null && mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HashMap<String, String> args = new HashMap<>();
        args.put(getString(R.string.flurry_page_parameter), mArticle.title);
        // Logged on every resume, so going back to an article counts as another page view.
        FlurryAgent.logEvent(getString(R.string.flurry_page), args);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideSearch(this);
    }

    private View.OnClickListener mOnPDFClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-zero id opens the bundled PDF; otherwise the file is resolved again for this
            // page and opened.
            if (mPdfID != 0) {
                Utils.openPDF(getActivity(), mPdfID);
            } else {
                File file = Utils.getPDFFile(getActivity(), mArticle.page);
                Utils.openDocument(getActivity(), file);
            }
        }
    };

    private View.OnClickListener mOnVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // On a handset the video replaces the main frame and is added to the back stack, so
            // Back returns to the article. On a tablet it opens in a separate activity instead.
            if (getResources().getBoolean(R.bool.is_handset)) {
                VideoFragment fragment = new VideoFragment();
                Bundle args = new Bundle();
                args.putParcelable(VideoFragment.VIDEO_PARAMETER, mVideoUri);
                fragment.setArguments(args);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                manager.beginTransaction().replace(R.id.frame, fragment, VideoFragment.TAG).addToBackStack(null)
                        .commit();
            } else {
                Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                intent.putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.VIDEO_FRAGMENT);
                intent.putExtra(SingleFragmentActivity.VIDEO_PARAMETER, mVideoUri);
                startActivity(intent);
            }
        }
    };
}
