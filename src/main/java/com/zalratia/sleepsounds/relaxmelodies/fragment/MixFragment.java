/*
 * Shows saved sound entries whose keys contain an underscore, both as a swipeable pager and as a
 * grid, and a ViewSwitcher switches between the two. onCreate reads keys from the database and
 * builds one SleepySoundModel per kept key, dropping any entry whose sound file is missing.
 * onCreateView gives the same listModel to both adapters, so a change to that list followed by
 * refresh shows in both views. A local "mix_completed" broadcast appends a new entry, and onResume
 * repeats the missing-file check.
 */
package com.zalratia.sleepsounds.relaxmelodies.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.viewpagerindicator.UnderlinePageIndicator;
import com.zalratia.sleepsounds.relaxmelodies.Device;
import com.zalratia.sleepsounds.relaxmelodies.MainActivity;
import com.zalratia.sleepsounds.relaxmelodies.R;
import com.zalratia.sleepsounds.relaxmelodies.adapter.ImageGridAdapter;
import com.zalratia.sleepsounds.relaxmelodies.adapter.ImageSlideAdapter;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Mix Fragment
 *
 */
public class MixFragment extends Fragment implements AdapterView.OnItemClickListener {
    private GridView gvImage;
    private List<SleepySoundModel> listModel;
    private ViewPager vpImageSlide;
    private ImageSlideAdapter mAdapter;
    private ImageGridAdapter gridAdapter;
    private MainActivity activity;
    private List<String> listKey;
    private SleepySoundModel model;
    private Device device;
    private UnderlinePageIndicator mIndicator;
    private ViewSwitcher vsImageDisplay;
    private List<String> listKeyFiltered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is MainActivity, which supplies the database helper, the image
        // loader and the display options.
        activity = (MainActivity) getActivity();
        listKeyFiltered = new ArrayList<String>();
        // getSleepySoundKeys returns null rather than an empty list; listModel is then left empty.
        listModel = new ArrayList<SleepySoundModel>();
        listKey = activity.getDBHelper().getSleepySoundKeys();
        if (listKey == null) return;
        int size = listKey.size();
        for (int i = 0; i < size; i++) {
            // Only keys containing an underscore become entries here; other keys in the same table
            // are ignored by this fragment.
            if (listKey.get(i).contains("_"))
                listKeyFiltered.add(listKey.get(i));
        }
        for (int i = 0; i < listKeyFiltered.size(); i++) {
            model = createModelFromKey(listKeyFiltered.get(i));
            listModel.add(model);
            // The file check runs after the model is added so that it can remove it again; refresh
            // does nothing yet because the adapters are only created in onCreateView.
            checkMissingFileAndDelete(listKeyFiltered.get(i));
        }
    }

    /**
     * Builds the path as SOUND_PATH plus the file name derived from the key. When no file exists
     * there, it deletes the key's database rows, removes the matching model from listModel and
     * tells both adapters to redraw.
     */
    private void checkMissingFileAndDelete(String key) {
        String pathSound = Constants.SOUND_PATH + Utils.getSoundFromKey(key);
        if (!Utils.checkExistFile(pathSound)) {
            activity.getDBHelper().deleteSleepySoundKey(key);
            for (int i = 0; i < listModel.size(); i++) {
                if (listModel.get(i).getKey() == key)
                    listModel.remove(i);
            }
            refresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mix_fragment, container, false);
        if (listModel != null) {
            // Both adapters receive the same listModel instance, so later additions and removals
            // through updateModels or checkMissingFileAndDelete reach the pager and the grid
            // alike.
            mAdapter = new ImageSlideAdapter(activity.getSupportFragmentManager(), listModel, MainActivity.mImageLoader, MainActivity.mDisplayImageOptions, 1);
            vpImageSlide = (ViewPager) view.findViewById(R.id.vpImageSlideMix);
            vpImageSlide.setAdapter(mAdapter);
            mIndicator = (UnderlinePageIndicator) view.findViewById(R.id.indicatorMix);
            mIndicator.setViewPager(vpImageSlide);
            gvImage = (GridView) view.findViewById(R.id.grImageMix);
            gridAdapter = new ImageGridAdapter(activity, 0, listModel, MainActivity.mImageLoader, MainActivity.mDisplayImageOptions, 1);
            gvImage.setAdapter(gridAdapter);
            gvImage.setOnItemClickListener(this);
            vsImageDisplay = (ViewSwitcher) view.findViewById(R.id.vsImageDisplayMix);
        }
        // Registered here and unregistered in onDestroy, so broadcasts arrive from the first view
        // creation until the fragment is destroyed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(updateMessage, new IntentFilter("mix_completed"));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks only the keys collected in onCreate; entries appended later by broadcast are
        // not in listKeyFiltered and are not rechecked.
        for (int i = 0; i < listKeyFiltered.size(); i++) {
            checkMissingFileAndDelete(listKeyFiltered.get(i));
        }
    }

    /**
     * Shows the next child for "grid" and the previous one for any other value, fading between
     * them. vsImageDisplay is set in onCreateView, so call this only after the view exists.
     */
    public void changeStyleDisplay(String style) {
        vsImageDisplay.setInAnimation(activity, R.anim.fade_in);
        vsImageDisplay.setOutAnimation(activity, R.anim.fade_out);
        if ("grid".equals(style))
            vsImageDisplay.showNext();
        else vsImageDisplay.showPrevious();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateMessage);
    }

    private BroadcastReceiver updateMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a message extra equal to "update" is acted on, and the key extra names the
            // entry to append.
            if ("update".equals(intent.getStringExtra("message")))
                updateModels(intent.getStringExtra("key"));
        }
    };

    private void updateModels(String key) {
        model = createModelFromKey(key);
        listModel.add(model);
        refresh();
    }

    public void refresh() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        if (gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
    }

    /**
     * Image and sound names come from Utils, status is SINGLE, purchase is set to true and
     * favorite is read from the database. The duration is measured from the sound file under
     * SOUND_PATH.
     */
    private SleepySoundModel createModelFromKey(String key) {
        SleepySoundModel model = new SleepySoundModel();
        model.setKey(key);
        model.setImage(Utils.getImageFromKey(key, ""));
        model.setSound(Utils.getSoundFromKey(key));
        model.setStatus(Constants.SINGLE);
        model.setPurchase(true);
        model.setFavorite(activity.getDBHelper().isFavorite(key));
        if (model.isPurchase())
            model.setDuration(Utils.getDurationOfSound(Constants.SOUND_PATH + model.getSound()));
        return model;
    }

    /**
     * The flag names the current state: false switches both adapters to the favorites subset, and
     * true restores the full listModel. Favorites are re-read from the database on each call, and
     * the adapters are used without null checks, so onCreateView must have run first.
     */
    public void showListFavorite(boolean isShowingFavorite) {
        List<SleepySoundModel> listFavorite = new ArrayList<SleepySoundModel>();
        for (int i = 0; i < listModel.size(); i++) {
            if (activity.getDBHelper().isFavorite(listModel.get(i).getKey()))
                listFavorite.add(listModel.get(i));
        }
        if (!isShowingFavorite) {
            mAdapter.setListModel(listFavorite);
            gridAdapter.setListModel(listFavorite);
        } else {
            mAdapter.setListModel(listModel);
            gridAdapter.setListModel(listModel);
        }
        mAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }


}
