package com.torvevio.salmankhan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the example, under Robolectric, which only records
 * startService: it runs each service that the app starts, one instance per class, so that later
 * intents reach the same instance, and lets the main looper and the app's threads run until the
 * app is quiet.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<? extends Service>, Service> services = new LinkedHashMap<>();
	final AudioCacheService service;
	private int startId;
	
	/** Builds and creates AudioCacheService and sends it START. */
	AppHost()
	{
		// Created here rather than through startService, so that step() finds it in services and
		// delivers START to this same instance.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class, service);
		send(intent("START"));
	}
	
	static Intent intent(String action)
	{
		return new Intent("com.torvevio.salmankhan.AudioCache.action." + action);
	}
	
	/** Starts AudioCacheService with the intent, as a client of the app would, and waits till the app is quiet. */
	void send(Intent intent)
	{
		// setClass gives the intent the component that step() reads the class from.
		app.startService(intent.setClass(app, AudioCacheService.class));
		idle();
	}
	
	/** Runs the main looper and the services started meanwhile until nothing is left to do. */
	void idle()
	{
		// Loops until a pass starts no service and the main looper has nothing queued.
		for(boolean busy = true; busy; )
		{
			busy = step();
			for(Looper looper : ShadowLooper.getAllLoopers())
			{
				// Each started IntentService has its own looper. Idling it runs the intents queued
				// to it; a dead thread's looper is skipped.
				if(looper != Looper.getMainLooper() && looper.getThread().isAlive())
				{
					shadowOf(looper).idle();
				}
			}
			// The serial executor runs tasks in order. Once this marker has run, every
			// FileDeleteTask queued before it has finished its background part, and its
			// onPostExecute is waiting on the main looper.
			final FutureTask<Void> asyncTasksDone = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone);
			try
			{
				asyncTasksDone.get();
			}
			catch(Exception e)
			{
				throw new AssertionError(e);
			}
			// Work posted back to the main looper keeps the loop going.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
		}
	}
	
	/** Lets the app's threads run freely, running the main looper, until the condition holds. */
	void runUntil(BooleanSupplier condition) throws InterruptedException
	{
		// Gives the condition ten seconds.
		final long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			step();
			// The worker threads run on their own meanwhile; only the main looper and new starts
			// need driving.
			Thread.sleep(10);
		}
	}
	
	/** Runs the main looper and delivers the services started; true when any was. */
	private boolean step()
	{
		shadowOf(Looper.getMainLooper()).idle();
		boolean started = false;
		for(Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			final Class<? extends Service> type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			}
			catch(ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			// One instance per class, so FileDownloader's cancel set and the service's state are
			// shared across intents.
			Service target = services.get(type);
			if(target == null)
			{
				target = Robolectric.buildService(type, intent).create().get();
				services.put(type, target);
			}
			target.onStartCommand(intent, 0, ++startId);
			started = true;
		}
		return started;
	}
	
	/** The broadcasts com.torvevio.salmankhan.AudioCache.broadcast.NAME sent so far. */
	List<Intent> broadcasts(String name)
	{
		final List<Intent> found = new ArrayList<>();
		for(Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if(intent.getAction().equals("com.torvevio.salmankhan.AudioCache.broadcast." + name))
			{
				found.add(intent);
			}
		}
		return found;
	}
	
	/** Destroys AudioCacheService, lets the save it starts run, then destroys the other services. */
	void finish()
	{
		service.onDestroy();
		idle();
		for(Service started : services.values())
		{
			// AudioCacheService was already destroyed above.
			if(started != service)
			{
				started.onDestroy();
			}
		}
	}
}
