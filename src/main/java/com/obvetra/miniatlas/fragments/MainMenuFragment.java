/*
 * Lists the books from the ModelData singleton as a menu, adding Favorites and Gallery rows on
 * tablets and a reset-professional row at the end when ModelData asks for it. Each row is
 * identified by an id from the adapter: book rows get BASE_BOOK_ID plus the book's index, and the
 * other rows get a resource id. The click listener and getView both decode that id, so any change
 * to getItemId must be matched in both. On a handset a tap opens a SingleFragmentActivity. On a
 * tablet it swaps a fragment into the list frame. onStart, onStop and onHome keep the tablet
 * action bar's up and home state in step with what the content frame shows.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.TargetApi;
import android.app.ActionBar;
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
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.fragments.tablet.DefaultContentFragment;
import com.obvetra.miniatlas.modeldata.ModelData;

import java.util.List;

public class MainMenuFragment extends Fragment {
	private List<ModelData.Book> mBooks;
	/**
	 * Equals 2^31 (2147483648), one above the largest positive int, so any positive int resource
	 * id is smaller. Every id at or above this value is therefore a book row. For example, book
	 * index 3 gets id 2147483651.
	 */
	private static final long BASE_BOOK_ID = 2L << 30;
	/**
	 * Kept so the ad bitmap can be recycled when the view is destroyed.
	 */
	private Bitmap mBitmapAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once. The adapter's row count, getView and the click listener all index into this
		// same list.
		mBooks = ModelData.getInstance().getBooks();
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_menu, null);
		v.setBackgroundResource(android.R.color.white);
		ListView listView = (ListView)v.findViewById(R.id.list);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(mOnItemClickListener);
		// The returned bitmap is held only so onDestroyView can release it.
		mBitmapAd = Utils.prepareAd(getActivity(), v, Utils.AdType.BOOK);
		return v;
	}

    @Override
    public void onDestroyView() {
        // The ad view is pointed away from the bitmap before the bitmap is recycled, so the view
        // is never left drawing a recycled bitmap.
        ImageView adView = (ImageView) getView().findViewById(R.id.ad);
        adView.setImageResource(android.R.color.white);
        super.onDestroyView();
        // prepareAd may have returned null, so recycling only happens when a bitmap is held.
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

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onStart() {
		super.onStart();
		// Only tablets have an action bar to adjust here. Handsets leave it alone.
		if (!getResources().getBoolean(R.bool.is_handset)) {
			ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
			// While the default content fragment is showing there is nothing to navigate up to, so
			// the title is reset and the home button is turned off.
			if (getFragmentManager().findFragmentByTag(DefaultContentFragment.TAG) != null) {
                actionBar.setTitle(R.string.app_name);
                // setHomeButtonEnabled is only called from Ice Cream Sandwich on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    actionBar.setHomeButtonEnabled(false);
                }
			}
		}
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStop() {
        super.onStop();
        Utils.hideSearch(this);
        // On tablets the up arrow is turned back on when this menu stops, because the screen that
        // follows is a deeper level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !getResources().getBoolean(R.bool.is_handset)) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                consumed = onHome();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean onHome() {
        boolean consumed = false;

        FragmentManager fragmentManager = getFragmentManager();
        // This acts only on a tablet that is not already showing the default content. Otherwise it
        // returns false, and the home press goes to other handlers.
        if (!getResources().getBoolean(R.bool.is_handset) && fragmentManager.findFragmentByTag(DefaultContentFragment.TAG) == null) {
            // The whole back stack is popped synchronously, so the replacement below lands on an
            // empty stack and back cannot return to a stale chapter or article.
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
            // This is not added to the back stack, so it becomes the root state of the content
            // frame.
            fragmentManager.beginTransaction().replace(R.id.content_frame, new DefaultContentFragment(), DefaultContentFragment.TAG).commit();
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.app_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setHomeButtonEnabled(false);
            }
            consumed = true;
        }

        return consumed;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (getResources().getBoolean(R.bool.is_handset)) { // handset
                Intent intent = new Intent();
                // Book rows are recognised by id range. The book's index is recovered by
                // subtracting the base, for example 2147483651 − 2147483648 = 3.
                if (id >= MainMenuFragment.BASE_BOOK_ID) {
                    int bookPosition = (int) (id - MainMenuFragment.BASE_BOOK_ID);
                    ModelData.Book book = mBooks.get(bookPosition);
                    int bookID = book.book;
                    intent.setClass(getActivity(), SingleFragmentActivity.class);
                    intent.putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.CHAPTER_MENU_FRAGMENT);
                    intent.putExtra(SingleFragmentActivity.BOOK_PARAMETER, bookID);
                } else if ((int) id == R.id.reset_professional) {
                    Utils.resetProfessionalStatus(getActivity());
                    return;
                }
                startActivity(intent);
            } else { // Tablet
                Fragment fragment;
                String tag;
                // The same empty Bundle is attached to every fragment. Only the chapter menu gets
                // a book id in it.
                Bundle b = new Bundle();
                if (id >= MainMenuFragment.BASE_BOOK_ID) {
                    int bookPosition = (int) (id - MainMenuFragment.BASE_BOOK_ID);
                    ModelData.Book book = mBooks.get(bookPosition);
                    int bookID = book.book;
                    b.putInt(ChapterMenuFragment.BOOK_PARAMETER, bookID);
                    fragment = new ChapterMenuFragment();
                    tag = ChapterMenuFragment.TAG;
                } else if (id == R.id.favorites) {
                    fragment = new FavoritesFragment();
                    tag = FavoritesFragment.TAG;

                } else if (id == R.id.gallery) {
                    fragment = new GalleryFragment();
                    tag = GalleryFragment.TAG;
                } else {
                    // Any id not matched above ends here. Only the reset row has an action, and
                    // nothing is pushed for it.
                    if (id == R.id.reset_professional) {
                        Utils.resetProfessionalStatus(getActivity());
                    }
                    return;
                }
                fragment.setArguments(b);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.list_frame, fragment, tag);
                // Added to the back stack under its tag, so back returns to this menu in the list
                // frame.
                ft.addToBackStack(tag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        }
    };

	private ListAdapter mListAdapter = new BaseAdapter() {
        // Handsets show the books plus an optional reset row. Tablets add Favorites and Gallery as
        // well. For example, 5 books on a tablet with reset requested gives 8 rows.
        @Override
        public int getCount() {
            // on tablets, add 2 for fav and gallery
            return getResources().getBoolean(R.bool.is_handset) ? (ModelData.getInstance().askForResetToProfessional() ? mBooks.size() + 1 : mBooks.size()) : (ModelData.getInstance().askForResetToProfessional() ? mBooks.size() + 3 : mBooks.size() + 2);
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            long id;
            // When the reset row is present it is always the last position, and this check runs
            // before the tablet offset.
            if (ModelData.getInstance().askForResetToProfessional() && position == getCount() - 1) {
                id =  R.id.reset_professional;
            } else {
                int offset = 0;
                // On tablets positions 0 and 1 are the fixed Favorites and Gallery rows, so book
                // positions are shifted down by 2.
                if (!getResources().getBoolean(R.bool.is_handset)) { // Tablet
                    switch (position) {
                        case 0:
                            return R.id.favorites;
                        case 1:
                            return R.id.gallery;
                        default:
                            offset = 2;
                    }
                }

                position -= offset;
                // For example, tablet position 4 becomes book index 2, so the id is BASE_BOOK_ID +
                // 2.
                id= BASE_BOOK_ID + position;
            }
            return id;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Only the text and icon are reset for the row's current id.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.icon_and_text_item, null);
			}
			TextView tv = (TextView)convertView.findViewById(R.id.text);
			ImageView iv = (ImageView)convertView.findViewById(R.id.image);
			// The row's content is chosen from its id rather than its position, so it matches what
			// the click listener decodes.
			long id = getItemId(position);
			if (id >= BASE_BOOK_ID) {
				int bookPosition = (int) (id - BASE_BOOK_ID);
				ModelData.Book book = mBooks.get(bookPosition);
				tv.setText(book.name);
				iv.setImageResource(R.drawable.book);
			} else if (id == R.id.favorites) {
                tv.setText(R.string.favorites);
                iv.setImageResource(R.drawable.fav_list_icon);

            } else if (id == R.id.gallery) {
                tv.setText(R.string.gallery);
                iv.setImageResource(R.drawable.gallery_list_icon);
            } else if (id == R.id.reset_professional) {
                tv.setText(R.string.menu_reset_professional);
                iv.setImageResource(R.drawable.book);
            }

			return convertView;
		}
	};
}
