/*
 * Shows an account web page inside the app's web view and adapts the app around it. When the view
 * is created it sets up a plain white action bar with a title, clears the navigation menu, and
 * reads the optional title and address from the fragment arguments. It then builds the starting
 * address by adding the app key, device id and API version to the query, plus the saved sign-in
 * token when one exists. The page's sign-in, sign-out and close-modal callbacks hide the keyboard
 * or clear the web history, and can also end the session or return to the activity's initial
 * fragment.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;

import java.net.URLEncoder;
import java.util.ArrayList;

public class AccountWebFragment extends BaseWebViewFragment
{
    private TextView mActionBarTitle;
    
    /**
     * Address from the "url" argument; when it stays null or empty, onCreateView builds the
     * address from the mobileSettingsForm resource instead.
     */
    private String mURL;
    
    /**
     * The bundle may carry "title" and "url"; both are read later by loadPayload.
     */
    public static AccountWebFragment create(Bundle payload)
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        AccountWebFragment fragment = new AccountWebFragment();
        
        fragment.setArguments(payload);
        
        return fragment;
    }
    
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        View view;
        
        try{ General.Log.v(); }catch(Exception e){}
        
        // configureActionBar must run before loadPayload, because it assigns mActionBarTitle,
        // which loadPayload writes the title into.
        view = super.onCreateView(inflater,container,savedInstanceState);
        
        configureActionBar();
        configureNavigationMenu();
        
        loadPayload();
        
        try
        {
            String url;
            
            // The separator depends on whether a query already exists: "…/profile" becomes
            // "…/profile?app_key=K&device_id=D&api_version=3.6", while "…/profile?x=1" gets
            // "&app_key=…" added instead.
            if(mURL!=null&&mURL.length()>0)
            {
                url = String.format("%s%sapp_key=%s&device_id=%s&api_version=3.6",mURL,mURL.contains("?")?"&":"?",URLEncoder.encode(LocalModel.getAppKey(),"UTF-8"),URLEncoder.encode(LocalModel.getDeviceId_2(),"UTF-8"));
            }
            else
            {
                // The resolved resource string is used as a format pattern that receives the
                // URL-encoded app key and device id, in that order.
                url = String.format(MainActivity.resolveMAMSAppAuthHost(getMainActivity().getResources().getString(R.string.mobileSettingsForm)),URLEncoder.encode(LocalModel.getAppKey(),"UTF-8"),URLEncoder.encode(LocalModel.getDeviceId_2(),"UTF-8"));
            }
            
            // A missing token or the value "guest" leaves auth_token off, so the page opens
            // without a signed-in session.
            String authenticationToken = LocalModel.getSharedPreference("authentication_token",null);
            
            if(authenticationToken!=null&&!authenticationToken.equals("guest"))
                url = String.format("%s&auth_token=%s",url,URLEncoder.encode(LocalModel.getSharedPreference("authentication_token",""),"UTF-8"));
            
            // Reached only if every lookup and encoding above succeeded; any exception skips this
            // call, and no initial address is set.
            super.setInitialURL(url);
        }
        catch(Exception e){}
        
        onEnable();
        
        return(view);
    }
    
    private void loadPayload()
    {
        Bundle payload;
        
        try{ General.Log.v(); }catch(Exception e){}
        
        payload = getArguments();
        
        if(payload!=null)
        {
            String title;
            
            title = payload.getString("title");
            
            if(title!=null)
            {
                mActionBarTitle.setText(title.toUpperCase());
                mActionBarTitle.setSelected(true);
            }
            
            String url = payload.getString("url");
            
            if(url!=null)
                mURL = url;
        }
    }
    
    /**
     * Returns true when the back press is taken as handled. Unforced presses are first spent on
     * the web view's own history.
     */
    public boolean onBackPressed(boolean forced)
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // Not handled while the web view can still navigate back
        if(!forced)
        {
            if(goBack())
                return(false);
            else
                return(true);
        }
        
        // A forced press skips the web history and uses the base class's handling.
        return(super.onBackPressed(forced));
    }
    
    public void onEnable()
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        hideAudioPlayerBar();
        
        startMonitoringNetworkConnectivity();
    }
    
    protected void onCustomSignIn()
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // The keyboard is hidden only when some view holds focus, because its window token is
        // needed to dismiss the keyboard.
        View focus = getMainActivity().getCurrentFocus();
        
        if(focus!=null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(),0);
        }
        
        clearHistory();
    }
    
    protected void onCustomSignOut()
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // The session is ended first, then the web history is cleared, so that back navigation
        // cannot return to signed-in pages before the activity is told and leaves this screen.
        new SessionModelAdapter(null).signOut(true);
        
        clearHistory();
        
        getMainActivity().signedOut();
        getMainActivity().onBackPressed();
    }
    
    protected void onCustomCloseModal()
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // false is passed straight to the activity's displayInitialFragment when the page asks to
        // close.
        getMainActivity().displayInitialFragment(false);
    }
    
    protected void configureActionBar()
    {
        super.configureActionBar();
        
        try{ General.Log.v(); }catch(Exception e){}
        
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP);
        // The colour resource is read as a string and parsed, so it must resolve to a form
        // Color.parseColor accepts, such as "#RRGGBB".
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getMainActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.account_action_bar);
        
        mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        mActionBarTitle.setTypeface(LocalModel.getTypeface());
        
        // Turns off each of these activity actions, so none of them appear while the account page
        // is shown.
        getMainActivity().setClipListActionEnabled(false);
        getMainActivity().setSearchActionEnabled(false);
        getMainActivity().setOpenExternalActionEnabled(false);
        getMainActivity().setUpActionEnabled(false);
        getMainActivity().setOutputRadioToHeadphonesActionEnabled(false);
        getMainActivity().setOutputRadioToSpeakerActionEnabled(false);
        
        // Shows the action bar after 500 ms on the looper of the calling thread, rather than
        // during configuration.
        new Handler().postDelayed(
            new Runnable()
            {
                public void run()
                {
                    getActionbar().show();
                }
            },
            500);
    }
    
    protected void configureNavigationMenu()
    {
        ArrayList<MenuDrawerItem> menuDrawerItems;
        
        try{ General.Log.v(); }catch(Exception e){}
        
        menuDrawerItems = new ArrayList<MenuDrawerItem>();
        
        // An empty list leaves the navigation drawer with no items on this screen.
        getMainActivity().configureNavigationMenu(menuDrawerItems);
    }
}
