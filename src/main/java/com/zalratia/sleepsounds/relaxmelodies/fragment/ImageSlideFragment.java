package com.zalratia.sleepsounds.relaxmelodies.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratia.sleepsounds.relaxmelodies.MainActivity;
import com.zalratia.sleepsounds.relaxmelodies.R;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * One page of the image slider, showing a single sound with its favourite, play and lock or delete
 * controls. The tab value 1 gives the Mix page and any other value the Listen page.
 */
public class ImageSlideFragment extends Fragment implements View.OnClickListener {

    private String key, soundPath;
    private RelativeLayout rlRoot, rlImageThumbnail;
    private RelativeLayout rlOver;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    private List<SleepySoundModel> listModels;
    private int position, tab;
    private SleepySoundModel model;
    private ImageView imgvIsFavorite, imgvRight;
    private TextView tvTimePlay;
    private MainActivity activity;
    public ImageSlideFragment() {
    }
    View.OnClickListener onSetFavorite = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The in-memory flag, the icon and the database row are all updated together. The
            // database stores the flag as the strings "true" and "false".
            if (model.isFavorite()) {
                model.setFavorite(false);
                imgvIsFavorite.setImageResource(R.drawable.ic_unlike_big);
                activity.getDBHelper().setFavoriteForSleepySound(model.getKey(), Constants.FALSE);
            } else {
                model.setFavorite(true);
                imgvIsFavorite.setImageResource(R.drawable.ic_like_big);
                activity.getDBHelper().setFavoriteForSleepySound(model.getKey(), Constants.TRUE);
            }

        }
    };
    View.OnClickListener onRemove = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle("Confirm");
            b.setMessage("Delete this sound?");
            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list may have shrunk since this page was built. The size check keeps
                    // remove from throwing for a position past the end.
                    if (listModels.size() > position) {
                        // The list is shared with the Mix page adapters, so they are refreshed
                        // right after the removal.
                        listModels.remove(position);
                        activity.getMixFragment().refresh();
                        activity.getDBHelper().deleteSleepySoundKey(model.getKey());
                        // The sound file is deleted only if it exists, after its database key has
                        // been removed.
                        File sound = new File(Constants.SOUND_PATH + model.getSound());
                        if (sound.exists()) {
                            sound.delete();
                        }

                    }


                }
            });
            b.setNegativeButton("Cancel", null);
            b.show();


        }
    };

    /**
     * The list is held by reference, not copied. The position must be within the list, or get
     * throws at construction.
     */
    public ImageSlideFragment(String key, String soundPath, ImageLoader imageLoader, DisplayImageOptions displayImageOptions, List<SleepySoundModel> listModels, int position, int tab) {
        super();
        this.key = key;
        this.soundPath = soundPath;
        this.mImageLoader = imageLoader;
        this.mDisplayImageOptions = displayImageOptions;
        this.listModels = listModels;
        this.position = position;
        this.tab = tab;

        model = this.listModels.get(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the options given to the constructor, so onCreateView renders with these.
        mDisplayImageOptions = Utils.initDisplayImageOptions();
        activity = (MainActivity) getActivity();

    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This will be called between {@link #onCreate(Bundle)} and
     * {@link #onActivityCreated(Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_slide_fragment, container, false);
        rlRoot = (RelativeLayout) view.findViewById(R.id.rlRoot);
        // The "L" variant is built with a 0, 0 size. When it returns null, the bare layout is
        // returned with no listeners or icons set.
        rlImageThumbnail = Utils.makeThumbnail(key, activity, mImageLoader, mDisplayImageOptions, "L", 0, 0, rlRoot);
        if (rlImageThumbnail != null) {
            rlImageThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doPlay();

                }
            });
            RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rlOver = (RelativeLayout) view.findViewById(R.id.rlOver);
            imgvIsFavorite = (ImageView) view.findViewById(R.id.imgvIsFavorite);
            imgvIsFavorite.setOnClickListener(onSetFavorite);
            tvTimePlay = (TextView) view.findViewById(R.id.tvIsPlaying);

            imgvRight = (ImageView) view.findViewById(R.id.imgvRight);
            // rlOver is removed and added back after the thumbnail because RelativeLayout draws
            // children in the order they were added. Adding it last keeps the 120 px bar on top,
            // pinned to the bottom.
            rlRoot.removeView(rlOver);
            rlRoot.addView(rlImageThumbnail, paramsRoot);
            RelativeLayout.LayoutParams paramsOver = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 120);
            paramsOver.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlRoot.addView(rlOver, paramsOver);
            rlOver.setOnClickListener(this);

            if (model != null) {
                if (model.isFavorite()) {
                    imgvIsFavorite.setImageResource(R.drawable.ic_like_big);
                } else {
                    imgvIsFavorite.setImageResource(R.drawable.ic_unlike_big);
                }
                if (model.isPlaying()) {
                    // While the play timer is on, the remaining time shows as hour:minute:00.
                    // Otherwise the sound's own duration is shown.
                    if(activity.thePlayTime.isOn()){
                        tvTimePlay.setText(activity.thePlayTime.getPlayTimeHour()+":"+activity.thePlayTime.getPlayTimeMinute()+":00");
                    }
                    else{
                        tvTimePlay.setText(model.getDuration());
                    }



                } else {
                    tvTimePlay.setText("");
                }
                // Only the Mix tab gets a delete action. The Listen tab shows only a lock or
                // unlock icon, with no click handler.
                if (tab == 1) {//Mix
                    imgvRight.setImageResource(R.drawable.btn_delete_big);
                    imgvRight.setOnClickListener(onRemove);
                } else {//Listen
                    if (model.isPurchase()) {
                        imgvRight.setImageResource(R.drawable.ic_unlock_big);

                    } else {
                        imgvRight.setImageResource(R.drawable.ic_lock_big);
                    }
                }


            }


        }

        return view;
    }

    public void setViewOver() {
    }

    @Override
    public void onClick(View view) {
        // Playback starts only for a click from the bar, rlOver. Other ids are ignored.
        switch (view.getId()) {
            case R.id.rlOver:
                doPlay();
                break;
        }

    }


    /**
     * Marks exactly one model as playing, the one at this position, and clears every other. Both
     * pages hold these models, so both are refreshed before the local "play" broadcast carries the
     * sound path. Unpurchased items ask for a purchase instead.
     */
    private void doPlay() {
        if (listModels.get(position).isPurchase()) {
            rlOver.setVisibility(View.VISIBLE);
            for (int x = 0; x < listModels.size(); x++) {
                if (x != position) {
                    listModels.get(x).setPlaying(false);

                } else {
                    listModels.get(x).setPlaying(true);
                }
            }
            activity.getListenFragment().refresh();
            activity.getMixFragment().refresh();
            Intent i = new Intent("play");
            i.putExtra("message", "play_sound");
            i.putExtra("path", soundPath);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i);

        } else {
            activity.requestPurchase();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


}
