/*
 * Plays a video whose Uri arrives in the fragment arguments, with a standard media controller, and
 * starts playback as soon as the view is built. The home button pops the back stack on a handset
 * or finishes the hosting activity on a tablet.
 */
package com.obvetra.miniatlas.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvetra.miniatlas.R;

public class VideoFragment extends Fragment {
    private static final String BASE = VideoFragment.class.getCanonicalName();
    public static final String TAG = BASE + ".TAG";
    public static final String VIDEO_PARAMETER = BASE + ".VIDEO_PARAMETER";

    private Uri mVideoUri;
    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Uri is read once, so the arguments must carry it under VIDEO_PARAMETER before
        // creation.
        mVideoUri = getArguments().getParcelable(VIDEO_PARAMETER);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_layout, null);

        mVideoView = (VideoView)view.findViewById(R.id.video);
        mVideoView.setVideoURI(mVideoUri);

        mVideoView.setMediaController(new MediaController(getActivity()));
        mVideoView.requestFocus();
        // Playback starts here, each time the view is created.
        mVideoView.start();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reference is cleared with the view so the destroyed VideoView is not held.
        mVideoView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                onHome();
                // Home is always reported as handled, whichever branch onHome takes.
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void onHome() {
        if (getResources().getBoolean(R.bool.is_handset)) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }
}
