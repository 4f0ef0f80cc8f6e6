/*
 * Shows the sounds chosen for a mix as square cells, each with its own MediaPlayer, a play/pause
 * toggle, a volume slider and a remove button. A Holder is created per inflated cell and rebound
 * by populate, keeping the item's playing flag and volume in the shared list in step with its
 * player. Removing is allowed only while no item in the list is playing and is announced through a
 * local "remove" broadcast carrying the position. A local "dismiss" broadcast whose message is
 * "release" frees each cell's player.
 */
package com.zalratia.sleepsounds.relaxmelodies.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratia.sleepsounds.relaxmelodies.R;
import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;
import com.zalratia.sleepsounds.relaxmelodies.utils.Constants;
import com.zalratia.sleepsounds.relaxmelodies.utils.Utils;

import java.io.IOException;
import java.util.List;

public class ListItemChoosedAdapter extends ArrayAdapter<SleepySoundModel> {

	//The context from the application
	private Context mContext;
	//List model 
	private List<SleepySoundModel> listModel;
	//Loader for image
	private ImageLoader mImageLoader;
	//Configuration for image
	private DisplayImageOptions mDisplayImageOptions;

	
	/**
	 * Constructor
	 * @param context
	 * @param resource
	 * @param listModel
	 */
	public ListItemChoosedAdapter(Context context, int resource, List<SleepySoundModel> listModel, 
			ImageLoader imageLoader, DisplayImageOptions displayImageOptions) {
		super(context, resource, listModel);
		mContext = context;
		this.listModel = listModel;
		
		this.mDisplayImageOptions = displayImageOptions;
		this.mImageLoader = imageLoader;
	}
	
	@Override
	public int getCount() {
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
	 * Hands out the live list, so changes made through it are seen by the cells.
	 */
	public List<SleepySoundModel> getListModel(){
		return listModel;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_choosed, parent, false);
			holder = new Holder(view, mContext);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		
		// The position is passed in rather than set first because populate compares it with the
		// cell's previous position.
		holder.populate(position);
		return view;
	}

	class Holder {
		private ImageView imgvPlaySmall;
		private String key;
		private int position, width = 0, height = 0;
		private SeekBar sbVolumeOfItem;
		/**
		 * One player per cell, created in the constructor and released only by the dismiss
		 * broadcast.
		 */
		private MediaPlayer mp;
		private ImageView imgvRemove;
		private String soundPath;
		/**
		 * Maximum music stream volume; sets the slider's range and the base of the volume curve.
		 */
		private int maxVol = 0;
		private RelativeLayout rlImageThumbnail;
		
		/**
		 * Releases this cell's player when a received intent carries the message "release", and
		 * then stops listening. The constructor registers it for the "dismiss" action.
		 */
		private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				
				if("release".equals(message)){
					if(mp != null){
						mp.release();
					}
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				}
			}
		};
		
		//On Play a sound
		View.OnClickListener onPlay = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
						if(mp != null){
							// The item's playing flag picks the action: not playing reloads the
							// sound from its path and starts it, playing pauses it. Flags and
							// icons change after the player calls, so if setDataSource or prepare
							// throws, the exception is printed and the cell keeps its previous
							// state.
							if(!listModel.get(position).isPlaying()){
								mp.reset();
								mp.setDataSource(soundPath);
								mp.prepare();
								mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
									
									@Override
									public void onPrepared(MediaPlayer arg0) {
										mp.start();
									}
								});
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer arg0) {
										// Ignored when the list has shrunk below this cell's
										// position or the item is already marked stopped;
										// otherwise the cell returns to the play icon and shows
										// remove again.
										if(listModel.size() > position){
											if(listModel.get(position).isPlaying()){
												imgvPlaySmall.setImageResource(R.drawable.ic_play_small);
												imgvRemove.setVisibility(View.VISIBLE);
												listModel.get(position).setPlaying(false);
											}
										}
									}
								});
								imgvPlaySmall.setImageResource(R.drawable.ic_pause_small);
								imgvRemove.setVisibility(View.INVISIBLE);
								listModel.get(position).setPlaying(true);
							}
							else{
								mp.pause();
								imgvPlaySmall.setImageResource(R.drawable.ic_play_small);
								imgvRemove.setVisibility(View.VISIBLE);
								listModel.get(position).setPlaying(false);
							}
						}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		//Remove sound from playing list
		View.OnClickListener onRemove = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int count = 0;
				
				for(int i = 0; i < listModel.size(); i ++){
					if(!listModel.get(i).isPlaying()){
						count++;
					}
				}
				
				// Removal proceeds only when every item counts as not playing; with three items
				// and one playing, 2 differs from 3 and a toast is shown instead.
				if(count == listModel.size()){
					listModel.remove(position);
					
					Intent intent = new Intent("remove");
					intent.putExtra("message", "remove");
					intent.putExtra("position", position);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				}
				else
					Toast.makeText(context, "Stop all to Remove!", Toast.LENGTH_SHORT).show();
			}
		};
		
		//Change the volume
		SeekBar.OnSeekBarChangeListener setVolume = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Stores the slider's final position as the item's volume once the drag ends;
				// intermediate values only change the player.
				listModel.get(position).setVolume(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Logarithmic gain: 1 - ln(maxVol - p) / ln(maxVol). With maxVol 15, p = 0 gives 0,
				// p = 5 gives 1 - ln 10 / ln 15 ≈ 0.15 and p = 15 gives 1.
				float log1=(float)(Math.log(Math.max(1, maxVol-progress))/Math.log(maxVol));
				// setProgress in the constructor runs before the player exists, so this callback
				// first sees mp as null.
				if(mp != null)
					mp.setVolume(1-log1, 1-log1);
			}
		};
		
		private RelativeLayout rlRoot;
		private Context context;
		
		public Holder(View view, Context context) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			this.context = context;
			rlRoot = (RelativeLayout) view.findViewById(R.id.rlItemChoosed);
			
			int widthScreen = context.getResources().getDisplayMetrics().widthPixels;
			// The cell is square, (widthScreen - 20) / 3 on each side; a 720-pixel screen gives
			// 233.
			rlRoot.setLayoutParams(new LinearLayout.LayoutParams((widthScreen-20)/3, (widthScreen-20)/3));
			
			imgvPlaySmall = (ImageView) view.findViewById(R.id.imgvPlaySmall);
			sbVolumeOfItem = (SeekBar) view.findViewById(R.id.sbVolumeOfItem);
			sbVolumeOfItem.setOnSeekBarChangeListener(setVolume);
			sbVolumeOfItem.setMax(maxVol);
			// Starting at maxVol puts a new cell at full gain, since the curve gives 1 at the top.
			sbVolumeOfItem.setProgress(maxVol);
			mp = new MediaPlayer();
			// Each holder registers its own receiver, so one dismiss broadcast with message
			// "release" reaches every cell's player.
			LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("dismiss"));
			
			imgvRemove = (ImageView) view.findViewById(R.id.imgvRemove);
			imgvRemove.setOnClickListener(onRemove);
			
			// Width and height stay 0 until the first layout pass; the listener reads the measured
			// size once and then removes itself, using the older method name below Jelly Bean.
			rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						rlRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else
						rlRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					width = rlRoot.getWidth();
					height = rlRoot.getHeight();
				}
			});
		}
		
		public void populate(int position) {
			if (listModel != null) {
				key = listModel.get(position).getKey();
				soundPath = Constants.SOUND_PATH + listModel.get(position).getSound();
				
				// The old thumbnail is removed before a new one is built for this key; width and
				// height are still 0 if the cell has not been laid out yet.
				rlRoot.removeView(rlImageThumbnail);
				rlImageThumbnail = Utils.makeThumbnail(key, context, mImageLoader, mDisplayImageOptions, "",
						width, height, rlRoot);		
				rlImageThumbnail.setOnClickListener(onPlay);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// The play icon is removed and re-added after the thumbnail so it is drawn on top
				// of it, centred in the cell.
				rlRoot.removeView(imgvPlaySmall);
				rlRoot.addView(rlImageThumbnail, params);
				
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				rlRoot.addView(imgvPlaySmall, params);
			}
			else
				Log.d("MODEL", "NULL");
			
			// A cell rebound to another item first stops the sound it played for the one before.
			if(this.position != position && mp.isPlaying()){
				mp.pause();
				listModel.get(this.position).setPlaying(false);
			}
			this.position = position;
			// Every bind stores the slider's position as the item's volume, maxVol for a new cell.
			listModel.get(position).setVolume(sbVolumeOfItem.getProgress());
			
			// Icons follow the item's flag; a playing item hides the remove button, matching
			// onRemove's rule that nothing may be playing.
			if(listModel.get(position).isPlaying()){
				imgvPlaySmall.setImageResource(R.drawable.ic_pause_small);
				imgvRemove.setVisibility(View.INVISIBLE);
			}
			else{
				imgvPlaySmall.setImageResource(R.drawable.ic_play_small);
				imgvRemove.setVisibility(View.VISIBLE);
			}
		}
	}

}
