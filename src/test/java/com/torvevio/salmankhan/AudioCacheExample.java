package com.torvevio.salmankhan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: AudioCacheService under Robolectric, sent START and then the intents given in
 * -Dintents, "ACTION KEY=VALUE ...;ACTION ...", with actions and extras named by their tails. It
 * prints every broadcast that the app sends. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	@Test
	public void run()
	{
		final AppHost host = new AppHost();
		// A missing or empty property splits into one empty command, which is skipped.
		for(String command : System.getProperty("intents", "").split(";"))
		{
			final String[] words = command.trim().split("\\s+");
			if(words[0].length() == 0)
			{
				continue;
			}
			final Intent intent = AppHost.intent(words[0]);
			for(int i = 1; i < words.length; i++)
			{
				// Splits at the first "=" only, so a value may itself hold "=". Every word after
				// the action must have the form KEY=VALUE.
				final String[] extra = words[i].split("=", 2);
				final String key = "com.torvevio.salmankhan.extra." + extra[0];
				// Only the exact words true and false become booleans. Everything else, numbers
				// included, stays a string.
				if(extra[1].equals("true") || extra[1].equals("false"))
				{
					intent.putExtra(key, Boolean.parseBoolean(extra[1]));
				}
				else
				{
					intent.putExtra(key, extra[1]);
				}
			}
			host.send(intent);
		}
		// finish runs the closing save, so its broadcast is printed too.
		host.finish();
		for(Intent broadcast : shadowOf(host.app).getBroadcastIntents())
		{
			System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
		}
	}
}
