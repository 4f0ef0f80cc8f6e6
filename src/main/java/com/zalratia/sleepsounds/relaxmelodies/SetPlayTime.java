/*
 * Shows a bottom popup for the sleep timer and stops current playback when it opens. The Hours and
 * Minutes buttons open a dialog list. A pick there only updates the pending hours/minutes fields
 * of this object. ON copies those fields into the activity's PlayTime, switches the player window
 * to loop mode, and sets its timeout in minutes. OFF clears the setting and cancels the player's
 * timers. Both ON and OFF then refresh the two fragments and the timer image.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;

/**
 * Class PopupWindow show when user click "setPlayTime"
 */
public class SetPlayTime {
    private MainActivity activity;
    private int widthScreen;
    private int heightScreen;
    private PopupWindow pwSetPlayTime;
    /**
     * These are pending choices from the dialog lists, defaulting to 0 h 5 min, so pressing ON
     * without picking anything sets a five-minute timeout; only ON copies them into thePlayTime.
     */
    private int hours;
    private int minutes;      

    
    /**
     * constructor initialize default hours and minutes
     */
    public SetPlayTime(MainActivity activity) {
        this.activity = activity;
        this.hours = 0;
        this.minutes = 5;
    }
    
    /**
     * getters hour minutes
     * @return
     */
    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }   
    
    public void setPlayTime() {
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View setTimeScreen = inflater.inflate(R.layout.setplaytime_screen, null);

        pwSetPlayTime = new PopupWindow(activity);
        widthScreen = activity.getResources().getDisplayMetrics().widthPixels;
        heightScreen = activity.getResources().getDisplayMetrics().heightPixels;
        pwSetPlayTime.setContentView(setTimeScreen);
        pwSetPlayTime.setWidth(widthScreen);
        // The popup spans the full width and a fifth of the height, e.g. 384 px on a 1920 px tall
        // screen.
        pwSetPlayTime.setHeight(heightScreen / 5);
        pwSetPlayTime.setFocusable(true);
        pwSetPlayTime.setBackgroundDrawable(null);
        pwSetPlayTime.setAnimationStyle(R.style.AnimationPopupSetPlayTime);
        pwSetPlayTime.showAtLocation(setTimeScreen, Gravity.BOTTOM, 0, 0);
        // Playback is stopped as soon as the popup is shown.
        activity.playWindow.stopSound();
        
        // The content view must be focusable in touch mode to receive key events, which the
        // back-key listener below needs.
        pwSetPlayTime.getContentView().setFocusableInTouchMode(true);
        pwSetPlayTime.getContentView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first key-down of Back closes the popup; repeats and key-ups are
                // ignored, and other keys return false so they pass on.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                    pwSetPlayTime.dismiss();
                    return true;
                }
                return false;
            }
        });
        

        ImageView imgvON = (ImageView) setTimeScreen.findViewById(R.id.imgvON);
        ImageView imgvOFF = (ImageView) setTimeScreen.findViewById(R.id.imgvOFF);
        ImageView imgvHours = (ImageView) setTimeScreen.findViewById(R.id.imgvHours);
        ImageView imgvMinutes = (ImageView) setTimeScreen.findViewById(R.id.imgvMinutes);
        LinearLayout layout = (LinearLayout)setTimeScreen.findViewById(R.id.llTime);

        View.OnClickListener imgvClick = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.imgvON:
                    // Only here do the pending hours and minutes become the stored setting.
                    activity.thePlayTime.setOn(true);
                    activity.thePlayTime.setPlayTimeHour(hours);
                    activity.thePlayTime.setPlayTimeMinute(minutes);
                    pwSetPlayTime.dismiss();
                    Toast t =
                            Toast.makeText(activity, "Loop in: " + activity.thePlayTime.getPlayTimeHour() + " hours " + activity.thePlayTime.getPlayTimeMinute() + " minutes",
                                    Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    activity.playWindow.setLoop(activity.thePlayTime.isOn());
                    // The timeout is in minutes, e.g. 1 h 30 min gives 90, which PlaySoundWindow
                    // counts in one-minute ticks.
                    activity.playWindow.setTimeOut(hours * 60 + minutes);
                    
                    activity.getListenFragment().refresh();
                    activity.getMixFragment().refresh();
                    activity.setImageTimer();
                    break;
                case R.id.imgvOFF:
                    activity.thePlayTime.setOn(false);
                    activity.thePlayTime.setPlayTimeHour(0);
                    activity.thePlayTime.setPlayTimeMinute(0);
                    Toast t2 = Toast.makeText(activity, "No loop!", Toast.LENGTH_SHORT);
                    t2.setGravity(Gravity.CENTER, 0, 0);
                    t2.show();
                    pwSetPlayTime.dismiss();
                    activity.playWindow.setLoop(activity.thePlayTime.isOn());
                    // cancelTimer ends the loop polling and the minute countdown of the current
                    // play, and the stored setting drops back to off and 0:00.
                    activity.playWindow.cancelTimer();
                    activity.getListenFragment().refresh();
                    activity.getMixFragment().refresh();
                    activity.setImageTimer();
                    break;
                case R.id.imgvHours:
                    // The hour or minute pick only changes this object's pending fields, not the
                    // stored PlayTime.
                    showPWSetTime(Constants.HOUR);
                    break;
                case R.id.imgvMinutes:
                    showPWSetTime(Constants.MINUTE);
                    break;

                default:
                    break;
                }
                
            }
        };
        
        
        imgvON.setOnClickListener(imgvClick);
        imgvOFF.setOnClickListener(imgvClick);
        imgvHours.setOnClickListener(imgvClick);
        imgvMinutes.setOnClickListener(imgvClick); 
    }
    
    /**
     * Opens a dialog holding one list. The flag picks either the hour or the minute list and also
     * becomes the dialog's title text.
     */
    private void showPWSetTime(String flag) {
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View pwTimeScreen = inflater.inflate(R.layout.popup_list_time, null); 
        
        //Set Dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(pwTimeScreen);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        
        // Init UI
        TextView tvTitleTime = (TextView) pwTimeScreen.findViewById(R.id.tvTitleTime);
        tvTitleTime.setText(flag);
        ListView lvTime = (ListView)pwTimeScreen.findViewById(R.id.lvTime);
        
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapterSpnHour =
                ArrayAdapter.createFromResource(activity,
                        R.array.hour_arrays, R.layout.spinner_view);
        ArrayAdapter<CharSequence> adapterSpnMinute =
                ArrayAdapter.createFromResource(activity,
                        R.array.minute_arrays, R.layout.spinner_view);
        // Specify the spinner layout to use when the list of choices appears
        adapterSpnHour.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterSpnMinute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AdapterView.OnItemClickListener hourClicked = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                // The item text is parsed as a whole number, e.g. "2" gives 2, so each list entry
                // must be numeric or Integer.valueOf throws NumberFormatException.
                hours = Integer.valueOf(parent.getItemAtPosition(position).toString());
                dialog.dismiss();
            }
        };
        
        AdapterView.OnItemClickListener minuteClicked = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                minutes = Integer.valueOf(parent.getItemAtPosition(position).toString());
                dialog.dismiss();
            }
        };
        
        dialog.show();
        
        if (Constants.HOUR.equals(flag)) {
            lvTime.setAdapter(adapterSpnHour);
            // The list is preselected from the stored PlayTime hour, matched as text, rather than
            // from the pending hours field.
            lvTime.setSelection(adapterSpnHour.getPosition(activity.thePlayTime.getPlayTimeHour() + ""));
            lvTime.setOnItemClickListener(hourClicked);
        } else {
            lvTime.setAdapter(adapterSpnMinute);
            // A stored minute of 0 skips preselection, so the list opens at its top.
            if (activity.thePlayTime.getPlayTimeMinute() != 0) {
                lvTime.setSelection(adapterSpnMinute.getPosition(activity.thePlayTime.getPlayTimeMinute() + ""));
            }
            lvTime.setOnItemClickListener(minuteClicked);
        }
        
    }
}
