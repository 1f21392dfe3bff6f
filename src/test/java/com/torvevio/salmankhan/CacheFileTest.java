/*
 * Drives the saving and loading of the cache map through the service's SAVE_CACHE and LOAD_CACHE
 * intents and through play. The checks run on real files in the app's files folder. Each test sets
 * entries, moves them through a file, and reads the service's map and broadcasts afterwards.
 */
package com.torvevio.salmankhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
{
	private static final String FILENAME = "com.torvevio.salmankhan.extra.FILENAME";
	
	@Test
	public void saveWritesTheNamedOrTheDefaultFile()
	{
		final AppHost host = new AppHost();
		host.send(AppHost.intent("SAVE_CACHE").putExtra(FILENAME, "mine.dat"));
		// With no FILENAME the save goes to the default file com.torvevio.salmankhan_cache.dat.
		host.send(AppHost.intent("SAVE_CACHE"));
		assertTrue(new File(host.app.getFilesDir(), "mine.dat").isFile());
		assertTrue(new File(host.app.getFilesDir(), "com.torvevio.salmankhan_cache.dat").isFile());
		// SAVED broadcasts come in send order, so index 0 is the named save and index 1 the
		// default one.
		assertEquals("mine.dat", host.broadcasts("SAVED").get(0).getStringExtra(FILENAME));
		assertEquals("com.torvevio.salmankhan_cache.dat", host.broadcasts("SAVED").get(1).getStringExtra(FILENAME));
	}
	
	@Test
	public void loadReplacesTheMapWithTheSavedEntries()
	{
		final AppHost host = new AppHost();
		host.service.setFilePath("u", "/music/a.mp3");
		host.service.setAvailable("u", true);
		host.service.setStatus("u", CacheStatus.DOWNLOADED);
		host.send(AppHost.intent("SAVE_CACHE").putExtra(FILENAME, "c.dat"));
		// These changes are made after the save, and the load must undo them.
		host.service.setStatus("u", CacheStatus.ERROR);
		host.service.setAvailable("u", false);
		host.send(AppHost.intent("LOAD_CACHE").putExtra(FILENAME, "c.dat"));
		assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus("u"));
		assertTrue(host.service.isCached("u"));
		assertEquals("/music/a.mp3", host.service.getFilePath("u"));
		assertEquals("c.dat", host.broadcasts("LOADED").get(0).getStringExtra(FILENAME));
		// The map that came back from the file still reports status changes as STATUS_CHANGE.
		host.service.setStatus("u", CacheStatus.READY);
		host.idle();
		final List<Intent> changes = host.broadcasts("STATUS_CHANGE");
		assertEquals("READY", changes.get(changes.size() - 1).getStringExtra("com.torvevio.salmankhan.extra.STATUS"));
	}
	
	@Test
	public void missingFileLoadsEmptyAndUnreadableOneIsAnError()
	{
		final AppHost host = new AppHost();
		host.service.setStatus("u", CacheStatus.QUEUED);
		// A missing file loads as an empty map that replaces the current one, so "u" is gone and
		// loadedFile names the new file.
		host.send(AppHost.intent("LOAD_CACHE").putExtra(FILENAME, "none.dat"));
		assertFalse(host.service.contains("u"));
		assertEquals("none.dat", host.service.loadedFile);
		// A folder named dir.dat exists but cannot be read as bytes. The load broadcasts ERROR and
		// loadedFile keeps its earlier value.
		assertTrue(new File(host.app.getFilesDir(), "dir.dat").mkdirs());
		host.send(AppHost.intent("LOAD_CACHE").putExtra(FILENAME, "dir.dat"));
		assertEquals(1, host.broadcasts("ERROR").size());
		assertEquals("none.dat", host.service.loadedFile);
	}
	
	@Test
	public void playSwitchesTheCacheFile()
	{
		final AppHost host = new AppHost();
		final AudioCacheService service = ((ServiceBinder)host.service.onBind(null)).getService();
		service.play("one.dat");
		host.idle();
		assertEquals("one.dat", service.loadedFile);
		service.setStatus("u", CacheStatus.QUEUED);
		// Switching files first saves the current one (one.dat gets SAVED) and then loads two.dat,
		// which starts empty.
		service.play("two.dat");
		host.idle();
		assertEquals("one.dat", host.broadcasts("SAVED").get(0).getStringExtra(FILENAME));
		assertEquals("two.dat", service.loadedFile);
		assertFalse(service.contains("u"));
		// Playing the file already loaded does nothing: there is still one SAVED and two LOADED.
		service.play("two.dat");
		host.idle();
		assertEquals(1, host.broadcasts("SAVED").size());
		assertEquals(2, host.broadcasts("LOADED").size());
		// Going back to one.dat restores the QUEUED that was saved at the switch.
		service.play("one.dat");
		host.idle();
		assertEquals(CacheStatus.QUEUED, service.getStatus("u"));
	}
	
	@Test
	public void stoppingSavesTheLoadedFile()
	{
		final AppHost host = new AppHost();
		host.service.play("one.dat");
		host.idle();
		host.service.setStatus("u", CacheStatus.QUEUED);
		// Destroying the service saves one.dat. The second host in the same test reads the same
		// files folder, so "u" comes back.
		host.finish();
		final AppHost next = new AppHost();
		next.service.play("one.dat");
		next.idle();
		assertEquals(CacheStatus.QUEUED, next.service.getStatus("u"));
	}
}
