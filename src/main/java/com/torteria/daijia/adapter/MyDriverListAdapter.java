/*
 * Fills rows of the listitem_mydriver layout with DriverSev records: status icon, authentication
 * mark, photo, rating, labelled years, hometown and service time. Construction also configures the
 * process-wide Universal Image Loader instance with memory and disc caches, and getView loads each
 * authenticated driver's photo through it. Each row gets click handlers that open MakingScore or
 * DriverDetail with slide transitions through Activitys.
 */
package com.torteria.daijia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.activity.DriverDetail;
import com.torteria.daijia.activity.MakingScore;
import com.torteria.daijia.anim.Activitys;
import com.torteria.daijia.app.Keeper;
import com.torteria.daijia.util.L;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MyDriverListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private List<DriverSev> list = null;
	private Holder holder = null;
	/**
	 * Kept for building Intents and starting the next screen from the row click handlers.
	 */
	private Activity activity;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * One listener instance serves every row; its record of shown URIs is static, so it is also
	 * shared with any other adapter instance.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * A null list becomes an empty one; init then runs on every construction, so each new adapter
	 * calls init on the image loader again.
	 */
	public MyDriverListAdapter(Activity activity, List<DriverSev> list) {
		this.activity = activity;
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<DriverSev>();
		}
		inflater = LayoutInflater.from(activity);
		init(activity);
	}

	/**
	 * Caches the views of one inflated row in its tag; the authentication badge and text are not
	 * held here and are looked up on each getView call.
	 */
	private static class Holder {
		ImageView have;
		TextView name;
		RatingBar star;
		TextView year;
		TextView town;
		TextView lastTime;
		ImageView image;
		ImageView state;
		Button makingScore;
		View layout;
	}

	private final void init(Context c) {

		// 这里主要用到缓存SD卡缓存和内存缓存
		File cacheDir = StorageUtils.getOwnCacheDirectory(c.getApplicationContext(), "SODdaijia/Image");
		imageLoader = ImageLoader.getInstance();

		// The thread pool is three times cpuNum, e.g. 1 gives 3 threads; memorySize is the
		// MEMORY_APP value divided by 8 with integer division, e.g. 16 or 20 gives 2, which
		// becomes a 2 * 1024 * 1024 byte memory cache.
		int cpuNum = Keeper.getInt(c.getApplicationContext(), "CPU_CORE_NUM", 1, "PHONE_INFO");
		int memorySize = Keeper.getInt(c.getApplicationContext(), "MEMORY_APP", 16, "PHONE_INFO") / 8;

		// The empty-URI image is what unauthenticated rows show, since getView passes them an
		// empty string.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.image_loading)
				.showImageForEmptyUri(R.drawable.image_none) // uri.equals(null or "")
				.showImageOnFail(R.drawable.image_error) // Load Failure
				.cacheInMemory().cacheOnDisc()
				.build();

		// The downloader's connect and read timeouts are 5 * 1024 and 20 * 1024 milliseconds;
		// cached file names come from each URI's hash code and queued loads run first in, first
		// out.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c.getApplicationContext()).threadPoolSize(cpuNum * 3).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(memorySize * 1024 * 1024)).discCache(new UnlimitedDiscCache(cacheDir)).denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO)
				.imageDownloader(new BaseImageDownloader(c.getApplicationContext(), 5 * 1024, 20 * 1024)).defaultDisplayImageOptions(options).enableLogging().build();
		// ImageLoader.getInstance returns one loader for the whole process, so this configuration
		// applies to all code that uses it.
		imageLoader.init(config);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_mydriver, parent, false);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.mydriver_name);
			holder.image = (ImageView) convertView.findViewById(R.id.image_mydriver);
			holder.state = (ImageView) convertView.findViewById(R.id.image_mydriver_state);
			holder.star = (RatingBar) convertView.findViewById(R.id.mydriver_star);
			holder.year = (TextView) convertView.findViewById(R.id.mydriver_year);
			holder.town = (TextView) convertView.findViewById(R.id.mydriver_town);
			holder.lastTime = (TextView) convertView.findViewById(R.id.mydriver_lasttime);
			holder.makingScore = (Button) convertView.findViewById(R.id.making_score);
			holder.layout = convertView.findViewById(R.id.mydriver_layout);
			holder.have = (ImageView) convertView.findViewById(R.id.mydriver_havecar);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		DriverSev item = list.get(position);

		// States 0 and 1 both show the busy drawable and 2 the available one; other values keep
		// the previous background.
		if (item.state == 1) {
			holder.state.setBackgroundResource(R.drawable.state_busy);
		} else if (item.state == 2) {
			holder.state.setBackgroundResource(R.drawable.state_available);
		} else if (item.state == 0) {
			holder.state.setBackgroundResource(R.drawable.state_busy);
		}

		ImageView authImage = (ImageView) convertView.findViewById(R.id.image_mydriver_authed);
		TextView authText = (TextView) convertView.findViewById(R.id.mydriver_authed_n);

		// Authenticated drivers show the badge, rating and photo URL; others show the text mark,
		// hide the rating and load an empty URI so the empty-URI placeholder appears.
		if (item.authed == 1) {
			authImage.setVisibility(View.VISIBLE);
			authText.setVisibility(View.GONE);
			holder.star.setVisibility(View.VISIBLE);
			imageLoader.displayImage(item.imageUrl, holder.image, options, animateFirstListener);
		} else {
			authImage.setVisibility(View.GONE);
			authText.setVisibility(View.VISIBLE);
			holder.star.setVisibility(View.GONE);
			imageLoader.displayImage("", holder.image, options, animateFirstListener);
		}

		holder.name.setText(item.name);
		holder.star.setRating(item.star);
		holder.year.setText(initYear(item.year));
		holder.town.setText(initHometown(item.town));
		holder.lastTime.setText(initTime(item.time));

		if (item.car == 1) {
			holder.have.setVisibility(View.VISIBLE);
			holder.have.setBackgroundResource(R.drawable.havecar);
		} else {
			holder.have.setVisibility(View.GONE);
		}

		// When evalable is false the button is disabled, so any listener left from an earlier bind
		// of this recycled row receives no clicks.
		if (item.evalable) {
			holder.makingScore.setEnabled(true);
			holder.makingScore.setText(R.string.score_this_daijia);
			// The listener captures this row's position and reads the list at click time, so it
			// sends the ids of whatever item sits at that index then.
			holder.makingScore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DriverSev ds = list.get(position);
					Intent intent = new Intent(activity, MakingScore.class);
					intent.putExtra("DRIVERID", ds.id);
					intent.putExtra("SEVID", ds.sevId);
					Activitys.animToActivity(activity, intent);
				}
			});
		} else {
			holder.makingScore.setEnabled(false);
			holder.makingScore.setText("本次代驾已评");
		}

		// Replaced on every bind, so a recycled row always opens details for the position it
		// currently shows.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.logi("position", position);
				Intent intent = new Intent(activity, DriverDetail.class);
				intent.putExtra("DRIVER_ITEM", list.get(position).getDriver());
				Activitys.animToActivity(activity, intent);
			}
		});

		return convertView;
	}

	private final String initTime(String s) {
		return "本次代驾时间:" + s;
	}

	private final String initCount(int s) {
		return "代驾:" + s + "次";
	}

	private final String initYear(int s) {
		return "驾龄:" + s + "年";
	}

	private final String initHometown(String s) {
		return "籍贯:" + s;
	}

	/**
	 * 清理内存缓存
	 */
	public final void clearMemoryCache() {
		// Clears the shared loader's memory cache, which drops images for every user of that
		// loader.
		imageLoader.clearMemoryCache();
	}

	/**
	 * 清理SD卡上的缓存
	 */
	public final void clearDiscCache() {
		// Removes cached files from the disc cache directory set up in init.
		imageLoader.clearDiscCache();
	}

	/**
	 * Fades an image in over 500 ms only on its URI's first completed load in the process; later
	 * loads of the same URI appear without animation. The synchronized list handles callbacks from
	 * several threads, and entries are never removed here.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
