/*
 * Sets up process-wide state at startup: it stores itself as a static singleton, starts the map
 * manager with a listener that reports results as toasts, and configures the shared image loader.
 * Other code reads isFromBackground, m_bKeyRight and mBMapManager through getInstance().
 */
package com.fb.antiloss;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.fb.antiloss.constantValues.Constant;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

public class MyApplication extends Application {

	/**
	 * Set by init and again by initMap; getInstance() returns null until onCreate has run.
	 */
	private static MyApplication UNIQUE_INSTANCE = null;
	/**
	 * BaseActivity sets this true one second after the app leaves the foreground, and its onResume
	 * reads it to decide whether to ask for the password.
	 */
	public boolean isFromBackground = false;
	public BMapManager mBMapManager = null;
	/**
	 * Holds the outcome of the last permission callback: false for a nonzero code, true for zero.
	 */
	public boolean m_bKeyRight = true;
	public static DisplayImageOptions mNormalImageOptions;
	public static DisplayImageOptions mRoundImageOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		this.init();
		// 启动地图服务
		this.initMap();
		initImageLoader(getApplicationContext());
	}

	private void init() {
		UNIQUE_INSTANCE = this;
	}

	private void initMap() {
		UNIQUE_INSTANCE = this;
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(this);
		}
		// A false result from init only shows the init_fail toast, and startup goes on.
		if (!mBMapManager.init(new MyGeneralListener())) {
			Toast.makeText(
					UNIQUE_INSTANCE.getApplicationContext(),
					getResources()
							.getString(R.string.init_fail),
					Toast.LENGTH_LONG).show();
		}
	}

	// Return UNIQUE_INSTANCE
	public static MyApplication getInstance() {
		return UNIQUE_INSTANCE;
	}

	// Release UNIQUE_INSTANCE
	public void killSelf() {
		android.os.Process.killProcess(android.os.Process.myPid());
		UNIQUE_INSTANCE = null;
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Codes 2 and 3 each show a different long toast; any other code is ignored.
			if (iError == 2) {
				Toast.makeText(
						UNIQUE_INSTANCE.getApplicationContext(),
						UNIQUE_INSTANCE.getApplicationContext().getString(
								R.string.network_error), Toast.LENGTH_LONG)
						.show();
			} else if (iError == 3) {
				Toast.makeText(
						UNIQUE_INSTANCE.getApplicationContext(),
						UNIQUE_INSTANCE.getApplicationContext().getString(
								R.string.input_correct_condition),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// A nonzero code shows the info string with the code number appended and clears
			// m_bKeyRight.
			if (iError != 0) {
				Toast.makeText(
						UNIQUE_INSTANCE.getApplicationContext(),
						UNIQUE_INSTANCE.getApplicationContext().getString(
								R.string.info) + iError,
						Toast.LENGTH_LONG).show();
				UNIQUE_INSTANCE.m_bKeyRight = false;
			} else {
				UNIQUE_INSTANCE.m_bKeyRight = true;
				Toast.makeText(
						UNIQUE_INSTANCE.getApplicationContext(),
						UNIQUE_INSTANCE.getApplicationContext().getString(
								R.string.auth_succeed),
						Toast.LENGTH_LONG).show();
			}
		}

	}
	
	
	private void initImageLoader(Context context) {
		// Takes a fifth of the VM heap limit. With a maxMemory of 64 MB, 67108864 / 5 =
		// 13421772.8, which the cast truncates to 13421772 bytes.
		final int MEM_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 5);
		MemoryCacheAware<String, Bitmap> cacher;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			cacher = new LruMemoryCache(MEM_CACHE_SIZE);
		else
			cacher = new LRULimitedMemoryCache(MEM_CACHE_SIZE);

		mNormalImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true)
				.showImageForEmptyUri(R.drawable.icon)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon) // 释放在解码中出错就显示
				.build(); // 构建完成
		// These options draw rounded corners with radius 10, leave the view as it is while
		// loading, and become the loader's default options below.
		mRoundImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(10))
				.resetViewBeforeLoading(false)
				.showImageForEmptyUri(R.drawable.icon)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon) // 释放在解码中出错就显示
				.build(); // 构建完成
		// Disk cache has no size limit and lives under Constant.DIR_IMAGES. Memory keeps one size
		// per image, and the newest request loads first on three lowered-priority threads.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.defaultDisplayImageOptions(mRoundImageOptions)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(new File(Constant.DIR_IMAGES)))
				.memoryCache(cacher)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.threadPriority(Thread.NORM_PRIORITY - 2).threadPoolSize(3)
				.build();
		// Must run before any displayImage call, such as those in the list adapters.
		ImageLoader.getInstance().init(config);
	}

}
