package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * Shows one podcast episode described by the arguments bundle and plays it through the main
 * activity. The play/pause icon and mPodcastPaused change only when a player mode preference
 * change arrives, not when the button is tapped.
 */
public class PodcastDetailFragment extends BaseFragment
{
    // The podcast fragment view
    private View mPodcastFragmentView = null;
    // The thumbnail
    private ImageView mThumbnail = null;
    // The stream button
    private TextView mStreaming = null;
    // The podcast category title
    private TextView mActionBarTitle = null;
    // The podcast feed title
    private TextView mTitle = null;
    // The podcast feed subtitle
    private TextView mSubtitle = null;
    // The podcast feed description
    private TextView mDescription = null;
    // The progress bar control
    private ProgressBar mProgressBar = null;

    // The podcast feed category passed in on load, if null no category has been specified
    private String mCategory = null;

    // The container background color representing the color received on load (if specified)
    private String mBackgroundColor = null;
    // The container text color representing the color received on load (if specified)
    private String mTextColor = null;

    // The podcast feed publication date
    private String mPubDate = null;
    // The podcast feed audio source url
    private String mURL = null;
    // The flag indicating whether the podcast is currently paused
    private boolean mPodcastPaused = true;

    /**
     * Arguments are only stored here and are read later by loadPayload.
     */
    public static PodcastDetailFragment create(Bundle args)
    {
        try { General.Log.v(); } catch(Exception e) {};
        PodcastDetailFragment fragment = new PodcastDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Pass creation information to base class
        super.onCreateView(inflater, container, savedInstanceState);
        try { General.Log.v(); }
        catch(Exception e) {}
        // Inflate the podcast fragment view
        mPodcastFragmentView = inflater.inflate(R.layout.podcast_detail_fragment, container, false);
        // Must run before loadPayload in onViewCreated, which writes into mTitle, mSubtitle,
        // mDescription, mThumbnail and mStreaming and would throw on null fields.
        initializeControls();
        return mPodcastFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Pass creation post processing to base class
        super.onViewCreated(view, savedInstanceState);
        try { General.Log.v(); }
        catch(Exception e) {}
        // Loads the payload before onEnable because configureActionBar reads mCategory,
        // mBackgroundColor and mTextColor.
        loadPayload();
        onEnable();
    }

    @Override
    public void onEnable()
    {
        // Runs from onViewCreated and on each re-enable. It pairs with onDisable, so preference
        // changes reach onAppPreferencesChanged only while enabled.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Hide the audio player bar
        hideAudioPlayerBar();
        // Configure our custom action bar
        configureActionBar();
        // Generate the navigation menu items
        configureNavigationMenu();
        // Start monitoring the app preferences
        startMonitoringAppPreferences();
    }

    @Override
    public void onDisable()
    {
        // Stops preference delivery so a disabled fragment does not update its button or hide the
        // busy view.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Stop monitoring the app preferences
        stopMonitoringAppPreferences();
    }

    // Function responsible for loading the bundle passed into the fragment by the application
    private void loadPayload()
    {
        try { General.Log.v(); }
        catch(Exception e) {}
        // Get the payload bundle
        Bundle args = getArguments();
        // Ensure the bundle is valid
        if(args != null)
        {
            // Get the category parameter, if present store it
            String category = args.getString("category");
            // If no category is given, mCategory stays null and the action bar title falls back to
            // "Podcasts".
            if(category != null) mCategory = category;

            // Get the title parameter, if present display it
            String title = args.getString("title");
            // If the title is missing, the layout's text stays. initializeState later sends
            // whatever this view shows to startPodcast.
            if(title != null) mTitle.setText(title);

            // Get the subtitle parameter, if present display it
            String subTitle = args.getString("subtitle");
            if(subTitle != null) mSubtitle.setText(subTitle);

            // Get the description parameter, if present display it
            String description = args.getString("description");
            if(description != null) mDescription.setText(description);

            // Get the image parameter, if present use it as the image source, otherwise fall back to the station logo
            String image = args.getString("image");
            // With no episode image, the station menu's "big_logo_url" is shown instead.
            if(image != null) LocalModel.getPrivateImageManager().download(image, -1, -1, mThumbnail, null, null);
            else LocalModel.getPrivateImageManager().download(General.getText(LibraryFragment.resolveStationMenuJSON(), "big_logo_url"), -1, -1, mThumbnail, null, null);

            // Get the background color parameter, if valid and not empty set the color as the view background
            String backgroundColor = args.getString("background_color");
            // A blank or whitespace-only value counts as absent. A value with no '#' anywhere gets
            // one prefixed, so "FF8800" becomes "#FF8800". The result must parse with
            // Color.parseColor, or its IllegalArgumentException propagates out of onViewCreated.
            if((backgroundColor != null) && (backgroundColor.trim().length() > 0))
            {
                // Prefix a hash character if the color lacks one
                if(!backgroundColor.contains("#")) backgroundColor = String.format("#%s", backgroundColor);
                // Kept so configureActionBar can apply the same color to the action bar on every
                // onEnable.
                mBackgroundColor = backgroundColor;
                mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
            }

            // Get the text color parameter, if valid and not empty set the color as the view text color
            String textColor = args.getString("text_color");
            if((textColor != null) && (textColor.trim().length() > 0))
            {
                // Prefix a hash character if the color lacks one
                if(!textColor.contains("#")) textColor = String.format("#%s", textColor);
                // The play/pause icon takes the text color too, so it stays visible on the custom
                // background.
                mTextColor = textColor;
                mStreaming.setTextColor(Color.parseColor(mTextColor));
                mTitle.setTextColor(Color.parseColor(mTextColor));
                mSubtitle.setTextColor(Color.parseColor(mTextColor));
                mDescription.setTextColor(Color.parseColor(mTextColor));
            }

            // Get the pubdate parameter, if present store it
            String pubDate = args.getString("pubdate");
            if(pubDate != null) mPubDate = pubDate;

            // Get the url parameter, if present store it
            String url = args.getString("url");
            // If no url is given, mURL stays null and is still passed to startPodcast on the first
            // tap.
            if(url != null) mURL = url;
        }
    }

    /**
     * Stops playback before leaving, so the episode does not keep playing after this screen is
     * gone.
     */
    @Override
    public boolean onBackPressed(boolean force)
    {
        try { General.Log.v(); }
        catch(Exception e) {}
        // Stop the podcast from playing
        getMainActivity().stopPodcast();
        // Pass execution to base class(es)
        return (super.onBackPressed(force));
    }

    // Function responsible for initializing our controls residing in our podcast detail layout
    private void initializeControls()
    {
        try { General.Log.v(); }
        catch(Exception e) {}
        // Get the thumbnail image view control
        mThumbnail = (ImageView) mPodcastFragmentView.findViewById(R.id.thumbnail);
        // Get the stream/play button
        mStreaming = (TextView) mPodcastFragmentView.findViewById(R.id.stream);
        // Set the font as our custom application font
        mStreaming.setTypeface(LocalModel.getClipAppTypeface());
        // Set the button initially to display the the 'Play' icon
        mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play));
        // Set the play icon size
        mStreaming.setTextSize(60);
        // Set the play/pause icon button listener
        mStreaming.setOnClickListener(new View.OnClickListener()
        {
            /** @see android.view.View.OnClickListener#onClick(android.view.View) */
            @Override
            public void onClick(View v)
            {
                // The first tap starts playback. Later taps resume or pause depending on
                // mPodcastPaused. The progress bar and busy view stay up until
                // onAppPreferencesChanged receives the next player mode and hides them.
                try { General.Log.v(); }
                catch(Exception e) {};
                // Let the selected view perform haptic feedback
                if(v.isHapticFeedbackEnabled()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Is the audio player started, if not then start
                if(!getMainActivity().isPodcastStarted())
                {
                    // Initialize the selected podcast
                    initializeState();
                }
                else
                {
                    // Set the progress bar as visible
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Show the busy view
                    BusyView.Show(getMainActivity(), null);
                    // Whether to resume or pause the audio player service
                    if(mPodcastPaused) getMainActivity().resumeAudioService(); // Resume
                    else getMainActivity().pauseAudioService(); // Pause
                }
            }
        });

        // Get the feed title text control
        mTitle = (TextView) mPodcastFragmentView.findViewById(R.id.feed_title);
        // Set the font as our custom application font
        mTitle.setTypeface(LocalModel.getTypeface());
        // The selected state is what lets a marquee TextView scroll long text, the same as for the
        // action bar title.
        mTitle.setSelected(true);

        // Get the feed subtitle text control
        mSubtitle = (TextView) mPodcastFragmentView.findViewById(R.id.feed_subtitle);
        // Set the font as our custom application font
        mSubtitle.setTypeface(LocalModel.getTypeface());
        mSubtitle.setSelected(true);

        // Get the feed description text control
        mDescription = (TextView) mPodcastFragmentView.findViewById(R.id.feed_description);
        // Set the font as our custom application font
        mDescription.setTypeface(LocalModel.getTypeface());
        mDescription.setSelected(true);

        // Get the progress bar
        mProgressBar = (ProgressBar) mPodcastFragmentView.findViewById(R.id.progress_bar);
        // Set the progress control to be not visible
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    // Function responsible for starting playback of the selected podcast
    private void initializeState()
    {
        // Sends the displayed subtitle and title, in that order, and always the station big logo
        // rather than the episode image.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Show the progress bar
        mProgressBar.setVisibility(View.VISIBLE);
        // Show the busy view
        BusyView.Show(getMainActivity(), true, null);
        // Start the podcast feed
        getMainActivity().startPodcast(mURL, mCategory, String.valueOf(mSubtitle.getText()), String.valueOf(mTitle.getText()), mPubDate, General.getText(LibraryFragment.resolveStationMenuJSON(), "big_logo_url"));
    }

    // Function responsible for handling application preference changes
    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {
        // Reacts only to the player mode key. key must not be null, and value must not be null
        // when key is the player mode key, or equals throws.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Check if the preference key indicates a player mode change
        if(key.equals("com.miravo.audio.library.service.AudioPlayerService.ACTION_PLAYER_MODE"))
        {
            // Set the progress control to be invisible
            mProgressBar.setVisibility(View.INVISIBLE);
            // Is the busy view visible
            if(BusyView.isShowing()) BusyView.Hide();
            // Determine and handle the player mode change according to its value
            if(!value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_STARTED") && !value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RESUMED") && !value.equals("com.miravo.audio.library.service.AudioPlayerService.PLAYER_MODE_RETRYING"))
            {
                // Every mode other than started, resumed or retrying counts as paused, so the next
                // tap resumes and the button offers play.
                mPodcastPaused = true;
                mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_play));
            }
            else
            {
                // Retrying counts as playing, so the button offers pause while the service
                // retries.
                mPodcastPaused = false;
                mStreaming.setText(getMainActivity().getResources().getString(R.string.icon_pause));
            }
        }
    }

    // Function responsible for handling notification for network availability
    @Override
    protected void onNetworkAvailable()
    {}

    // Function responsible for handling notification for networks unavailability
    @Override
    protected void onNetworkUnvailable()
    {}

    // Function responsible for configuring and creating our custom action bar
    @Override
    protected void configureActionBar()
    {
        // Pass the action bar configuration up the chain of inheritance
        super.configureActionBar();
        // The base configuration runs first. The white background is then replaced by
        // mBackgroundColor when one was loaded.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Set the flags for showing home, home as up and using a custom view
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        // Set the action bar background color
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        // Set our action bar layout
        getActionbar().setCustomView(R.layout.podcast_action_bar);
        // Get the menu title control
        mActionBarTitle = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
        // Set the custom font for the menu title text control
        mActionBarTitle.setTypeface(LocalModel.getTypeface());
        // Initialize the action bar textview
        if(mCategory != null) mActionBarTitle.setText(mCategory);
        else mActionBarTitle.setText("Podcasts");
        // Set the menu title control to horizontally scroll long paragraphs (if necessary)
        mActionBarTitle.setSelected(true);
        // Finally, check if a custom background and text color has been specified
        if(mBackgroundColor != null)
        {
            // Set the action bar background color
            getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBackgroundColor)));
            // Set the action bar text background color
            mActionBarTitle.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
        }
        // Set the action bar text color
        if(mTextColor != null) mActionBarTitle.setTextColor(Color.parseColor(mTextColor));
        // Set the Clip List action flag as disabled
        getMainActivity().setClipListActionEnabled(false);
        // Set the Search action flag as disabled
        getMainActivity().setSearchActionEnabled(false);
        // Set the Open External action flag as disabled
        getMainActivity().setOpenExternalActionEnabled(false);
        // Set the Up action flag as disabled
        getMainActivity().setUpActionEnabled(false);
        // Set the Output Radio To Headphones action flag as disabled
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        // Set the Output Radio To Speaker action flag as disabled
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        // Show the action bar
        getActionbar().show();
    }

    // Function responsible for configuring and setting up the navigation menu
    @Override
    protected void configureNavigationMenu()
    {
        // An empty list leaves the navigation drawer with no items on this screen.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Declare and create an empty list of main menu items
        ArrayList<MenuDrawerItem> menuItems = new ArrayList<MenuDrawerItem>();
        // Populate the main menu drawer
        getMainActivity().configureNavigationMenu(menuItems);
    }
}
