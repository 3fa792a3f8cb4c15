/*
 * Lists the chapters of one book and opens an ArticleMenuFragment for a tapped chapter. On
 * handsets it goes in the main frame; on tablets it goes in the list pane. The transaction is
 * added to the back stack under ArticleMenuFragment.TAG, the name that fragment's Home action
 * pops. onCreate reads the book number and loads mChapters before the view and adapter use them.
 * Home restarts the handset main activity on its first tab, or on tablets returns to the main
 * menu. The ad bitmap made with the view is recycled when the view is destroyed.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ChapterMenuFragment extends Fragment {

    private static final String BASE_PARAM = ChapterMenuFragment.class.getCanonicalName();
    /**
     * Keys carry the canonical class name so they cannot clash with the other fragments' keys.
     */
    public static final String BOOK_PARAMETER = "BOOK " + BASE_PARAM;
    public static final String TAG = "TAG " + BASE_PARAM;

    private int mBook;
    private ModelData mModelData;
    private List<ModelData.Chapter> mChapters;

    private Bitmap mBitmapAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt with no default returns 0 when the key is absent, so a missing argument
        // selects book 0.
        mBook = getArguments().getInt(BOOK_PARAMETER);
        mModelData = ModelData.getInstance();
        mChapters = mModelData.getChaptersForBook(mBook);

        // Required for the menu callbacks below to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chapter_menu_fragment, null);

        ListView listView = (ListView) v.findViewById(R.id.list_view);
        listView.setAdapter(mListAdapter);

        listView.setOnItemClickListener(mOnItemClickListener);

        // Same ad handling as the article list, but with the CHAPTER ad type.
        mBitmapAd = Utils.prepareAd(getActivity(), v, Utils.AdType.CHAPTER);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clears the ad image before the bitmap is recycled, while getView() still returns the
        // view.
        ImageView imageView = (ImageView) getView().findViewById(R.id.ad);
        imageView.setImageResource(android.R.color.white);

        super.onDestroyView();

        if (mBitmapAd != null) {
            mBitmapAd.recycle();
            mBitmapAd = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);
        Utils.prepareSearchWidget(getActivity(), menu);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();

        // Sets the book name as the title: in the action bar from Honeycomb on, otherwise in the
        // window title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getActionBar().setTitle(mModelData.getBook(mBook).name);
        } else {
            getActivity().getWindow().setTitle(mModelData.getBook(mBook).name);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideSearch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.menu_search:
                // The search item is consumed on every version, but only pre-Ice Cream Sandwich
                // devices get an explicit search request here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getActivity().onSearchRequested();
                }
                break;
            case  android.R.id.home:
                onHome();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void onHome() {
        // CLEAR_TOP removes activities above an existing MainHandsetActivity in the task, and
        // TAB_POSITION 0 selects its first tab.
        if (getResources().getBoolean(R.bool.is_handset)) {
            Intent intent = new Intent(getActivity(), MainHandsetActivity.class);
            intent.putExtra(MainHandsetActivity.TAB_POSITION, 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            FragmentManager fragmentManager = getFragmentManager();

            // When an entry named with this TAG is on the back stack, popping it inclusively
            // returns to what was shown before it. Otherwise a fresh MainMenuFragment replaces the
            // list pane without a back-stack entry.
            if (Utils.existsFragmentBackStackTransaction(fragmentManager, TAG)) {
                fragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.list_frame, new MainMenuFragment());
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                transaction.commit();
            }
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The chapter's own number is passed, not the row position, because
            // ArticleMenuFragment looks chapters up by that number.
            int chapter = mChapters.get(position).chapter;

            Fragment articleMenuFragment = new ArticleMenuFragment();
            Bundle arguments = new Bundle();

            arguments.putInt(ArticleMenuFragment.CHAPTER_PARAMETER, chapter);
            articleMenuFragment.setArguments(arguments);

            int fragmentLocation;
            if (getResources().getBoolean(R.bool.is_handset)) {
                fragmentLocation = R.id.frame;
            } else {
                fragmentLocation = R.id.list_frame;
            }

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The tag lets the article list be found. The back-stack name is what
            // ArticleMenuFragment.onHome pops to return here.
            fragmentTransaction.replace(fragmentLocation, articleMenuFragment, ArticleMenuFragment.TAG);
            fragmentTransaction.addToBackStack(ArticleMenuFragment.TAG);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            fragmentTransaction.commit();
        }
    };

    /**
     * Reads mChapters loaded in onCreate. getItem returns null, and item ids are plain row
     * positions.
     */
    private ListAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mChapters.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their old text and icon until both are set again below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.icon_and_text_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

            textView.setText(mChapters.get(position).name);

            // Professional mode uses a separate chapter icon.
            if (mModelData.isProfessional()) {
                imageView.setImageResource(R.drawable.chapter_prof);
            } else {
                imageView.setImageResource(R.drawable.chapter);
            }

            return convertView;
        }
    };
}
