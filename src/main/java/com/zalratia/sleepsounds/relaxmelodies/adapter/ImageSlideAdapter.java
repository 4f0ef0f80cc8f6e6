/*
 * Feeds a view pager one freshly built page per sound, giving each the item's key, its path under
 * the sound directory, the image loader settings, the whole list, its position and the tab. It
 * also supplies a repeating icon for each page indicator. setListModel swaps the list and setCount
 * decides whether to refresh.
 */
package com.zalratia.sleepsounds.relaxmelodies.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.IconPagerAdapter;
import com.zalratia.sleepsounds.relaxmelodies.Device;
import com.zalratia.sleepsounds.relaxmelodies.R;
import com.zalratia.sleepsounds.relaxmelodies.fragment.ImageSlideFragment;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class ImageSlideAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
	//List model 
	private List<SleepySoundModel> listModel = new ArrayList<SleepySoundModel>();
	//Loader for image
	private ImageLoader mImageLoader;
	//Configuration for image
	private DisplayImageOptions mDisplayImageOptions;
	//Current tab
	private int tab;
	//Device manager
	private Device device;
	
	//Icons
	protected static final int[] ICONS = new int[] {
		R.drawable.perm_group_calendar,
		R.drawable.perm_group_camera,
		R.drawable.perm_group_device_alarms,
		R.drawable.perm_group_location
	};

	/**
	 * Constructor
	 * @param fm: the fragment manager
	 * @param listModel: List model 
	 * @param imageLoader: the loader of image
	 * @param displayImageOptions: the options of image
	 * @param tab: Current tab
	 */
	public ImageSlideAdapter(FragmentManager fm, List<SleepySoundModel> listModel, ImageLoader imageLoader, 
			DisplayImageOptions displayImageOptions, int tab) {
		super(fm);
		this.listModel = listModel;
		this.mImageLoader = imageLoader;
		this.mDisplayImageOptions = displayImageOptions;
		this.tab = tab;
		
	}

	@Override
	public Fragment getItem(int position) {
		// Returns null instead of throwing when position is past the end of the list.
		return this.listModel.size() > position ? new ImageSlideFragment(listModel.get(position).getKey(), 
				Constants.SOUND_PATH + listModel.get(position).getSound(), 
				mImageLoader, mDisplayImageOptions, listModel, position, tab) : null;
	}
	
	@Override
    public int getItemPosition(Object object) {
        ImageSlideFragment fragment = (ImageSlideFragment)object;
        int pos = listModel.indexOf(fragment);
        // A negative index becomes POSITION_NONE, which tells the pager the page is gone so it is
        // destroyed and rebuilt on the next data change.
        if (pos < 0) {
            pos = POSITION_NONE;
        }
        return pos;
    }
	
	@Override
	public int getCount() {
		return this.listModel.size();
	}

	@Override
	public int getIconResId(int index) {
		// Icons repeat every four pages: index 5 gives 5 % 4 = 1, the second entry.
		return ICONS[index % ICONS.length];
	}
	
	/**
	 * Refresh the slide
	 * @param count: The number of slide
	 */
	public void setCount(int count) {
		// The count only gates the refresh and is not stored; 0 or 11 does nothing, any value from
		// 1 to 10 calls notifyDataSetChanged, after which the page count comes from the list.
		if (count > 0 && count <= 10) {
			notifyDataSetChanged();
		}
	}

	public void setListModel(List<SleepySoundModel> listModel){
		this.listModel = listModel;
	}

	
	
}
