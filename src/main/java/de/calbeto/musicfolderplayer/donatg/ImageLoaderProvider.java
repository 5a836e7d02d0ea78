/*
 * Lazily creates and configures the Universal Image Loader singleton on the first call, then
 * returns the same instance on every later call. By default images are cached in memory and on
 * disk and decoded as RGB_565. Images are fetched through MetadataImageLoader.
 */
package de.calbeto.musicfolderplayer.donatg;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class ImageLoaderProvider {
	
	private static ImageLoader imageLoader;
	
	public static ImageLoader getImageLoader(Context context){
		// Configured once per process. The application context is used so that the static loader
		// does not hold on to the calling activity.
		if (imageLoader == null){
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
			File dir = StorageUtils.getCacheDirectory(context.getApplicationContext());
			ImageLoaderConfiguration config;
			try {
				// The memory cache is capped at 2 MiB, and the disk cache at 100 MiB in the app
				// cache directory. Images written to disk are limited to 600 by 600 pixels. If
				// creating the disk cache throws an IOException, the loader is configured without
				// one.
				config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
					.diskCache(new LruDiskCache(dir, new UriCacheKeyGenerator(), 100 * 1024 * 1024))
					.imageDownloader(new MetadataImageLoader(context.getApplicationContext()))
					.diskCacheExtraOptions(600, 600, null)
					.defaultDisplayImageOptions(defaultOptions)
					.build();
			} catch (IOException e){
				// disk cache unavailable: configure without it
				config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.imageDownloader(new MetadataImageLoader(context.getApplicationContext()))
				.defaultDisplayImageOptions(defaultOptions)
				.build();				
			}
			
			imageLoader = ImageLoader.getInstance();		
			imageLoader.init(config);
		}
		return imageLoader;
	}

}
