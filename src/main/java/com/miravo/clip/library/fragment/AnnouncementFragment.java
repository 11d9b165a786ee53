/*
 * Shows one full-screen announcement image, whose address comes from the "url" argument. When that
 * argument is missing, the fragment asks the activity to go back at once. Tapping the image gives
 * haptic feedback when the view allows it, fades the image out over 500 ms, and then triggers the
 * activity's back navigation after the same delay. onEnable loads the image first and then sets up
 * the action bar and menu.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miravo.clip.library.R;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

public class AnnouncementFragment extends BaseFragment
{
    private ImageView mAnnouncement;
    
    public static AnnouncementFragment create(Bundle payload)
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        AnnouncementFragment fragment = new AnnouncementFragment();

        fragment.setArguments(payload);

        return(fragment);
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        View view;
        
        super.onCreateView(inflater,container,savedInstanceState);
        
        try{ General.Log.d(); }catch(Exception e){}
        
        // The splash layout is reused; its splash_image view holds the announcement.
        view = inflater.inflate(R.layout.splash,container,false);
        
        mAnnouncement = (ImageView)view.findViewById(R.id.splash_image);
        mAnnouncement.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                try{ General.Log.v(); }catch(Exception e){}
                
                try
                {
                    // Haptic feedback is optional: any exception it throws is only logged, so the
                    // fade and the back navigation still happen.
                    if(view.isHapticFeedbackEnabled())
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                catch(Exception e)
                {
                    try{ General.Log.w(e.getMessage()); }catch(Exception e1){}
                }
                
                General.fadeViewOut(mAnnouncement,500,true);
                
                // The 500 ms delay matches the fade length, so the screen is left only after the
                // image has faded out.
                new Handler().postDelayed(
                    new Runnable()
                    {
                        public void run()
                        {
                            getMainActivity().onBackPressed();
                        }
                    },
                    500);
            }
        });
        
        onEnable();
        
        return(view);
    }
    
    public void onEnable()
    {
        try{ General.Log.d(); }catch(Exception e){}
        
        loadPayload();
        
        configureActionBar();
        configureNavigationMenu();
    }
    
    public void onDisable()
    {
        try{ General.Log.d(); }catch(Exception e){}
    }
    
    private void loadPayload()
    {
        Bundle payload;
        
        try{ General.Log.v(); }catch(Exception e){}
        
        // Returns once the download has been requested. Missing arguments or a missing "url" fall
        // through to the back press below, which closes the announcement without showing anything.
        payload = getArguments();
        
        if(payload!=null)
        {
            String url;
            
            url = payload.getString("url");
            
            if(url!=null)
            {
                // -1 is passed for both size arguments, and the image comes from the shared image
                // manager, not the private one that the alarm screen uses.
                LocalModel.getSharedImageManager().download(url,-1,-1,mAnnouncement,null,null);
                
                return;
            }
        }
        
        getMainActivity().onBackPressed();
    }
    
    protected void onAppPreferencesChanged(String key,String value)
    {
    }
    
    protected void onNetworkAvailable()
    {
    }
    
    protected void onNetworkUnvailable()
    {
    }
    
    /**
     * Overridden with an empty body and no call to super, so opening an announcement leaves the
     * navigation drawer's items as they were.
     */
    protected void configureNavigationMenu()
    {
    }
}
