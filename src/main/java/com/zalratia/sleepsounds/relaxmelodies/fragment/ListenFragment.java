package com.zalratia.sleepsounds.relaxmelodies.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
 * The Listen tab. It shows the single sounds in a pager and in a grid that share one model list,
 * and a ViewSwitcher toggles between the two.
 */
public class ListenFragment extends Fragment implements AdapterView.OnItemClickListener {

    private List<String> listKey, listKeyFiltered;
    private MainActivity activity;
    private List<SleepySoundModel> listModel;
    private ImageGridAdapter gridAdapter;
    private GridView gvImage;
    private UnderlinePageIndicator mIndicator;
    private ViewPager vpImageSlide;
    private ImageSlideAdapter mAdapter;
    private ViewSwitcher vsImageDisplay;
    private SleepySoundModel model;
    private Device device;

    public ListenFragment() {
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, android.os.Bundle)}.
     * <p/>
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     * <p/>
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        device = Device.getInstant(MainActivity.getContext());
        // This is always non-null after onCreate. If the database returns no key list, it stays
        // empty and listModel stays null.
        listKeyFiltered = new ArrayList<String>();
        listKey = activity.getDBHelper().getSleepySoundKeys();
        if (listKey != null) {
            int size = listKey.size();
            for (int x = 0; x < size; x++) {
                // Keys containing "_" are left out of this tab.
                if (!listKey.get(x).contains("_")) {
                    listKeyFiltered.add(listKey.get(x));
                }
            }
            // listModel is built in the same order as listKeyFiltered. setPurchased relies on
            // index x matching in both.
            listModel = new ArrayList<SleepySoundModel>();
            for (int x = 0; x < listKeyFiltered.size(); x++) {
                model = new SleepySoundModel();
                model.setKey(listKeyFiltered.get(x));
                model.setImage(Utils.getImageFromKey(listKeyFiltered.get(x), ""));
                model.setSound(Utils.getSoundFromKey(listKeyFiltered.get(x)));
                model.setStatus(Constants.SINGLE);
                model.setPurchase(Utils.checkItemPurchase(listKeyFiltered.get(x)));
                model.setFavorite(activity.getDBHelper().isFavorite(listKeyFiltered.get(x)));
                // Duration is read from the sound file only for purchased items. Other models keep
                // no duration until setPurchased finds them purchased.
                if (model.isPurchase()) {

                    model.setDuration(Utils.getDurationOfSound(Constants.SOUND_PATH + model.getSound()));
                }


                listModel.add(model);
            }

        }
    }

    /**
     * Checks purchase state again for every item and loads durations for those now purchased. Call
     * refresh afterwards to redraw.
     */
    public void setPurchased() {
        for (int x = 0; x < listKeyFiltered.size(); x++) {
            listModel.get(x).setPurchase(Utils.checkItemPurchase(listKeyFiltered.get(x)));
            if (listModel.get(x).isPurchase()) {
                listModel.get(x).setDuration(Utils.getDurationOfSound(Constants.SOUND_PATH + listModel.get(x).getSound()));
            }
        }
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listen_fragment, container, false);
        if (listKeyFiltered != null) {
            vpImageSlide = (ViewPager) view.findViewById(R.id.vpImageSlideListen);
            // The trailing 0 is passed as the adapter's tab, so pages built here are Listen pages,
            // not Mix pages.
            mAdapter = new ImageSlideAdapter(activity.getSupportFragmentManager(), listModel, MainActivity.mImageLoader, MainActivity.mDisplayImageOptions, 0);
            vpImageSlide.setAdapter(mAdapter);
            mIndicator = (UnderlinePageIndicator) view.findViewById(R.id.indicator);
            mIndicator.setViewPager(vpImageSlide);

            gvImage = (GridView) view.findViewById(R.id.grImage);
            gridAdapter = new ImageGridAdapter(activity, 0, listModel, MainActivity.mImageLoader, MainActivity.mDisplayImageOptions, 0);
            if (gridAdapter != null) {
                gvImage.setAdapter(gridAdapter);
            }
            gvImage.setOnItemClickListener(this);

            vsImageDisplay = (ViewSwitcher) view.findViewById(R.id.vsImageDisplay);


        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    public void changeStyleDisplay(String style) {
        vsImageDisplay.setInAnimation(activity, R.anim.fade_in);
        vsImageDisplay.setOutAnimation(activity, R.anim.fade_out);
        // Any value other than "grid" shows the previous child of the switcher.
        if ("grid".equals(style)) {
            vsImageDisplay.showNext();
        } else {
            vsImageDisplay.showPrevious();
        }
    }

    /**
     * The argument is the current state. false switches both views to favourites only, and true
     * restores the full list. Favourite status is read from the database, not from the model
     * flags.
     */
    public void showListFavorite(boolean isShowingFavorite) {
        // A new list, but it holds the same model objects, so state changes made while filtered
        // also apply to the full list.
        List<SleepySoundModel> listFavorite = new ArrayList<SleepySoundModel>();
        for (int x = 0; x < listModel.size(); x++) {
            if (activity.getDBHelper().isFavorite(listModel.get(x).getKey())) {
                listFavorite.add(listModel.get(x));

            }
        }
        if (!isShowingFavorite) {

            mAdapter.setListModel(listFavorite);
            gridAdapter.setListModel(listFavorite);

        } else {
            mAdapter.setListModel(listModel);
            gridAdapter.setListModel(listModel);
        }
        refresh();
    }
    /**
     * Both adapters must be notified, since the pager and the grid show the same models.
     */
    public void refresh(){
        mAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
