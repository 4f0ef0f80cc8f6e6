/*
 * Shows sound tiles in a grid or list: each row layout is inflated once, kept with a Holder
 * through setTag, and refilled for each position. The Holder swaps in a thumbnail from
 * Utils.makeThumbnail and shows an overlay for items that are not enabled. Every getView call also
 * attaches a slide-in animation to the row. The Holder makes its root square and records the row's
 * measured size after first layout, and later populate calls pass that size to makeThumbnail.
 */
package com.zalratia.sleepsounds.relaxmelodies.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratia.sleepsounds.relaxmelodies.R;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.util.List;

public class ListItemForChooseAdapter extends ArrayAdapter<SleepySoundModel> {
    private Context mContext;
    /**
     * Same list instance handed to the ArrayAdapter superclass; getCount and getItem read it
     * directly, so changes made to this list show up on the next notifyDataSetChanged.
     */
    private List<SleepySoundModel> listModel;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader;

    public ListItemForChooseAdapter(Context context, int textViewResourceId, List<SleepySoundModel> listModel, ImageLoader imageLoader, DisplayImageOptions displayImageOptions) {
        super(context, textViewResourceId, listModel);
        mContext = context;
        this.listModel = listModel;
        this.mDisplayImageOptions = displayImageOptions;
        this.mImageLoader = imageLoader;
    }

    /**
     * How many items are in the data set represented by this Adapter. @return
     * Count of items.
     */
    @Override
    public int getCount() {
        return listModel.size();
    }

    /**
     * Get the data item associated with the specified position in the data
     * set. @param position Position of the item whose data we want within
     * the adapter's data set. @return The data at the specified position.
     */
    @Override
    public SleepySoundModel getItem(int position) {
        return listModel.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list. @param position The position of
     * the item within the adapter's data set whose row id we want. @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.item_listview_for_choose, parent, false);
            holder = new Holder(view);
            view.setTag(holder);
        } else {
            // A recycled row carries its Holder as the tag, so views are not looked up again.
            holder = (Holder) view.getTag();
        }
        holder.populate(position);
        // Starts 2.5 own widths to the right and 1.3 own heights below, then moves to the final
        // spot over 300 ms with an overshoot past it.
        TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.3f, Animation.RELATIVE_TO_SELF, 0);
        translate.setDuration(300);
        translate.setInterpolator(new OvershootInterpolator());
        view.setAnimation(translate);
        return view;
    }

    class Holder {
        /**
         * Key of the item last bound to this Holder, rewritten on each populate.
         */
        private String key;
        private RelativeLayout rlImageThumbnail, rlRootOfRoot, rlRoot;
        private ImageView imgvOver;
        /**
         * Both stay 0 until the first global layout, so the first populate for a new row always
         * passes 0 by 0 to makeThumbnail.
         */
        private int width = 0, height = 0;

        public Holder(View view) {
            rlRoot = (RelativeLayout) view.findViewById(R.id.rlRootListViewForChoose);
            rlRootOfRoot = (RelativeLayout) view.findViewById(R.id.rlRootOfRoot);
            final int widthScreen = mContext.getResources().getDisplayMetrics().widthPixels;
            // Integer division gives a square side; for a 1080 px wide screen, (1080 - 20) / 3 =
            // 353 px.
            rlRootOfRoot.setLayoutParams(new AbsListView.LayoutParams((widthScreen - 20) / 3, (widthScreen - 20) / 3));
            imgvOver = (ImageView) view.findViewById(R.id.imgvOver);
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so width and height are
                    // captured once; devices below Jelly Bean only offer the older removal method.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    width = view.getWidth();
                    height = view.getHeight();
                }
            });
        }

        public void populate(int position) {
            if (listModel != null) {
                key = listModel.get(position).getKey();
                // Drops the previous thumbnail before adding the new one, so a recycled row never
                // stacks several thumbnails.
                rlRoot.removeView(rlImageThumbnail);
                rlImageThumbnail = Utils.makeThumbnail(key, mContext, mImageLoader, mDisplayImageOptions, "", width, height, rlRoot);
                RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                rlRoot.addView(rlImageThumbnail, paramsRoot);
                // The overlay covers items that are not enabled; INVISIBLE keeps its layout space
                // when hidden.
                if (listModel.get(position).isEnable()) {
                    imgvOver.setVisibility(View.INVISIBLE);
                } else {
                    imgvOver.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
