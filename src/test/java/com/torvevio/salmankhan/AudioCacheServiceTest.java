/*
 * Checks, through AppHost, the entry methods that a bound caller reaches on AudioCacheService. It
 * also checks that a status change is both broadcast as STATUS_CHANGE and told to the caller's
 * listener, once per real change.
 */
package com.torvevio.salmankhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	@Test
	public void boundCallerReachesTheMap()
	{
		final AppHost host = new AppHost();
		// The binder hands back the very instance that AppHost created and started.
		final AudioCacheService service = ((ServiceBinder)host.service.onBind(new Intent())).getService();
		assertSame(host.service, service);
		service.setFilePath("u", "/music/a.mp3");
		// Both calls write to the same entry "u", so its path, progress 40 and QUEUED all hold
		// together.
		service.setItemStatus("u", 40, CacheStatus.QUEUED);
		assertTrue(service.contains("u"));
		assertEquals(CacheStatus.QUEUED, service.getStatus("u"));
		assertEquals(40, service.getItem("u").progress);
		assertEquals("/music/a.mp3", service.getFilePath("u"));
		assertEquals("a.mp3", service.getFileName("u"));
		// A path and a status alone do not make an entry cached; only setAvailable does.
		assertFalse(service.isCached("u"));
		service.setAvailable("u", true);
		assertTrue(service.isCached("u"));
		assertFalse(service.contains("v"));
		// Reading a missing key gives a default entry with status NONE.
		assertEquals(CacheStatus.NONE, service.getItem("v").status);
	}
	
	@Test
	public void statusChangeIsBroadcastAndToldToTheListener()
	{
		final AppHost host = new AppHost();
		final List<String> told = new ArrayList<>();
		host.service.setListener((uri, status) -> told.add(uri + " " + status));
		host.service.setStatus("u", CacheStatus.QUEUED);
		// the same status again is no change
		host.service.setStatus("u", CacheStatus.QUEUED);
		host.idle();
		final List<Intent> changes = host.broadcasts("STATUS_CHANGE");
		// Only one broadcast is expected, because the second setStatus with the same status is not
		// a change.
		assertEquals(1, changes.size());
		assertEquals("QUEUED", changes.get(0).getStringExtra("com.torvevio.salmankhan.extra.STATUS"));
		assertEquals("u", changes.get(0).getStringExtra("com.torvevio.salmankhan.extra.FILE"));
		assertEquals(List.of("u QUEUED"), told);
	}
}
