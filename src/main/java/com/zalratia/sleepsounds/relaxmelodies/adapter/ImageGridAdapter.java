/*
 * Shows sleep sounds as a grid of square thumbnail cells, each with a favorite toggle, a
 * playing-time label and a right-hand icon that shows the lock state or, when tab is 1, acts as a
 * delete button. getView reuses cells through a Holder that is rebound to a position and
 * repopulated on every call. Tapping a purchased thumbnail marks only that item as playing in the
 * shared list, refreshes the activity's mix and listen fragments and broadcasts a local "play"
 * intent with the sound path; tapping an unpurchased one asks the activity for a purchase.
 * Favorite and delete actions change the in-memory model, the activity's database helper and, for
 * delete, the sound file.
 */
package com.zalratia.sleepsounds.relaxmelodies.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratia.sleepsounds.relaxmelodies.Device;
import com.zalratia.sleepsounds.relaxmelodies.MainActivity;
import com.zalratia.sleepsounds.relaxmelodies.R;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.io.File;
import java.util.List;

public class ImageGridAdapter extends ArrayAdapter<SleepySoundModel> {

	//The context from the application
	private MainActivity mContext;
	//List model 
	private List<SleepySoundModel> listModel;
	//Loader for image
	private ImageLoader mImageLoader;
	//Configuration for image
	private DisplayImageOptions mDisplayImageOptions;
	//Current tab
	private int tab;
	//Device manager
	private Device device;
	
	/**
	 * Constructor
	 * @param context: the application context
	 * @param resource: the resource ID for a layout file containing the TextView to use when instantiating views.
	 * @param listModel: List model 
	 * @param imageLoader: the loader of image
	 * @param displayImageOptions: the options of image
	 * @param tab: Current tab
	 */
	public ImageGridAdapter(MainActivity context, int resource, List<SleepySoundModel> listModel,  ImageLoader imageLoader, 
			DisplayImageOptions displayImageOptions, int tab) {
		super(context, resource, listModel);
		mContext = context;
		this.listModel = listModel;
		this.mImageLoader = imageLoader;
		this.mDisplayImageOptions = displayImageOptions;
		this.tab = tab;
		
		device = Device.getInstant(mContext);
		
		// On an activated device every item in the passed list is flagged as purchased up front,
		// so thumbnails show unlocked and taps play instead of requesting a purchase.
		if(device.isActivated()){
			for(int i = 0; i < listModel.size(); i ++){	
				(listModel.get(i)).setPurchase(true);
			}
		}
		
	}
	@Override
	public int getCount() {
		// getCount and getItem read this adapter's own list field, not the superclass's, so a list
		// passed to setListModel is what the grid shows.
		return listModel.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public SleepySoundModel getItem(int position) {
		return listModel.get(position);
	}
	
	/**
	 * Swaps the list without notifying observers, so the grid redraws only when something else
	 * triggers it.
	 */
	public void setListModel(List<SleepySoundModel> listModel){
		this.listModel = listModel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		// A new cell inflates the layout and stores a fresh Holder as its tag; a recycled cell
		// reuses its Holder, and both paths then rebind it to the current position.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_grid, parent, false);
			holder = new Holder(view, mContext);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		holder.setPosition(position);
		holder.populate();
		return view;
	}

	/**
	 * Caches one cell's views and the item it currently shows; the listeners read model and
	 * position at click time, so they act on whatever item the cell was last bound to.
	 */
	class Holder {
		
		private int width = 0;
		private int height = 0;
		
		private String key;
		private SleepySoundModel model;
		private int position;
		private String soundPath;
		private RelativeLayout rlRoot, rlOver;
		private RelativeLayout rlImageThumbnail;

		
		//On click play a sound
		View.OnClickListener onPlay = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (model.isPurchase()) {
					// Exactly one item ends up playing: the clicked position is set true, every
					// other is cleared, then both fragments redraw from the same list.
					for(int i = 0; i < listModel.size(); i ++){
						if(i != position)
							(listModel.get(i)).setPlaying(false);
						else
							(listModel.get(i)).setPlaying(true);
					}
					
					mContext.getMixFragment().refresh();
					mContext.getListenFragment().refresh();
				
					//Play single sound
					Intent i = new Intent("play");
					i.putExtra("message", "play_sound");
					i.putExtra("path", soundPath);
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				} else {
					//Ask the user to buy the sound
					mContext.requestPurchase();
				}
				
			}
		};

		//Set a sound as favorite or unfavorite
		View.OnClickListener onSetFavorite = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(model.isFavorite()){
					model.setFavorite(false);
					imgvIsFavorite.setImageResource(R.drawable.unlike);
					mContext.getDBHelper().setFavoriteForSleepySound(model.getKey(), Constants.FALSE);
				}
				else{
					model.setFavorite(true);
					imgvIsFavorite.setImageResource(R.drawable.like);
					mContext.getDBHelper().setFavoriteForSleepySound(model.getKey(), Constants.TRUE);
				}
			}
		};

		//Delete a sound
		View.OnClickListener onRemove = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(mContext);
				b.setTitle("Confirm");
				b.setMessage("Delete this sound?");
				b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
							// If the list has shrunk below this cell's position since it was
							// bound, nothing is removed or deleted.
							if(listModel.size() > position){
								listModel.remove(position);
								mContext.getMixFragment().refresh();
							
								mContext.getDBHelper().deleteSleepySoundKey(model.getKey());
								
								//Delete the sound file
								File sound = new File(Constants.SOUND_PATH + model.getSound());
								if(sound.exists())
									sound.delete();
							}
					}
				});
				b.setNegativeButton("Cancel", null);
				b.show();
				
			}
		};
		private ImageView imgvIsFavorite, imgvRight;
		private TextView tvIsPlaying;
		private Context context;
		
		public Holder(View view, Context context) {
			this.context = context;
			rlRoot = (RelativeLayout) view.findViewById(R.id.rlRoot);	
			rlOver = (RelativeLayout) view.findViewById(R.id.rlOver);
			imgvIsFavorite = (ImageView) view.findViewById(R.id.imgvIsFavorite);
			tvIsPlaying = (TextView) view.findViewById(R.id.tvIsPlaying);
			imgvRight = (ImageView) view.findViewById(R.id.imgvRight);

			imgvIsFavorite.setOnClickListener(onSetFavorite);
			// Each cell is a square a third of the screen width after reserving 20 pixels; on a
			// 1080-pixel screen (1080 - 20) / 3 gives 353 by integer division.
			int widthScreen = context.getResources().getDisplayMetrics().widthPixels;
			
			//Set spacing for item grid
			width = (widthScreen - 20)/3; 
			height = (widthScreen - 20)/3; 

			//Set width and height of grid item
			rlRoot.setLayoutParams(new AbsListView.LayoutParams(width, height));
		}
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		public void populate() {
			if (listModel != null) {
				

				model = listModel.get(position);

				//Get sound path
				soundPath = Constants.SOUND_PATH + model.getSound();
				
				//Get key of the sound
				key = model.getKey();
				
				// The previous thumbnail is dropped before one is made for this item's key, so a
				// recycled cell never stacks two images.
				rlRoot.removeView(rlImageThumbnail);
				rlImageThumbnail = Utils.makeThumbnail(key, context, mImageLoader, mDisplayImageOptions, "", 
						0, 0, rlRoot);

				if (rlImageThumbnail != null) {
					rlImageThumbnail.setOnClickListener(onPlay);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					// rlOver is removed and re-added after the thumbnail because a RelativeLayout
					// draws later children on top; its height is a quarter of the cell, 88 pixels
					// for a 353-pixel cell.
					rlRoot.removeView(rlOver);
					rlRoot.addView(rlImageThumbnail, params);
					
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height/4);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rlRoot.addView(rlOver, params);
				}

				//Check sound is favorite or not to set image for button
				if(model.isFavorite())
					imgvIsFavorite.setImageResource(R.drawable.like);
				else
					imgvIsFavorite.setImageResource(R.drawable.unlike);
				
				//Check sound is playing
				if(model.isPlaying()){
					// With the activity's timer on, a playing item shows the timer's hour and
					// minute joined as given plus a fixed ":00", so 1 and 30 read 1:30:00;
					// otherwise the item's duration text is shown.
					if(mContext.thePlayTime.isOn()){
						tvIsPlaying.setText(mContext.thePlayTime.getPlayTimeHour()+":"+
								mContext.thePlayTime.getPlayTimeMinute()+":00");
					}
					else
						tvIsPlaying.setText(model.getDuration());
				}
				else
					tvIsPlaying.setText("");
				

				// Tab 1 turns the right icon into a delete button; other tabs only show the lock
				// state and attach no listener to it here.
				if(tab == 1){
					imgvRight.setImageResource(R.drawable.btn_delete);
					imgvRight.setOnClickListener(onRemove);
				}
				else{
					//Check whether or not to buy the sound
					if (model.isPurchase()) 
						imgvRight.setImageResource(R.drawable.unlock);
					else 
						imgvRight.setImageResource(R.drawable.lock);
				}
				
			}
		}
	}

}
