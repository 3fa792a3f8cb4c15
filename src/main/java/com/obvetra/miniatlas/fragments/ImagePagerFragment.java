/*
 * Pages through one of two image lists, chosen by the fragment arguments: stock image IDs from
 * ModelData, or the user's edited images. mCurrentImageIndex is the shared position. onCreate sets
 * it from the arguments and saved state, and onCreateView opens the pager there. After that,
 * swipes, the arrow buttons and moveToImage move it, and each move refreshes the footer text, the
 * gallery list check or the share intent. The adapter builds an ImageFragment per page and keeps
 * weak references to it, so isFragmentValid can tell this adapter's pages apart from restored
 * stale ones.
 */
package com.obvetra.miniatlas.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.fenlenex.views.EditView;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.ViewPagerHack;
import com.obvetra.miniatlas.activities.SingleFragmentActivity;
import com.obvetra.miniatlas.activities.handset.MainHandsetActivity;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ImagePagerFragment extends Fragment implements ViewPagerHack {

	/**
	 * Keys are prefixed with the canonical class name so they cannot clash with other keys in the
	 * same Bundle.
	 */
	private static final String BASE_PARAM = ImagePagerFragment.class.getCanonicalName();
	public static final String TAG = BASE_PARAM + ".TAG";
	
	public static final String IMAGE_PARAMETER 		= BASE_PARAM + ".IMAGE";
	public static final String MY_IMAGE_PARAMETER 	= BASE_PARAM + ".MY_IMAGE_INDEX";
	public static final String CURRENT_IMAGE_INDEX_SAVE 		= BASE_PARAM + ".CURRENT_IMAGE_INDEX";

	/**
	 * Position in whichever list is active. In stock mode it is converted from an image ID, so it
	 * is a list position, never an ID.
	 */
	private int mCurrentImageIndex;
	private ModelData mModelData;
	private ImagePagerAdapter mImagePagerAdapter;
	/**
	 * Null here is what every branch tests to mean edited-image mode, with mMyImages as the data.
	 */
	private List<Integer> mImages;
	private List<EditView.EditedImage> mMyImages;
	private ShareActionProvider mShareActionProvider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mModelData 	 = ModelData.getInstance();
		
		// IMAGE_PARAMETER carries an image ID that getImageIndex turns into a position, while
		// MY_IMAGE_PARAMETER already carries the position. getArguments must not be null.
		if ( getArguments().containsKey(IMAGE_PARAMETER)) {
			int selectedImage = getArguments().getInt(IMAGE_PARAMETER, 0);
			mImages			 = mModelData.getImageIDs();
			mCurrentImageIndex = mModelData.getImageIndex(selectedImage);
		} else if ( getArguments().containsKey(MY_IMAGE_PARAMETER) ) {
			int selectedImage = getArguments().getInt(MY_IMAGE_PARAMETER, 0);
			mMyImages	= mModelData.getEditedImages();
			mCurrentImageIndex = selectedImage;
		}
		
		// After recreation the saved position wins over the argument. If the key is missing, the
		// default keeps the argument's value.
		if (savedInstanceState != null) {
			mCurrentImageIndex = savedInstanceState.getInt(CURRENT_IMAGE_INDEX_SAVE, mCurrentImageIndex);
		}
		
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_IMAGE_INDEX_SAVE, mCurrentImageIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Invalidate the options menu shortly after resuming
		getView().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The fragment may have been detached within the delay.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
		}, 200);
	}

	@Override
	public void onStop() {
		super.onStop();
		Utils.hideSearch(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated with no parent, so the container's layout params are not applied to the root.
		View v = inflater.inflate(R.layout.simple_pager, null);

		mImagePagerAdapter = new ImagePagerAdapter();
		MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
		ViewPager pager = (ViewPager) v.findViewById(R.id.simple_pager_pager);
		// The pager keeps no state of its own: pages restored from it would be the old instances,
		// which remove themselves as invalid, so it would show nothing. mCurrentImageIndex is saved.
		pager.setSaveEnabled(false);
		pager.setAdapter(mImagePagerAdapter);
		// Set after setAdapter, so the pager already knows the page count when it jumps to the
		// position.
		pager.setCurrentItem(mCurrentImageIndex);
		pager.setOnPageChangeListener(myOnPageChangeListener);

		TextView text = (TextView) v.findViewById(R.id.simple_pager_text);
		if ( mImages != null) {
			// The footer is one-based: position 0 of 12 images passes 1 and 12 to pager_footer.
			String footerText = getResources().getString(R.string.pager_footer, (mCurrentImageIndex + 1), mImages.size());
			text.setText(footerText);
		} else {
			String footerText = getResources().getString(R.string.pager_footer, (mCurrentImageIndex + 1), mMyImages.size());
			text.setText(footerText);
		}

		v.findViewById(R.id.previous).setOnClickListener(mOnArrowClick);
		v.findViewById(R.id.next).setOnClickListener(mOnArrowClick);

		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// isFragmentValid reads the adapter through this field, so it may only be called while the
		// view exists.
		mImagePagerAdapter = null;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Items are removed before inflating, so repeated prepare calls do not stack duplicate
		// share and edit items.
		menu.removeItem(R.id.menu_share);
		menu.removeItem(R.id.edit);
		
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.image_pager_share, menu);

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			MenuItem shareItem = menu.findItem(R.id.menu_share);
			// On ICS and later the share item's provider holds the intent, and
			// updateShareActionIntent keeps it current.
			mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
			
			mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					// Logs an analytics event each time the user picks a share target from the
					// provider.
					FlurryAgent.logEvent(getString(R.string.flurry_share));
					return false;
				}
			});
		}
		
		// In stock-image mode createShareIntent returns null, so the provider gets no intent.
		updateShareActionIntent();
		
	    // The edit item is added in code with order 3 rather than inflated, and it is shown in the
	    // action bar when there is room.
	    MenuItem editItem = menu.add(Menu.NONE, R.id.edit, 3, R.string.edit_image);
	    editItem.setIcon(R.drawable.action_edit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
	}
	
	/**
	 * Creates an intent to share the current edited image.
	 * @return the share intent, or null when no edited images are shown
	 */
	private Intent createShareIntent() {
		Intent intent = null;
		if ( mMyImages != null ) {
			// mCurrentImageIndex must be within mMyImages here.
			EditView.EditedImage selected = mMyImages.get(mCurrentImageIndex);
			
			String shareBody = getString(R.string.email_body, getString(R.string.app_name));
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/jpg");
			
			// The subject is the title of the article for the edited image's page.
			String subject = mModelData.getArticle(selected.getPage()).title;
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			intent.putExtra(Intent.EXTRA_STREAM, selected.getFileUri(getActivity()));
		}
		
		return intent;
	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void updateShareActionIntent() {
		if ( mShareActionProvider != null ) {
			mShareActionProvider.setShareIntent(createShareIntent());
		}
	}
	
	public int getCurrentImageIndex() {
		return mCurrentImageIndex;
	}
	
	/**
	 * The view must exist. The share intent is refreshed here as well, so it follows the new page.
	 */
	public void moveToImage(int imageNum) {
		ViewPager pager = (ViewPager) getView().findViewById(R.id.simple_pager_pager);
		pager.setCurrentItem(imageNum);
		updateShareActionIntent();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if  ( id ==  android.R.id.home ) {
			result = onHome();
		} else if (id == R.id.edit ) {
			if ( mImages != null ) {
				mImages.get(mCurrentImageIndex);
			}
			
			// Handsets swap EditFragment into R.id.frame with a back-stack entry, so Back returns
			// to the pager. Other devices open SingleFragmentActivity with EDIT_FRAGMENT.
			if ( getResources().getBoolean(R.bool.is_handset)) {
				EditFragment editFragment = new EditFragment();
				Bundle bundle = new Bundle();
				if ( mImages != null ) {
					Log.w("ImagePagerFragment#onOptionsItemSelected", "trying to show an image. Not yet ready");
				} else {
					// The edited image's page number is what identifies it to EditFragment.
					int page = mMyImages.get(mCurrentImageIndex).getPage();
					bundle.putInt(EditFragment.EDITED_IMAGE_PARAMETER, page);
				}
				editFragment.setArguments(bundle);
				getFragmentManager().beginTransaction()
					.replace(R.id.frame, editFragment, EditFragment.TAG)
					.addToBackStack(null)
					.commit();
			} else {
				Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
				intent.putExtra(SingleFragmentActivity.INITIAL_FRAGMENT_PARAMETER, SingleFragmentActivity.EDIT_FRAGMENT);
				
				if ( mImages != null ) {
					Log.w("ImagePagerFragment#onOptionsItemSelected", "trying to show an image. Not yet ready");
				} else {
					int page = mMyImages.get(mCurrentImageIndex).getPage();
					intent.putExtra(SingleFragmentActivity.EDITED_IMAGE_PARAMETER, page);
				}
				startActivity(intent);
			}
			
			result = true;
		} else if ( id == R.id.menu_share ) {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				// Returning false leaves sharing to the ShareActionProvider on ICS and later.
				result = false;
			} else {
				// There is no share intent while regular images are paged.
				Intent intent = createShareIntent();
				if (intent != null) {
					startActivity(intent);
					FlurryAgent.logEvent(getString(R.string.flurry_share));
				}
				// The item counts as handled even when there was no intent to start.
				result = true;
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Only handsets handle Home, by going to MainHandsetActivity at tab 1 with CLEAR_TOP.
	 * Elsewhere it returns false so default handling runs.
	 */
	private boolean onHome() {
		boolean result = false;
		if ( getResources().getBoolean(R.bool.is_handset)) {
			Intent i = new Intent(getActivity(), MainHandsetActivity.class);
			i.putExtra(MainHandsetActivity.TAB_POSITION, 1);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			result = true;
		}
		return result;
	}

	private View.OnClickListener mOnArrowClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if ( id == R.id.previous ) {
				// Next is clamped at the top in the same way: with 5 images, index 4 becomes 5,
				// then back to 4.
				mCurrentImageIndex--;
				// Pressing previous on the first image keeps the index at 0.
				if ( mCurrentImageIndex < 0 ) {
					mCurrentImageIndex = 0;
				}
			} else if ( id == R.id.next ) {
				mCurrentImageIndex++;
				
				if ( mImages != null ) {
					if ( mCurrentImageIndex >= mImages.size() ) {
						mCurrentImageIndex = mImages.size() - 1;
					}
				} else {
					if ( mCurrentImageIndex >= mMyImages.size() ) {
						mCurrentImageIndex = mMyImages.size() - 1;
					}
				}
			}

			// setCurrentItem fires onPageSelected only when the page changes. That is why the
			// footer and gallery are updated here too, which covers clamped presses at either end.
			ViewPager pager = (ViewPager) getView().findViewById(R.id.simple_pager_pager);
			pager.setCurrentItem(mCurrentImageIndex);

			TextView text = (TextView) getView().findViewById(R.id.simple_pager_text);
			if ( mImages != null ) {
				String footerText = getResources().getString(R.string.pager_footer, (mCurrentImageIndex + 1), mImages.size());
				text.setText(footerText);
			} else {
				String footerText = getResources().getString(R.string.pager_footer, (mCurrentImageIndex + 1), mMyImages.size());
				text.setText(footerText);
			}

			// If a gallery list is showing, its row for the same position is checked, keeping the
			// two views in step.
			GalleryFragment galleryFragment = (GalleryFragment)getFragmentManager().findFragmentByTag(GalleryFragment.TAG);
			if ( galleryFragment != null ) {
				ListView listView = galleryFragment.getListView();
				listView.setItemChecked(mCurrentImageIndex, true);
			}
		}
	};

	//================================================================================
	// Inner classes
	//================================================================================

	private class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Called for swipes and for programmatic page changes alike, so this is where the
			// shared position follows the visible page.
			mCurrentImageIndex = position;

			TextView text = (TextView) getView().findViewById(R.id.simple_pager_text);
			if ( mImages != null ) {
				String footerText = getResources().getString(R.string.pager_footer, (position + 1), mImages.size());
				text.setText(footerText);
			} else {
				String footerText = getResources().getString(R.string.pager_footer, (position + 1), mMyImages.size());
				text.setText(footerText);
			}

			Fragment galleryFragment 	= getFragmentManager().findFragmentByTag(GalleryFragment.TAG);
			if ( galleryFragment != null ) {
				ListView listView = ((GalleryFragment)galleryFragment).getListView();
				listView.setItemChecked(position, true);
			}
			
			// Keeps the share intent pointing at the image now shown.
			updateShareActionIntent();
		}
	}

	/**
	 * Uses the child fragment manager, so the page fragments belong to this fragment rather than
	 * to the activity.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Each getItem call adds one entry and none are ever removed. Weak references let
		 * fragments discarded by FragmentStatePagerAdapter be collected; their entries then return
		 * null and never match.
		 */
		private ArrayList<WeakReference<Fragment>> mCreatedFragments = new ArrayList<WeakReference<Fragment>>();
		
		public ImagePagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public int getCount() {
			if ( mImages != null ) {
				return mImages.size();
			} else {
				return mMyImages.size();
			} 
		}

		@Override
		public Fragment getItem(int position) {
			// A fresh ImageFragment per call. Its argument is either the stock image ID or the
			// edited image's page number, depending on the mode.
			Fragment imageFragment = new ImageFragment();
			Bundle args = new Bundle();
			if ( mImages != null ) {
				args.putInt(ImageFragment.IMAGE_PARAMETER, mImages.get(position));
			} else {
				int pageNum = mMyImages.get(position).getPage();
				
				args.putInt(ImageFragment.MY_IMAGE_PARAMETER, pageNum);
			}
			imageFragment.setArguments(args);
			
			addFragmentToList(imageFragment);
			
			return imageFragment;
		}
		
		/**
		 * Adds the Fragment to the list of fragments.
		 */
		private void addFragmentToList(Fragment fragment) {
			WeakReference<Fragment> ref = new WeakReference<Fragment>(fragment);
			mCreatedFragments.add(ref);
		}
	}


	@Override
	public boolean isFragmentValid(Fragment fragment) {
		boolean result = false;
		
		for (WeakReference<Fragment> ref : mImagePagerAdapter.mCreatedFragments ) {
			if ( ref.get() == fragment ) {
				result = true;
				break;
			}
		}
		
		return result;
	}
}
