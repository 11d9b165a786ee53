package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.PodcastFeedViewAdapter;
import com.miravo.clip.library.utility.IPodcastCallback;
import com.miravo.clip.library.utility.Podcast;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.clip.library.view.PodcastFeedCell;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Lists the items of one podcast feed, fetched by Podcast and delivered through onPodcasts.
 * Tapping an item opens the detail fragment with that item's metadata and this feed's colors.
 */
public class PodcastFeedFragment extends BaseFragment implements IPodcastCallback
{
    // The podcast fragment view
    private View mPodcastFragmentView = null;
    // The podcast list view
    private View mPodcastListView = null;
    // The list view
    private ListView mPodcastList = null;
    // Our custom Podcast feed list view adapter
    private PodcastFeedViewAdapter mPodcastFeedListViewAdapter = null;
    // The podcast category title
    private TextView mActionBarTitle = null;
    // The progress bar control
    private ProgressBar mProgressBar = null;

    // The podcast feed category passed in on load, if null no category has been specified
    private String mCategory = null;
    // The podcast feed title passed in on load, if null no title has been specified
    private String mTitle = null;
    // The container background color representing the color received on load (if specified)
    private String mBackgroundColor = null;
    // The container text color representing the color received on load (if specified)
    private String mTextColor = null;

    // The podcast feed entity responsible for obtaining the podcast feeds
    private Podcast mPodcast = null;
    // The podcast feed name of the podcast adapter if specified
    private String mPodcastClassName = null;

    /**
     * Arguments are only stored here and are read later by loadPayload on each enable.
     */
    public static PodcastFeedFragment create(Bundle args)
    {
        try { General.Log.v(); } catch(Exception e) {};
        PodcastFeedFragment fragment = new PodcastFeedFragment();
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
        mPodcastFragmentView = inflater.inflate(R.layout.podcast_feed_fragment, container, false);
        // Controls first, then state: initializeState attaches the click listener to mPodcastList,
        // and loadPayload in onEnable needs the adapter and progress bar.
        initializeControls();
        initializeState();
        return mPodcastFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Pass creation post processing to base class
        super.onViewCreated(view, savedInstanceState);
        try { General.Log.v(); }
        catch(Exception e) {}
        onEnable();
    }

    /**
     * Runs on every enable, including a return from the detail screen. It stops any playing
     * podcast and refetches the feed each time.
     */
    @Override
    public void onEnable()
    {
        try { General.Log.v(); } catch(Exception e) {};

        // Hide the audio player bar
        hideAudioPlayerBar();
        // Stop any podcast from playing
        getMainActivity().stopPodcast();
        // Load the payload bundle passed to fragment
        loadPayload();
        // Configure our custom action bar
        configureActionBar();
        // Generate the navigation menu items
        configureNavigationMenu();
        // Notify the dataset adapter that the underlying data has been updated
        mPodcastFeedListViewAdapter.notifyDataSetChanged();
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
            if(category != null) mCategory = category;

            // Get the title parameter, if present store it
            String title = args.getString("title");
            if(title != null) mTitle = title;

            // Get the background color parameter, if valid and not empty set the color as the view background
            String backgroundColor = args.getString("background_color");
            // A blank value counts as absent. A value with no '#' anywhere gets one prefixed, so
            // "FF8800" becomes "#FF8800". The adapter gets the color too, so cells match the
            // container.
            if((backgroundColor != null) && (backgroundColor.trim().length() > 0))
            {
                // Prefix a hash character if the color lacks one
                if(!backgroundColor.contains("#")) backgroundColor = String.format("#%s", backgroundColor);
                mBackgroundColor = backgroundColor;
                mPodcastFragmentView.setBackground(new ColorDrawable(Color.parseColor(mBackgroundColor)));
                mPodcastFeedListViewAdapter.setBackgroundColor(mBackgroundColor);
            }

            // Get the text color parameter, if valid and not empty set the color as the view text color
            String textColor = args.getString("text_color");
            // Only the adapter gets the text color here. The action bar title gets it in
            // configureActionBar.
            if((textColor != null) && (textColor.trim().length() > 0))
            {
                // Prefix a hash character if the color lacks one
                if(!textColor.contains("#")) textColor = String.format("#%s", textColor);
                mTextColor = textColor;
                mPodcastFeedListViewAdapter.setTextColor(mTextColor);
            }

            // Get the url parameter, if present, load the podcast feed items
            String url = args.getString("url");
            // Without a url nothing is fetched and the list keeps its current items. The progress
            // bar shown here is hidden only in onPodcasts.
            if(url != null)
            {
                // Show the progress circular progress bar
                mProgressBar.setVisibility(View.VISIBLE);
                // Create the podcast feed entity as required
                if(mPodcast == null) mPodcast = new Podcast(this);
                // Finally load the podcast url feed items
                mPodcast.fetchPodcasts(getActivity().getBaseContext(), mPodcastClassName, url);
            }
        }
    }

    @Override
    public void onDisable()
    {
        // This fragment starts no preference monitoring, so there is nothing to stop.
        try { General.Log.v(); } catch(Exception e) {};
    }

    // Function responsible for initializing our controls residing in our podcast feed layout
    private void initializeControls()
    {
        try { General.Log.v(); }
        catch(Exception e) {}
        // Get the inflated podcast view layout
        mPodcastListView = (View) mPodcastFragmentView.findViewById(R.id.podcast_list);
        // Create a new instance of our Podcast Feed view adapter
        mPodcastFeedListViewAdapter = new PodcastFeedViewAdapter(getMainActivity(), R.id.podcastlist);

        // Create an empty footer view
        ImageView emptyFooter = new ImageView(getMainActivity());
        // Set the background source of the empty list footer view to be our custom image
        emptyFooter.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_footer));
        // Set the empty footer view to be invisible
        emptyFooter.setAlpha(0);
        // INVISIBLE rather than GONE, so the footer still takes up the drawable's height as blank
        // space after the last item.
        emptyFooter.setVisibility(View.INVISIBLE);

        // Get the list view from the inflated podcast list layout
        mPodcastList = (ListView) mPodcastListView.findViewById(R.id.podcastlist);
        // Disable the divider above the footer
        mPodcastList.setFooterDividersEnabled(false);
        // Finally set the footer for the list view
        mPodcastList.addFooterView(emptyFooter);

        // Set the list view divider color
        mPodcastList.setDivider(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_light_gray))));
        // Set the list view divider height
        mPodcastList.setDividerHeight(1);
        // Set the list adapter
        mPodcastList.setAdapter(mPodcastFeedListViewAdapter);

        // Get the progress bar
        mProgressBar = (ProgressBar) mPodcastFragmentView.findViewById(R.id.progress_bar);

        // Obtain the podcast adapter name from the application resources
        mPodcastClassName = getActivity().getBaseContext().getResources().getString(R.string.podcastAdapterName);
    }

    // Function responsible for initializing the state of this fragment
    private void initializeState()
    {
        try { General.Log.v(); }
        catch(Exception e) {}
        // Taps on the footer also reach this listener. The cast to PodcastFeedCell then fails and
        // the catch only logs it, leaving the list shown.
        mPodcastList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View podcastCell, int position, long id)
            {
                try { General.Log.v(); }
                catch(Exception e) {}
                try
                {
                    // Cast the podcast cell as our podcast feed cell type
                    PodcastFeedCell selectedPodcast = (PodcastFeedCell)podcastCell;
                    // Set the selected podcast cell as selected
                    selectedPodcast.setSelected();
                    // Does the selected cell have haptic feedback enabled
                    if(selectedPodcast.isHapticFeedbackEnabled()) selectedPodcast.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    // Construct the bundle which includes the metadata belonging to the selected podcast feed
                    Bundle podcastPayload = new Bundle();
                    // The category is whatever the action bar title shows: the category, the feed
                    // title, or "Podcasts".
                    podcastPayload.putString("category", String.valueOf(mActionBarTitle.getText()));
                    podcastPayload.putString("title", selectedPodcast.getTitle());
                    podcastPayload.putString("subtitle", selectedPodcast.getSubtitle());
                    podcastPayload.putString("description", selectedPodcast.getDescription());
                    podcastPayload.putString("image", selectedPodcast.getImage());
                    podcastPayload.putString("pubdate", selectedPodcast.getPubDate());
                    podcastPayload.putString("url", selectedPodcast.getURL());
                    // Colors are passed only when set, already prefixed with '#', so the detail
                    // screen parses them unchanged.
                    if(mBackgroundColor != null) podcastPayload.putString("background_color", mBackgroundColor);
                    if(mTextColor != null) podcastPayload.putString("text_color", mTextColor);
                    // Launch the podcast detail fragment
                    getMainActivity().displayPodcastDetailFragment(podcastPayload);
                }
                catch(Exception e)
                {
                    try { General.Log.w(e.getMessage()); }
                    catch(Exception ex) {}
                }
            }
        });
    }

    // Function responsible for receiving the podcast categories
    @Override
    public void onCategories(Vector<JSONObject> categories)
    {
        // NOT USED BY THE PODCAST FEED
    }

    // Function responsible for receiving the podcast feed items
    @Override
    public void onPodcasts(Vector<JSONObject> podcasts)
    {
        // Replaces the whole list. A null or empty result leaves it empty. The progress bar is
        // hidden in every case.
        try { General.Log.v(); }
        catch(Exception e) {}
        // Clear the currently loaded podcast feeds from the list
        mPodcastFeedListViewAdapter.clear();
        // Do we have any podcasts to add
        if((podcasts != null) && (podcasts.size() > 0))
            // Add the podcast feeds to the list adapter
            for(JSONObject feed : podcasts) mPodcastFeedListViewAdapter.add(feed);
        // Notify the dataset adapter that the underlying data has been updated
        mPodcastFeedListViewAdapter.notifyDataSetChanged();
        // Set the progress control to be not visible
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    // Function responsible for handling application preference changes
    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {}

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
        // The title falls back from category to feed title to "Podcasts". Colors loaded by
        // loadPayload override the white default.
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
        else if(mTitle != null) mActionBarTitle.setText(mTitle);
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
