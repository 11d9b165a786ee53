/*
 * Shows a compact streaming panel with a station thumbnail, a scrolling title and a play/stop
 * glyph button, and passes the user's taps on it to the main activity. onCreateView inflates the
 * layout, then initializeControls looks up the views and initializeState wires the panel's touch
 * listener. That order matters because the second step uses a view found by the first. Callers
 * then push state in through setStreamingTitle, setStationThumbnail and setStreaming, which write
 * straight into those views, so they can only run after onCreateView has returned.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.Ifragment.IStreamingPlayerFragment;
import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

public class StreamingPlayerFragment extends BaseFragment implements IStreamingPlayerFragment {

    /**
     * Last title passed to setStreamingTitle; null means the label shows the resolved current
     * station name instead.
     */
    private String mStreamingTitle = null;

    private View mStreamingFragmentView;

    private View mStreamingPanel;
    private ImageView mThumbnail;
    private TextView mTitle;
    private TextView mStreamingButton;

    private boolean mEnabled = true;
    private boolean mStreaming = false;
    private boolean mProgress = false;

    public static StreamingPlayerFragment create(Bundle params) {
        try {
            // Logging sits in its own try/catch so that any exception it throws is swallowed and
            // never stops the surrounding method; the same pattern repeats throughout.
            General.Log.v();
        } catch (Exception ex) {
        }

        StreamingPlayerFragment fragment = new StreamingPlayerFragment();
        fragment.setArguments(params);

        return (fragment);
    }

    @Override
    public View onCreateView(LayoutInflater factory, ViewGroup parent, Bundle savedInstanceState) {
        View fragmentView = null;

        super.onCreateView(factory, parent, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The layout is inflated without attaching it to parent, because the fragment framework
        // adds the returned view itself.
        mStreamingFragmentView = factory.inflate(R.layout.streaming_player_fragment, parent, false);

        // initializeControls must run first: initializeState reads mStreamingPanel, which is still
        // null until initializeControls assigns it.
        initializeControls();
        initializeState();

        fragmentView = mStreamingFragmentView;

        return (fragmentView);
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDisable() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value) {

    }

    @Override
    protected void onNetworkAvailable() {

    }

    @Override
    protected void onNetworkUnvailable() {

    }

    private void initializeControls() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mStreamingPanel = (View) mStreamingFragmentView.findViewById(R.id.streaming_panel);
        mThumbnail = (ImageView) mStreamingFragmentView.findViewById(R.id.thumbnail);
        mTitle = (TextView) mStreamingFragmentView.findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypeface());
        // Marking the title selected is what lets a TextView with marquee ellipsizing scroll a
        // long title.
        mTitle.setSelected(true);

        mStreamingButton = (TextView) mStreamingFragmentView.findViewById(R.id.stream);
        mStreamingButton.setTypeface(LocalModel.getClipAppTypeface());
        // The first glyph mirrors the activity's current streaming state, showing the stop icon
        // while streaming and the play icon otherwise; setStreaming keeps it in sync afterwards.
        mStreamingButton.setText(getMainActivity().isFragmentStreaming() ?
            getMainActivity().getResources().getString(R.string.icon_stop) :
            getMainActivity().getResources().getString(R.string.icon_play));
        // setTextSize(float) takes scaled pixels, so the glyph grows with the user's font-size
        // setting.
        mStreamingButton.setTextSize(45);
        mStreamingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    General.Log.v();
                } catch (Exception ex) {
                }

                // The click only reports the press to the activity; the button label does not
                // change until setStreaming is called.
                getMainActivity().onStreamingButtonPressed(true);
            }
        });
    }

    private void initializeState() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mStreamingPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    General.Log.v();
                } catch (Exception ex) {
                }

                // This runs for every touch event delivered to the panel, such as the down and up
                // of one tap, not only once per completed tap.
                getMainActivity().streamingButtonPressed();

                // Returning false leaves the event unconsumed, so the panel's own touch handling
                // still runs after this listener.
                return false;
            }
        });

    }

    public String getStreamingTitle() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mStreamingTitle;
    }

    public void setStreamingTitle(String streamingTitle) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mStreamingTitle = streamingTitle;

        // A non-null title is shown as given; with null, for example after a stream ends, the
        // label falls back to resolveCurrentStationName().
        if (streamingTitle != null) {
            mTitle.setText(streamingTitle);
        } else {
            mTitle.setText(resolveCurrentStationName());
        }
    }

    public void setStationThumbnail(String uri) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The image manager loads the image at uri into mThumbnail; this needs the view from
        // onCreateView to exist.
        LocalModel.getPrivateImageManager().download(uri, -1, -1, mThumbnail, null, null);
    }

    public boolean isEnabled() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mEnabled = enabled;
    }

    public boolean isStreaming() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mStreaming;
    }

    public void setStreaming(boolean streaming) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mStreaming = streaming;

        // The label is rebuilt from the new flag: true shows the stop icon, false the play icon.
        mStreamingButton.setText(mStreaming ? getMainActivity().getResources().getString(R.string.icon_stop) : getMainActivity().getResources().getString(R.string.icon_play));
    }

    public boolean isProgress() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        return mProgress;
    }

    public void setProgress(boolean progress) {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        mProgress = progress;
    }

    @Override
    protected void configureNavigationMenu() {
        try {
            General.Log.v();
        } catch (Exception ex) {
        }

        // The list stays empty, so the drawer gets no entries specific to this fragment.
        ArrayList<MenuDrawerItem> menuItemsOutputRadio = new ArrayList<MenuDrawerItem>();

        getMainActivity().configureNavigationMenu(menuItemsOutputRadio);
    }

}
