/*
 * Lists the images the user has edited, each labelled with the title of the article for the page
 * it came from, and opens the chosen one in an image pager. mEditedImages is taken from the shared
 * ModelData instance in onCreate and again in onStart before the adapter is notified. On handsets
 * a click starts SingleFragmentActivity. On larger screens it reuses an ImagePagerFragment already
 * held by the fragment manager, or replaces content_frame with a new one, and the list highlights
 * the image the pager shows.
 */
package com.obvetra.miniatlas.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlenex.views.EditView;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.util.List;

public final class GalleryFragment extends Fragment {

    /** Tag for this fragment */

    public static final String      TAG = GalleryFragment.class.getCanonicalName() + ".TAG";

    private ModelData               mModelData;
    /**
     * Holds the list as the model returns it. The adapter and the click handler index it by list
     * position.
     */
    private List<EditView.EditedImage> mEditedImages;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mModelData = ModelData.getInstance();

        mEditedImages = mModelData.getEditedImages();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View            ret;

        // The empty layout is chosen only when the view is built, so images edited later show up
        // only after the view is recreated.
        if (mEditedImages.size() == 0)
            ret = inflater.inflate(R.layout.no_gallery, null);
        else {

            ret = inflater.inflate(R.layout.gallery_fragment, null);

            ListView listView = (ListView) ret.findViewById(R.id.list_view);

            listView.setAdapter(mListAdapter);
            listView.setOnItemClickListener(mOnItemClickListener);
        }


        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // On larger screens the list keeps one checked row marking the image shown in the pager.
        if (!getResources().getBoolean(R.bool.is_handset)) {

            // Null when the inflated layout has no view with id list_view; the check below skips
            // the marking then.
            ListView listView = getListView();

            if (listView != null) {

                listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

                // If image pager is on, highlight currently shown image

                ImagePagerFragment ipf = (ImagePagerFragment) getFragmentManager().findFragmentByTag(ImagePagerFragment.TAG);

                if (ipf != null) {
                    // Mark

                    int currentImage = ipf.getCurrentImageIndex();
                    // The pager's current index is used as the list position, and getView draws
                    // that row with list_background_selected.
                    listView.setItemChecked(currentImage, true);
                }
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Reload edited images from model data

        mEditedImages = mModelData.getEditedImages();
        // This adapter does not override notifyDataSetChanged, so the field has to be refreshed
        // just above, before notifying.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Counterpart of Utils.prepareSearchWidget in onCreateOptionsMenu.
        Utils.hideSearch(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.

        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);

        Utils.prepareSearchWidget(getActivity(), menu);
    }

    /**
     * Options menu item call back.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean         ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                // onHome's result decides whether the home press is consumed.
                ret = onHome();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private boolean onHome() {

        boolean         ret;

        // Handsets return false so the activity's default up navigation runs.
        if (getResources().getBoolean(R.bool.is_handset)) {

            // Do default up navigation

            ret = false;
        }
        else {

            // Pop the back stack up to and including this fragment's entry.

            getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // True marks the event as handled after popping.
            ret = true;
        }

        return ret;
    }

    public ListView getListView() {

        // getView() is null before the view exists or after it is destroyed, so this only works
        // while the view is alive.
        return (ListView) getView().findViewById(R.id.list_view);
    }

    public BaseAdapter getBaseAdapter() {

        return mListAdapter;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

            // On handsets the list position goes as MY_IMAGE_PARAMETER to a new activity that
            // shows the image pager.
            if (getResources().getBoolean(R.bool.is_handset)) {

                Intent intent = new Intent();

                intent.setClass( getActivity(), SingleFragmentActivity.class );
                intent.putExtra( SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.IMAGE_PAGER_FRAGMENT );
                intent.putExtra( SingleFragmentActivity.MY_IMAGE_PARAMETER, index );
                startActivity( intent );
            }
            else {

                FragmentManager fragmentManager;
                ImagePagerFragment fragment;

                fragmentManager = getFragmentManager();

                // An existing pager is reused and only moved to the clicked position with
                // moveToImage. A new one is created and given that position as MY_IMAGE_PARAMETER
                // only when none is found.
                fragment = (ImagePagerFragment) fragmentManager.findFragmentByTag( ImagePagerFragment.TAG );

                if (fragment == null) {

                    fragment = new ImagePagerFragment();

                    Bundle args = new Bundle();

                    args.putInt( ImagePagerFragment.MY_IMAGE_PARAMETER, index );

                    fragment.setArguments( args );

                    // Tagged ImagePagerFragment.TAG so the lookup above and onActivityCreated find
                    // it on later calls.
                    getActivity().getSupportFragmentManager()
                                 .beginTransaction()
                                 .replace(R.id.content_frame, fragment, ImagePagerFragment.TAG)
                                 .commit();
                }
                else
                    fragment.moveToImage( index );
            }
        }
    };

    /**
     * Rows are built from mEditedImages by position. getItem returns null and item ids equal
     * positions.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {

            return mEditedImages.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int index, View v, ViewGroup p) {

            if (v == null)
                v = getActivity().getLayoutInflater().inflate( R.layout.icon_and_text_item, null );

            TextView textView = (TextView) v.findViewById( R.id.text );
            ImageView imageView = (ImageView) v.findViewById( R.id.image );

            // Each edited image records its page, and getArticle maps that page to the article
            // whose title labels the row. For example, an image edited on page 12 is listed under
            // page 12's article title.
            int page = mEditedImages.get( index ).getPage();
            ModelData.Article a = mModelData.getArticle( page );

            textView.setText( a.title );
            // The icon depends only on the professional flag, not on the image.
            if (mModelData.isProfessional())
                imageView.setImageResource( R.drawable.page_prof );
            else
                imageView.setImageResource( R.drawable.page );

            /** Handle the item being selected appropriately. */

            ListView l = (ListView) p;

            // Reset on every call because rows are recycled and may keep an earlier selection
            // look.
            if (l.getCheckedItemPosition() == index)
                v.setBackgroundResource( R.drawable.list_background_selected );
            else
                v.setBackgroundResource( R.drawable.list_background );

            return v;
        }
    };
}
