/*
 * Lets the user pick single sounds for a mix. onCreate lists the .mp3 files found in the sound
 * folder, leaving out names with "_", and shows them in one grid; tapping one moves it into the
 * chosen grid, and a "remove" broadcast makes whatever is no longer chosen selectable again. Both
 * lists hold the same model objects, and each one's enable flag says whether it can still be
 * chosen. Mix hands the chosen list to MixSleepySounds; dismissing unregisters the receiver and
 * broadcasts "dismiss" with "release".
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalratia.sleepsounds.relaxmelodies.adapter.ListItemChoosedAdapter;
import com.zalratia.sleepsounds.relaxmelodies.adapter.ListItemForChooseAdapter;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.MediaScanner;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The mixer screen: the single sounds on the device to choose from, the chosen ones (each can be
 * heard, set louder or softer and removed), and a Mix button that writes them as one new sound.
 */
public class MixerDialog extends Dialog implements AdapterView.OnItemClickListener {
    private final MainActivity activity;
    /**
     * Every single sound found on disk; its order is the grid's position order that onItemClick
     * indexes.
     */
    private final List<SleepySoundModel> listForChoose = new ArrayList<SleepySoundModel>();
    /**
     * Holds the same objects as listForChoose, in the order they were tapped.
     */
    private final List<SleepySoundModel> listChoosed = new ArrayList<SleepySoundModel>();
    private ListItemForChooseAdapter forChooseAdapter;
    private ListItemChoosedAdapter choosedAdapter;

    public MixerDialog(MainActivity activity) {
        // The full-screen theme makes the dialog cover the whole screen without a title bar.
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.sendIntentPause(activity);
        setContentView(R.layout.mixer_screen);

        // scanSound may return null, which leaves the list empty.
        String[] names = new MediaScanner().scanSound(Constants.SOUND_PATH);
        if (names != null) {
            for (String name : names) {
                if (!name.contains("_")) {
                    SleepySoundModel model = new SleepySoundModel();
                    // Strips the four characters of ".mp3", so "rain.mp3" gives the key "rain".
                    model.setKey(name.substring(0, name.length() - ".mp3".length()));
                    model.setSound(name);
                    model.setEnable(true);
                    listForChoose.add(model);
                }
            }
        }
        forChooseAdapter = new ListItemForChooseAdapter(activity, 0, listForChoose,
                MainActivity.mImageLoader, MainActivity.mDisplayImageOptions);
        GridView gvForChoose = (GridView) findViewById(R.id.gvForChoose);
        gvForChoose.setAdapter(forChooseAdapter);
        gvForChoose.setOnItemClickListener(this);
        choosedAdapter = new ListItemChoosedAdapter(activity, 0, listChoosed,
                MainActivity.mImageLoader, MainActivity.mDisplayImageOptions);
        ((GridView) findViewById(R.id.gvChoosed)).setAdapter(choosedAdapter);

        findViewById(R.id.btnMixSounds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MixSleepySounds(listChoosed, activity).mix();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Registered here and unregistered in the dismiss listener, so it lives only while the
        // dialog is up.
        LocalBroadcastManager.getInstance(activity).registerReceiver(removeReceiver, new IntentFilter("remove"));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(removeReceiver);
                Intent intent = new Intent("dismiss");
                intent.putExtra("message", "release");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SleepySoundModel model = listForChoose.get(position);
        // A disabled model is already chosen, so a second tap adds no duplicate.
        if (model.isEnable()) {
            model.setEnable(false);
            listChoosed.add(model);
            refresh();
        }
    }

    private void refresh() {
        forChooseAdapter.notifyDataSetChanged();
        choosedAdapter.notifyDataSetChanged();
    }

    /**
     * A chosen sound was removed: what is no longer chosen can be chosen again.
     */
    private final BroadcastReceiver removeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (SleepySoundModel model : listForChoose) {
                // contains compares by identity, since SleepySoundModel keeps Object's equals;
                // this works because both lists share the same objects.
                model.setEnable(!listChoosed.contains(model));
            }
            refresh();
        }
    };
}
