/*
 * Keeps a map of cached audio downloads and exposes it both as a bound service and through start
 * intents whose actions route to saving, loading, downloading and deleting. Saving and loading the
 * map are handed to separate saver and loader services, and downloads to a downloader service.
 * Three nested receivers, registered in onCreate, turn those services' result broadcasts into
 * updates of the shared fields (cache, the saving and loading flags and names, loadedFile,
 * pendingPlayFile) and into AudioCache-level broadcasts. Switching files via play is a chain: save
 * the current map, then, when the saver reports back, load the pending one. The CacheStore methods
 * forward to whatever map cache currently holds, and return neutral defaults once onDestroy has
 * set it to null.
 */
package com.torvevio.salmankhan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to the inner cache field rather than holding entries itself,
 * so the map can be swapped when a load completes without callers noticing.
 */
public class AudioCacheService extends Service
	implements CacheStore
{
	/**
	 * Each receiver field is non-null exactly while it is registered; onCreate creates and
	 * registers it, and onDestroy unregisters it and sets it back to null.
	 */
	private AudioCacheSaverReceiver   saverReceiver;
	private AudioCacheLoaderReceiver  loaderReceiver;
	private FileDownloaderReceiver    downloaderReceiver;
	CacheListener       listener;
	/**
	 * Replaced wholesale by the loader receiver when a load succeeds, and set to null in
	 * onDestroy; that is why every delegating method checks it for null first.
	 */
	CacheStore          cache;
	/**
	 * Set when a save or load is started and cleared by the matching receiver on any outcome, or
	 * when the receivers are registered or unregistered.
	 */
	boolean             loading;
	boolean             saving;
	/**
	 * Name of the load or save currently in flight, or empty when idle; a repeated request for the
	 * same name is dropped, and broadcasts naming any other file are ignored.
	 */
	String              loadingFile;
	String              savingFile;
	/**
	 * Name whose map was last loaded successfully; it stays empty until the first LOADED
	 * broadcast, which makes play load directly and makes the save in onDestroy a no-op.
	 */
	String              loadedFile   = "";
	/**
	 * File to load once the save of loadedFile finishes; empty means nothing is waiting.
	 */
	String              pendingPlayFile = "";
	private final Handler      handler = new Handler();
	
	public AudioCacheService()
	{
		// The map exists from construction, so onCreate only replaces it if it is null or the
		// shared EMPTY instance.
		cache = new AudioCacheMap();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wraps this service on each bind, giving clients direct access to its public
		// methods.
		return new ServiceBinder(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every branch returns START_NOT_STICKY, so the system does not recreate the service on
		// its own after killing it; it runs again only on an explicit start.
		final String action = intent.getAction();
		// START does no work; starting the service is enough to run onCreate and register the
		// receivers.
		if(action.equals("com.torvevio.salmankhan.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}
		if(action.equals("com.torvevio.salmankhan.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the same default name for both
			// saving and loading, so the two actions pair up without extras.
			if(filename == null || filename.length() == 0)
			{
				filename = "com.torvevio.salmankhan_cache.dat";
			}
			saveCache(filename);
			return START_NOT_STICKY;
		}
		if(action.equals("com.torvevio.salmankhan.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
			if(filename == null || filename.length() == 0)
			{
				filename = "com.torvevio.salmankhan_cache.dat";
			}
			loadCache(filename);
			return START_NOT_STICKY;
		}
		if(action.equals("com.torvevio.salmankhan.AudioCache.action.SET_ITEM"))
		{
			return START_NOT_STICKY;
		}
		if(action.equals("com.torvevio.salmankhan.AudioCache.action.DOWNLOAD"))
		{
			// Missing boolean extras default to false; a missing FROM_URI becomes null, which
			// download rejects.
			download(intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI"),
					intent.getBooleanExtra("com.torvevio.salmankhan.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.torvevio.salmankhan.extra.AUTOPLAY", false));
			return START_NOT_STICKY;
		}
		if(action.equals("com.torvevio.salmankhan.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI"));
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again later.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// The comparison with EMPTY is by reference, so only that exact shared instance is
		// replaced.
		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		// The loader receiver later installs a different listener on the map it loads, so this
		// listener applies only until the first successful load.
		this.cache.setListener(new CacheChangeListener(this));
		if(downloaderReceiver == null)
		{
			// Listens for every outcome the downloader reports; FileDownloaderReceiver sorts them
			// by action.
			final IntentFilter intentFilter = new IntentFilter("com.torvevio.salmankhan.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.torvevio.salmankhan.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.torvevio.salmankhan.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.torvevio.salmankhan.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
			{
				registerPackageReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(saverReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.torvevio.salmankhan.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.torvevio.salmankhan.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.torvevio.salmankhan.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				registerPackageReceiver(saverReceiver, intentFilter);
				// The save state is reset only when the receiver is registered, so a flag left
				// from an earlier instance cannot block new saves.
				this.saving = false;
				this.savingFile = "";
			}
		}
		if(loaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.torvevio.salmankhan.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.torvevio.salmankhan.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.torvevio.salmankhan.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				registerPackageReceiver(loaderReceiver, intentFilter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}
	
	private void registerPackageReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter)
	{
		// The overload that takes an export flag exists from API 33; RECEIVER_NOT_EXPORTED
		// restricts these receivers to broadcasts from this app, and older versions use the
		// two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(receiver, intentFilter);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Unregister Broadcast Receivers
		if(downloaderReceiver != null)
		{
			// The receivers are removed before the final save, so the saver's SAVED broadcast for
			// that save is not handled here and pendingPlayFile is not acted on.
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}
		if(loaderReceiver != null)
		{
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		/* Persist the cached data to storage */
		saveCache(loadedFile);
		if(cache != null)
		{
			// Detaching the listener stops later map changes from calling back into a destroyed
			// service.
			cache.setListener(null);
		}
		this.cache = null;
	}
	
	private void saveCache(final String filename)
	{
		if(filename == null || filename.length() <= 0)
		{
			return;
		}
		if(this.cache == null)
		{
			return;
		}
		// Example: two SAVE_CACHE intents for "a.dat" arrive back to back; the second is dropped
		// because savingFile is still "a.dat" until the saver receiver clears it.
		if(filename.equals(savingFile))
		{
			// filename is the same as what is currently being saved
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast holds because every assignment to cache in this class stores an AudioCacheMap,
		// which is passed to the saver as a parcelable extra.
		intent.putExtra("com.torvevio.salmankhan.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		intent.putExtra("com.torvevio.salmankhan.extra.FILENAME", filename);
		// The flags are set before the service starts, so any request for the same name that
		// arrives before the result is ignored.
		saving = true;
		savingFile = filename;
		this.startService(intent);
	}
	
	/**
	 * Package-private so the saver receiver can chain a load after a save; the map stays unchanged
	 * until the loader broadcasts LOADED.
	 */
	final void loadCache(final String filename)
	{
		if(filename == null || filename.length() <= 0)
		{
			return;
		}
		if(this.cache == null)
		{
			return;
		}
		if(filename.equals(loadingFile))
		{
			// filename is the same as what is currently being loaded
			return;
		}
		/* Load the cache*/
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.torvevio.salmankhan.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		this.startService(intent);
		// Clearing the pending name here stops the saver receiver from loading the same file a
		// second time when the save ends.
		if(filename.equals(pendingPlayFile))
		{
			pendingPlayFile = "";
		}
	}
	
	/**
	 * Only loads and saves the cache map. Example: loadedFile "a.dat", play("b.dat") sets
	 * pendingPlayFile to "b.dat" and saves "a.dat"; SAVED for "a.dat" then calls
	 * loadCache("b.dat"); LOADED sets loadedFile to "b.dat".
	 */
	public final void play(String filename)
	{
		if(filename == null || filename.length() <= 0)
		{
			return;
		}
		if(loadedFile == null || loadedFile.length() == 0)
		{
			// Load file cache before proceeding
			loadCache(filename);
		}
		else
		if(!filename.equals(loadedFile))
		{
			// new filename, save the previous file
			pendingPlayFile = filename;
			// If a save of loadedFile is already in flight, saveCache returns early and the
			// pending file is loaded when that earlier save reports back.
			saveCache(loadedFile);
		}
		else
		if(filename.equals(loadedFile))
		{
			// load of play requested on the same file.
			pendingPlayFile = "";
		}
	}
	
	@Override
	public final void setListener(CacheListener cacheListener)
	{
		this.listener = cacheListener;
	}
	
	@Override
	public final boolean contains(String filename)
	{
		// Each CacheStore method forwards to the current map while it exists and otherwise returns
		// a neutral default (false, an empty item, NONE or an empty string) or does nothing.
		if(cache != null)
		{
			return cache.contains(filename);
		}
		return false;
	}
	
	@Override
	public final CacheItem getItem(String filename)
	{
		if(cache != null)
		{
			return cache.getItem(filename);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final void setProgress(String fileName, int progress)
	{
		if(cache != null)
		{
			cache.setProgress(fileName, progress);
		}
	}
	
	@Override
	public final void setItemStatus(String fileName, int progress, CacheStatus cacheStatus)
	{
		if(cache != null)
		{
			cache.setItemStatus(fileName, progress, cacheStatus);
		}
	}
	
	@Override
	public final void setStatus(String fileName, CacheStatus cacheStatus)
	{
		if(cache != null)
		{
			cache.setStatus(fileName, cacheStatus);
		}
	}
	
	@Override
	public final CacheStatus getStatus(String fileName)
	{
		if(cache != null)
		{
			return cache.getStatus(fileName);
		}
		return CacheStatus.NONE;
	}
	
	@Override
	public final void setAvailable(String fileName, boolean isAvailable)
	{
		if(cache != null)
		{
			cache.setAvailable(fileName, isAvailable);
		}
	}
	
	@Override
	public final void setFilePath(String fileName, String filePath)
	{
		if(cache != null)
		{
			cache.setFilePath(fileName, filePath);
		}
	}
	
	@Override
	public final String getFilePath(String fileName)
	{
		if(cache != null)
		{
			return cache.getFilePath(fileName);
		}
		return "";
	}
	
	@Override
	public final String getFileName(String fileName)
	{
		if(cache != null)
		{
			return cache.getFileName(fileName);
		}
		return "";
	}
	
	@Override
	public final String createFileName(String fileUri)
	{
		if(cache != null)
		{
			return cache.createFileName(fileUri);
		}
		return "";
	}
	
	@Override
	public final String getCacheDirectory()
	{
		if(cache != null)
		{
			return cache.getCacheDirectory();
		}
		return "";
	}
	
	@Override
	public final boolean isCached(String fileName)
	{
		if(cache != null)
		{
			return cache.isCached(fileName);
		}
		return false;
	}
	
	/**
	 * Returns true when it broadcasts that the file is already cached or when it starts a
	 * download. It returns false for a null cache, an empty URI, or no network, and then changes
	 * nothing.
	 */
	public final boolean download(final String fileUri, boolean reDownload, boolean autoplay)
	{
		if(this.cache == null)
		{
			return false;
		}
		if(fileUri == null || fileUri.length() <= 0)
		{
			return false;
		}
		// Check if the file is in the cache.
		// Even if the file is in the cache, it may not be
		// available if the cache was not loaded for some reason.
		// So check if it is available on storage too.
		// Also, if reDownload is specified, then re-download it
		if(!reDownload && this.cache.isCached(fileUri))
		{
			// The map alone is not trusted; the stored path must also exist on storage, and if it
			// does not, control falls through to download again.
			String filePath = this.cache.getFilePath(fileUri);
			if((new File(filePath)).exists())
			{
				// File exists both in cache and storage
				cache.setStatus(fileUri, CacheStatus.READY);
				// File exists on storage, so assume cache info is appropriate
				// and broadcast that it is already in the cache
				Intent intent = new Intent();
				// AUTOPLAY is forwarded so receivers of this broadcast can act on it just as on a
				// finished download.
				intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fileUri);
				intent.putExtra("com.torvevio.salmankhan.extra.TO_PATH", filePath);
				intent.putExtra("com.torvevio.salmankhan.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(intent);
				return true;
			}
		}
		// When offline, a cached entry whose file is missing keeps its old status and no broadcast
		// is sent.
		if(NetworkCheck.isAvailable())
		{
			// Add an entry to the cache
			cache.setStatus(fileUri, CacheStatus.QUEUED);
			// Cache does not contain the fileUri or file does not exist at expected
			// location, so download the file.
			// If the directory does not exist, create it
			new File(cache.getCacheDirectory()).mkdirs();
			// set the filePath
			String filePath = cache.createFileName(fileUri);
			// The target path is recorded before the download starts, so the downloader receiver
			// and later getFilePath calls see the same path.
			cache.setFilePath(fileUri, filePath);
			// Start the download
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fileUri);
			intent.putExtra("com.torvevio.salmankhan.extra.TO_PATH", cache.getFilePath(fileUri));
			// The downloader is asked for audio content and given text/html as a type to refuse;
			// OVERWRITE mirrors reDownload so an existing file may be replaced.
			intent.putExtra("com.torvevio.salmankhan.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.torvevio.salmankhan.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.torvevio.salmankhan.extra.OVERWRITE", reDownload);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.torvevio.salmankhan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			this.startService(intent);
			return true;
		}
		return false;
	}
	
	public final void cancelDownload(String fromUri)
	{
		if(cache == null)
		{
			return;
		}
		if(fromUri == null || fromUri.length() <= 0)
		{
			return;
		}
		// Only DOWNLOADING entries are cancelled; an entry still QUEUED gets no cancel request
		// from here.
		final CacheStatus status = cache.getStatus(fromUri);
		// only a running download can be cancelled
		if(status == CacheStatus.DOWNLOADING)
		{
			// The cancel request is a start intent to the downloader service carrying the URI, not
			// a broadcast.
			Intent intent = new Intent("com.torvevio.salmankhan.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
			intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fromUri);
			this.startService(intent);
		}
	}
	
	public final boolean deleteCachedFile(String fromUri)
	{
		if(this.cache == null)
		{
			return false;
		}
		if(fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		// Only entries the map reports as cached are deleted; an entry with an empty path is left
		// alone, yet the method still returns true.
		if(!this.cache.isCached(fromUri))
		{
			return false;
		}
		String filePath = cache.getFilePath(fromUri);
		if(filePath != null && filePath.length() > 0)
		{
			File file = new File(filePath);
			if(file.exists())
			{
				// The file is removed on a background task with a callback that holds this
				// service, the URI and the path; the true returned below does not mean the file is
				// already gone.
				final DeleteCallback callback = new DeleteCallback(this, fromUri, filePath);
				FileDeleteTask task = new FileDeleteTask(callback);
				task.execute(filePath);
				// This is an asynchronous call, it may fail later.
				// So assume a successful task completion.
			}
			else
			{
				// File is not available
				// As it is deleted somehow...
				// just change its status
				cache.setAvailable(fromUri, false);
				// The file is already gone, so only the entry is updated: marked unavailable, with
				// status READY.
				cache.setStatus(fromUri, CacheStatus.READY);
			}
		}
		return true;
	}
	
	/**
	 * All broadcast helpers send an AudioCache action with the DEFAULT category; the three ERROR
	 * variants share one action and differ only in their extras (a message plus file, an empty
	 * file, or a file only).
	 */
	final void broadcastErrorMessage(final String fileUri, final String message)
	{
		// broadcast the error message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.torvevio.salmankhan.extra.FILE", fileUri);
		this.sendBroadcast(intent);
	}
	
	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		// broadcast the downloading message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.salmankhan.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}
	
	final void broadcastSaved(final String fileName)
	{
		// broadcast the saved message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String fileName)
	{
		// broadcast the cancelled message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(final String fileName)
	{
		// broadcast the loaded message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastError()
	{
		// broadcast the error message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(final String fileUri, final String filePath)
	{
		// broadcast the deleted message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fileUri);
		intent.putExtra("com.torvevio.salmankhan.extra.TO_PATH", filePath);
		this.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(final String fromUri, final String toPath, boolean autoplay)
	{
		// broadcast the downloaded message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.salmankhan.extra.TO_PATH", toPath);
		intent.putExtra("com.torvevio.salmankhan.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(final String fileUri, final CacheStatus status)
	{
		// broadcast the status change message.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can turn it back with
		// CacheStatus.valueOf.
		intent.putExtra("com.torvevio.salmankhan.extra.STATUS", status.name());
		intent.putExtra("com.torvevio.salmankhan.extra.FILE", fileUri);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Sends only the FILE extra, set to whatever string the caller passes.
	 */
	final void broadcastFileError(String fileUri)
	{
		// broadcast an error message for fileUri.
		Intent intent = new Intent();
		intent.setAction("com.torvevio.salmankhan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.salmankhan.extra.FILE", fileUri);
		this.sendBroadcast(intent);
	}
	
	/**
	 * A static nested receiver with an explicit service reference, so it reaches the service only
	 * through that field. SAVED, CANCELLED and ERROR all clear the save state and then start any
	 * pending load.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(final AudioCacheService service)
		{
			super();
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.torvevio.salmankhan.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
				// Results for any file other than the one being saved are ignored, leaving the
				// save state untouched.
				if(filename == null || !filename.equals(service.savingFile))
				{
					return;
				}
				// The outcome is broadcast before the save state is cleared; the clearing must
				// happen before loadCache so a later save is not taken for a duplicate.
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				if(service.pendingPlayFile != null && service.pendingPlayFile.length() > 0)
				{
					// The pending load starts whatever the save outcome, so a switch started by
					// play goes ahead even when the save fails or is cancelled.
					service.loadCache(service.pendingPlayFile);
					// loadCache has already cleared this when the names match; clearing again here
					// has no further effect.
					service.pendingPlayFile = "";
				}
			}
			else
			if("com.torvevio.salmankhan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
				if(filename == null || !filename.equals(service.savingFile))
				{
					return;
				}
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if(service.pendingPlayFile != null && service.pendingPlayFile.length() > 0)
				{
					service.loadCache(service.pendingPlayFile);
					service.pendingPlayFile = "";
				}
			}
			else
			if("com.torvevio.salmankhan.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
				if(filename == null || !filename.equals(service.savingFile))
				{
					return;
				}
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if(service.pendingPlayFile != null && service.pendingPlayFile.length() > 0)
				{
					service.loadCache(service.pendingPlayFile);
					service.pendingPlayFile = "";
				}
			}
		}
	
	}
	
	/**
	 * Only LOADED changes the map; CANCELLED and ERROR clear the load state but keep the previous
	 * map and loadedFile.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(final AudioCacheService service)
		{
			super();
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.torvevio.salmankhan.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
				if(filename == null || !filename.equals(service.loadingFile))
				{
					return;
				}
				service.loadedFile = filename;
				// The loaded map arrives as a parcelable extra and replaces the current map
				// entirely; the listener must be attached to the new object because the old one
				// kept its own.
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.salmankhan.extra.AUDIO_CACHE");
				if(filename.equals(service.pendingPlayFile))
				{
					service.pendingPlayFile = "";
				}
				// The new listener gets this receiver rather than the service, and is a different
				// listener type from the one installed in onCreate.
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
			else
			if("com.torvevio.salmankhan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
				if(filename == null || !filename.equals(service.loadingFile))
				{
					return;
				}
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
			else
			if("com.torvevio.salmankhan.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.torvevio.salmankhan.extra.FILENAME");
				if(filename == null || !filename.equals(service.loadingFile))
				{
					return;
				}
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
	
	/**
	 * Maps downloader results to entry states: DOWNLOADING, DOWNLOADED (also marked available),
	 * CANCELLED and ERROR. A result is applied only if its URI is already in the map, which
	 * download ensures by setting QUEUED before the downloader starts.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
	
		public FileDownloaderReceiver(final AudioCacheService service)
		{
			super();
			this.service = service;
		}
	
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// First validate the action
			if("com.torvevio.salmankhan.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if(!service.cache.contains(fromUri))
				{
					// this is not a request that came in from here.
					// So just ignore it
					return;
				}
				String toPath = intent.getStringExtra("com.torvevio.salmankhan.extra.TO_PATH");
				// The file is being downloaded,
				// set the cache status as DOWNLOADING.
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				// Notify cache listeners
				service.broadcastDownloading(fromUri, toPath);
			}
			// This check is not chained with else to the one above, but an action equals at most
			// one of these strings, so only one branch runs.
			if("com.torvevio.salmankhan.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if(!service.cache.contains(fromUri))
				{
					// this is not a request that came in from here.
					// So just ignore it
					return;
				}
				String toPath = intent.getStringExtra("com.torvevio.salmankhan.extra.TO_PATH");
				// Once the file is downloaded,
				// set the cache status as AVAILABLE.
				service.cache.setAvailable(fromUri, true);
				// and status as DOWNLOADED.
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				// Notify cache listeners
				boolean autoplay = intent.getBooleanExtra("com.torvevio.salmankhan.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
			else
			if("com.torvevio.salmankhan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if(!service.cache.contains(fromUri))
				{
					// this is not a request that came in from here.
					// So just ignore it
					return;
				}
				// The download was cancelled,
				// set the cache status as CANCELLED.
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
			else
			if("com.torvevio.salmankhan.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.torvevio.salmankhan.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0)
				{
					return;
				}
				if(!service.cache.contains(fromUri))
				{
					// this is not a request that came in from here.
					// So just ignore it
					return;
				}
				// The download failed,
				// set the cache status as ERROR.
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errMessage = intent.getStringExtra("com.torvevio.salmankhan.extra.ERROR_MESSAGE");
				// With a non-empty message, the message string is passed to broadcastFileError;
				// without one, the general error broadcast with an empty FILE extra is sent.
				if(errMessage != null && errMessage.length() > 0)
				{
					// an error message was sent through the intent
					service.broadcastFileError(errMessage);
				}
				else
				{
					// no error message was available in the intent
					// so notify service listeners
					service.broadcastError();
				}
			}
		}
	
	}
}
