/*
 * Manages a single wake-up alarm: its time, its on/off switch and the station whose logo it shows.
 * When the view is created, restoreState reads the saved values from private shared preferences,
 * refreshes the display, and registers the alarm again through the Alarm helper before any
 * listeners exist. onEnable then attaches the click and toggle listeners. From then on, each
 * change the user makes goes through onOffCheckChanged, which re-resolves the station, saves the
 * state, re-registers the alarm, reports the set or unset event and switches the auto-start
 * receiver. The time picker's handler uses the time view's tag so that one dialog session applies
 * its chosen time only once.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlarmFragment extends BaseFragment
{
    /**
     * These two constants are not read anywhere in this fragment.
     */
    public static final String ACTION_ALARM = "com.miravo.radio.library.fragment.AlarmFragment.ACTION_ALARM";
    public static final String ALARM_TIME = "com.miravo.radio.library.fragment.AlarmFragment.ALARM_TIME";
    
    /**
     * Name of the preferences file that saveState writes and restoreState reads; each key below
     * lives in it.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.miravo.radio.station.activity.AudioPlayerActivity";
    
    public static final String ALARM_TIME_PREFERENCE = "AlarmFragment.ALARM_TIME_PREFERENCE";
    public static final String ALARM_ON_OFF_PREFERENCE = "AlarmFragment.ALARM_ON_OFF_PREFERENCE";
    public static final String ALARM_STATION_THUMBNAIL_PREFERENCE = "AlarmFragment.ALARM_STATION_THUMBNAIL_PREFERENCE";
    public static final String ALARM_STATION_CODE_PREFERENCE = "AlarmFragment.ALARM_STATION_CODE_PREFERENCE";
    
    /**
     * Fallback used by restoreState when no on/off value has been saved yet, so a fresh install
     * starts with the alarm off.
     */
    public static final boolean DEFAULT_ALARM_ON_OFF = false;
    
    private TextView mAlarmTime;
    private ToggleButton mEnableDisable;
    private TextView mAlarmMessage;
    private ImageView mAlarmStationThumbnail;
    
    private TextView mActionBarTitle;
    
    /**
     * Logo address and code of the station bound to the alarm. While the alarm is on and both are
     * set, refreshAlarmOwnership keeps them instead of taking the current feed's station.
     */
    private String mStationThumbnail = null;
    private String mStationCode = null;
    
    /**
     * Kept as a field so that TimePickHandler can hide the dialog after a time is chosen.
     */
    private TimePickerDialog mTimePickDialog = null;
    
    public static AlarmFragment create(Bundle payload)
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        AlarmFragment fragment = new AlarmFragment();

        fragment.setArguments(payload);

        return(fragment);
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        View view;
        
        super.onCreateView(inflater,container,savedInstanceState);
        
        try{ General.Log.d(); }catch(Exception e){}
        
        // The image view must be found before restoreState, because restoreState reaches
        // refreshAlarmOwnership, which downloads the logo into it.
        view = inflater.inflate(R.layout.alarm_fragment,container,false);
        
        mAlarmTime = (TextView)view.findViewById(R.id.alarm_time);
        mAlarmTime.setTypeface(LocalModel.getTypeface());
        mEnableDisable = (ToggleButton)view.findViewById(R.id.alarm_toggle);
        mEnableDisable.setTypeface(LocalModel.getTypeface());
        mAlarmMessage = (TextView)view.findViewById(R.id.alarm_message);
        mAlarmMessage.setTypeface(LocalModel.getTypeface());
        
        mAlarmStationThumbnail = (ImageView)view.findViewById(R.id.alarm_station_thumbnail);
        
        // Runs before onEnable attaches the toggle listener, so restoring the checked state does
        // not save state or send events.
        restoreState();
        
        onEnable();
        
        return(view);
    }
    
    public void onEnable()
    {
        try{ General.Log.d(); }catch(Exception e){}
        
        // Called before loadPayload, because configureActionBar assigns mActionBarTitle, which
        // loadPayload writes into.
        configureActionBar();
        configureNavigationMenu();
        
        loadPayload();
        
        mAlarmTime.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
                timeClicked(view);
            }
        });
        
        mEnableDisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                onOffCheckChanged(isChecked,true);
            }
        });
    }
    
    public void onDisable()
    {
        try{ General.Log.d(); }catch(Exception e){}
        
        // With the listener removed, later check changes, such as the one in TimePickHandler, no
        // longer save state or report events until onEnable runs again.
        mEnableDisable.setOnCheckedChangeListener(null);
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
        }
    }
    
    /**
     * userInteration is true for user actions: only then are the state saved, the alarm
     * re-registered and the set or unset event sent. restoreState passes false, so only the
     * display and the receiver change.
     */
    private void onOffCheckChanged(boolean isChecked,boolean userInteration)
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // Runs first, so that saveState below stores the station that was just resolved.
        refreshAlarmOwnership();
        
        if(userInteration)
        {
            saveState();
            
            // The event carries the time in 24-hour form from Alarm, whatever format is shown on
            // screen.
            if(isChecked)
                getMainActivity().eventAlarmSet(Alarm.get24HourSetTime(getActivity()));
            else
                getMainActivity().eventAlarmUnset(Alarm.get24HourSetTime(getActivity()));
        }
        
        if(isChecked)
        {
            mAlarmTime.setTextColor(getResources().getColor(R.color.color_dark_gray));
            mEnableDisable.setTextColor(getResources().getColor(R.color.color_dark_gray));
            
            mAlarmMessage.setText(String.format(getResources().getString(R.string.alarm_set),Alarm.getSetTime(getActivity())));
        }
        else
        {
            mAlarmTime.setTextColor(getResources().getColor(R.color.color_light_gray));
            mEnableDisable.setTextColor(getResources().getColor(R.color.color_light_gray));
            
            mAlarmMessage.setText(getResources().getString(R.string.alarm_off));
        }
        
        if(isChecked)
        {
            // Turns the auto-start receiver on only while the alarm is on, on every path through
            // this method, including the restore.
            MainActivity.configureAutoStartReceiver(true);
        }
        else
        {
            MainActivity.configureAutoStartReceiver(false);
        }
    }
    
    private void refreshAlarmOwnership()
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // The station is re-resolved when the alarm is off or when either saved value is missing,
        // so a running alarm stays tied to the station it was set with.
        if(mEnableDisable.isChecked()==false||mStationThumbnail==null||mStationCode==null)
        {
            mStationCode = LocalModel.getFeedStationCode();
            
            JSONObject json;
            
            // For a feed with several streams, the code stays the feed's code and only the logo
            // depends on whether the feed's last streamed station equals the primary one.
            // Otherwise both values come from the station menu JSON.
            if(resolveFeedHasMultipleStreams())
            {
                if(LocalModel.getPrimaryStreamingStationCode().equals(LocalModel.getLastStreamingStationCode(mStationCode)))
                    mStationThumbnail = General.getText(resolvePrimaryStreamingStationJSON(),"big_logo_url");
                else
                    mStationThumbnail = General.getText(resolveSecondaryStreamingStationJSON(),"big_logo_url");
            }
            else
            {
                json = resolveStationMenuJSON();
                mStationThumbnail = General.getText(json,"big_logo_url");
                mStationCode = General.getText(json,"feed_code");
            }
        }
        
        // -1 is passed for both size arguments of the image download.
        LocalModel.getPrivateImageManager().download(mStationThumbnail,-1,-1,mAlarmStationThumbnail,null,null);
    }

    private void timeClicked(View view)
    {
        try{ General.Log.v(); }catch(Exception e){}
        
        // The shown time is first changed to 24-hour form. The hour is the text before ':' and the
        // minutes are the text after it up to the first space, so "07:30 AM" gives 7 and 30.
        String time = Alarm.parseTime(true,mAlarmTime.getText().toString());
        String[] timeOfDay = time.split(":");
        String hours = timeOfDay[0];
        String mins = timeOfDay[1].split(" ")[0];
        
        mTimePickDialog = new TimePickerDialog(getActivity(),new TimePickHandler(),Integer.parseInt(hours),Integer.parseInt(mins),DateFormat.is24HourFormat(getActivity()));
        // Tag 0: the time chosen in this dialog has not been applied yet
        mAlarmTime.setTag(0);
        mTimePickDialog.show();
    }
    
    /**
     * Applies the time chosen in the dialog, reading the time view's tag so that the change is
     * acted on at most once per showing.
     */
    class TimePickHandler implements TimePickerDialog.OnTimeSetListener
    {
        public void onTimeSet(TimePicker view,int hourOfDay,int minute)
        {
            try{ General.Log.v(); }catch(Exception e){}
            
            // The chosen time is built unpadded, for example 7:05 becomes "7:5", and
            // Alarm.parseTime formats it for the device's 12- or 24-hour setting.
            mAlarmTime.setText(Alarm.parseTime(DateFormat.is24HourFormat(getActivity()),String.format("%d:%d",hourOfDay,minute)));
            
            // When the alarm is off, checking the toggle fires its listener, which saves and
            // reports through onOffCheckChanged. Tag 1 marks the time as applied.
            if(!mEnableDisable.isChecked())
            {
                mAlarmTime.setTag(1);
                mEnableDisable.setChecked(true);
            }
            else if(mAlarmTime.getTag()==null||((Integer)mAlarmTime.getTag()).intValue()==0)
            {
                mAlarmTime.setTag(1);
                mStationThumbnail = null;
                mStationCode = null;
                
                onOffCheckChanged(mEnableDisable.isChecked(),true);
            }
            
            mTimePickDialog.hide();
        }
    }
    
    private void saveState()
    {
        try{ General.Log.d(); }catch(Exception e){}
        
        String time;
        String hour;
        String mins;
        
        // The preferences file is opened in private mode, so it belongs to this app only.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE).edit();
        
        editor.putString(ALARM_TIME_PREFERENCE,mAlarmTime.getText().toString());
        editor.putBoolean(ALARM_ON_OFF_PREFERENCE,mEnableDisable.isChecked());
        
        // The station values are kept only while the alarm is on. Empty strings are stored when it
        // is off, and restoreState does not read them in that state.
        if(mEnableDisable.isChecked())
        {
            editor.putString(ALARM_STATION_THUMBNAIL_PREFERENCE,mStationThumbnail);
            editor.putString(ALARM_STATION_CODE_PREFERENCE,mStationCode);
        }
        else
        {
            editor.putString(ALARM_STATION_THUMBNAIL_PREFERENCE,"");
            editor.putString(ALARM_STATION_CODE_PREFERENCE,"");
        }
        
        // commit writes the values synchronously, so they are stored before Alarm.setAlarm runs
        // below.
        editor.commit();
        
        time = Alarm.parseTime(true,mAlarmTime.getText().toString());
        hour = time.split(":")[0];
        mins = time.split(":")[1].split(" ")[0];
        
        // Re-registers the alarm with the display text, the 24-hour hour and minutes, and the
        // on/off flag, so turning the alarm off also goes through this call.
        Alarm.setAlarm(getActivity(),mAlarmTime.getText().toString(),hour,mins,mEnableDisable.isChecked());
    }
    
    private void restoreState()
    {
        try{ General.Log.d(); }catch(Exception e){}
        
        String time;
        String hour;
        String mins;
        
        SharedPreferences preferences = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
        
        // The check is set while no listener is attached, so only the stored value changes here.
        mEnableDisable.setChecked(preferences.getBoolean(ALARM_ON_OFF_PREFERENCE,DEFAULT_ALARM_ON_OFF));
        
        if(mEnableDisable.isChecked())
        {
            // The station values are read only for an enabled alarm. When it is off, they stay
            // null and refreshAlarmOwnership takes them from the current feed.
            mStationThumbnail = preferences.getString(ALARM_STATION_THUMBNAIL_PREFERENCE,null);
            mStationCode = preferences.getString(ALARM_STATION_CODE_PREFERENCE,null);
        }
        
        // Passes false, so restoring the state refreshes the display and receiver without saving
        // again or sending set or unset events.
        onOffCheckChanged(mEnableDisable.isChecked(),false);
        
        mAlarmTime.setText(Alarm.getSetTime(getActivity()));
        
        time = Alarm.get24HourSetTime(getActivity());
        hour = time.split(":")[0];
        mins = time.split(":")[1].split(" ")[0];
        
        // The alarm is registered again on every view creation, using the stored time and on/off
        // flag.
        Alarm.setAlarm(getActivity(),mAlarmTime.getText().toString(),hour,mins,mEnableDisable.isChecked());
        
        getMainActivity().eventAlarmView();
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
    
    protected void configureActionBar()
    {
        super.configureActionBar();
        
        try{ General.Log.v(); }catch(Exception e){}
        
        // The colour resource is read as a string and parsed, so it must be in a form
        // Color.parseColor accepts.
        getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP);
        getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getActivity().getResources().getString(R.color.color_white))));
        getActionbar().setCustomView(R.layout.alarm_action_bar);
        
        mActionBarTitle = (TextView)getActionbar().getCustomView().findViewById(R.id.title);
        mActionBarTitle.setTypeface(LocalModel.getTypeface());
    }
    
    protected void configureNavigationMenu()
    {
        ArrayList<MenuDrawerItem> menuDrawerItems;
        
        try{ General.Log.v(); }catch(Exception e){}
        
        // An empty list leaves the navigation drawer with no items while the alarm screen is open.
        menuDrawerItems = new ArrayList<MenuDrawerItem>();
        
        getMainActivity().configureNavigationMenu(menuDrawerItems);
    }
}
