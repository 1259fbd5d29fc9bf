package com.solnono.emarketbuyer.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Thin wrapper over Universal Image Loader. */
public class ImageLoaderUtil {

	public ImageLoaderUtil() {
	}

	public static void Instance(Context context) {
		if (ImageLoader.getInstance().isInited()) {
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);
	}

	public void displayImage(String uri, ImageView view) {
		if (uri == null || uri.length() == 0) {
			return;
		}
		ImageLoader.getInstance().displayImage(uri, view);
	}

	public void clearDiscCache() {
		ImageLoader.getInstance().clearDiskCache();
	}
}
