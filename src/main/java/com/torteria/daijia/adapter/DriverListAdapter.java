/*
 * Adapts a list of Driver objects to rows showing name, state icon, rating, distance, trip count,
 * driving years, home town, a car icon and a photo. The constructor configures the shared
 * Universal Image Loader singleton from device numbers kept in the PHONE_INFO store, and getView
 * then uses it to fetch photos for authenticated drivers only. Photos fade in through
 * AnimateFirstDisplayListener, whose static list remembers each URI already shown, so only a URI's
 * first display animates, across every adapter.
 */
package com.torteria.daijia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torteria.daijia.R;
import com.torteria.daijia.app.Keeper;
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

public class DriverListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private List<Driver> list = null;
    private Holder holder = null;
    /**
     * The process-wide ImageLoader instance, not one owned by this adapter, so clearing its caches
     * affects every user of it.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public DriverListAdapter(Context context, List<Driver> list) {
	// A null list becomes an empty one; otherwise the caller's list is used directly.
	if (list != null) {
	    this.list = list;
	} else {
	    this.list = new ArrayList<Driver>();
	}
	this.inflater = LayoutInflater.from(context);
	init(context);
    }

    private final void init(Context context) {
	// Cached photos go to an app-owned directory under the given relative path.
	File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "SODdaijia/Image");
	imageLoader = ImageLoader.getInstance();
	int cpuCore = Keeper.getInt(context.getApplicationContext(), "CPU_CORE_NUM", 1, "PHONE_INFO");
	// Three download threads per stored core count; the default of 1 core gives 3.
	int threadNum = 3 * cpuCore;
	int memory = Keeper.getInt(context.getApplicationContext(), "MEMORY_APP", 16, "PHONE_INFO");
	// The memory cache gets one eighth of the stored app memory, taken as megabytes, with integer
	// division: the default 16 gives 2, so a 2 MB cache; any value below 8 gives 0.
	int dis = memory / 8;

	options = new DisplayImageOptions.Builder().showStubImage(R.drawable.image_loading).showImageForEmptyUri(R.drawable.image_none)
		.showImageOnFail(R.drawable.image_error).cacheInMemory().cacheOnDisc().build();

	// Downloads allow 5120 ms to connect and 20480 ms to read. Only one size of each image is kept
	// in memory, tasks run first in, first out, and the disk cache has no size limit.
	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).threadPoolSize(threadNum)
		.denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(dis * 1024 * 1024))
		.discCache(new UnlimitedDiscCache(cacheDir)).denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator()).tasksProcessingOrder(QueueProcessingType.FIFO)
		.imageDownloader(new BaseImageDownloader(context.getApplicationContext(), 5 * 1024, 20 * 1024)).defaultDisplayImageOptions(options)
		.enableLogging().build();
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
    public View getView(int position, View convertView, ViewGroup parent) {
	if (convertView == null) {
	    convertView = inflater.inflate(R.layout.listitem_driver, parent, false);
	    holder = new Holder();
	    holder.name = (TextView) convertView.findViewById(R.id.driver_name);
	    holder.image = (ImageView) convertView.findViewById(R.id.image_driver);
	    holder.state = (ImageView) convertView.findViewById(R.id.image_driver_state);
	    holder.star = (RatingBar) convertView.findViewById(R.id.driver_star);
	    holder.distance = (TextView) convertView.findViewById(R.id.driver_distance);
	    holder.count = (TextView) convertView.findViewById(R.id.driver_count);
	    holder.year = (TextView) convertView.findViewById(R.id.driver_year);
	    holder.town = (TextView) convertView.findViewById(R.id.driver_town);
	    holder.have = (ImageView) convertView.findViewById(R.id.image_havecar);
	    convertView.setTag(holder);
	} else {
	    holder = (Holder) convertView.getTag();
	}
	Driver driver = list.get(position);
	// States 0 and 1 both show the busy icon and 2 the available icon; any other value sets
	// nothing, leaving the icon of the recycled row.
	if (driver.state == 1) {
	    holder.state.setBackgroundResource(R.drawable.state_busy);
	} else if (driver.state == 2) {
	    holder.state.setBackgroundResource(R.drawable.state_available);
	} else if (driver.state == 0) {
	    holder.state.setBackgroundResource(R.drawable.state_busy);
	}
	holder.name.setText(driver.name);
	holder.star.setRating(driver.star);
	holder.distance.setText(initDistance(driver.distance));
	holder.count.setText(initCount(driver.count));
	holder.year.setText(initYear(driver.year));
	holder.town.setText(initHometown(driver.town));
	// The car icon appears only for car == 1; otherwise it is GONE, so it takes no space in the
	// row.
	if (driver.car == 1) {
	    holder.have.setVisibility(View.VISIBLE);
	    holder.have.setBackgroundResource(R.drawable.havecar);
	} else {
	    holder.have.setVisibility(View.GONE);
	}
	// These two views are not in the Holder, so they are looked up on every call.
	ImageView imageAuth = (ImageView) convertView.findViewById(R.id.image_auth_logo);
	TextView textAuth = (TextView) convertView.findViewById(R.id.driver_authed_n);
	// Only authed == 1 loads the driver's photo and shows the rating. Otherwise an empty URI is
	// passed, so the loader shows its empty-URI image, which also replaces the previous driver's
	// photo on a recycled row.
	if (driver.authed == 1) {
	    imageAuth.setVisibility(View.VISIBLE);
	    textAuth.setVisibility(View.GONE);
	    holder.star.setVisibility(View.VISIBLE);
	    imageLoader.displayImage(driver.imageUrl, holder.image, options,
		    animateFirstListener);
	} else {
	    imageAuth.setVisibility(View.GONE);
	    textAuth.setVisibility(View.VISIBLE);
	    holder.star.setVisibility(View.GONE);
	    imageLoader.displayImage("", holder.image, options,
		    animateFirstListener);
	}
	return convertView;
    }

    private final String initDistance(float s) {
	return "距您:" + s + "公里";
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

    private static class Holder {
	TextView name;
	ImageView image;
	ImageView state;
	ImageView have;
	RatingBar star;
	TextView distance;
	TextView count;
	TextView year;
	TextView town;
    }

    /**
     * Both clear methods act on the shared singleton, not just on this adapter's images.
     */
    public final void clearMemoryCache() {
	imageLoader.clearMemoryCache();
    }

    public final void clearDiscCache() {
	imageLoader.clearDiscCache();
    }

    // Fades an image in only the first time its URI is displayed.
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	/**
	 * Static and synchronized because load callbacks from any adapter share it. It gains one entry
	 * per new URI, nothing in this class removes entries, and contains scans it linearly.
	 */
	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    // A failed load gives null and is not recorded, so a later successful load of that URI
	    // still fades in.
	    if (loadedImage != null) {
		ImageView imageView = (ImageView) view;
		boolean firstDisplay = !displayedImages.contains(imageUri);
		if (firstDisplay) {
		    // 500 ms fade; the URI is recorded after animating, so later displays of it, in any
		    // row, appear without animation.
		    FadeInBitmapDisplayer.animate(imageView, 500);
		    displayedImages.add(imageUri);
		}
	    }
	}
    }

}
