/*
 * Small replacement for the Android support library's JobIntentService (not served in the
 * version that the code calls): enqueueWork starts the service, and the started service runs
 * onHandleWork for that intent, then stops itself.
 */
package android.support.v4.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobIntentService extends Service
{
	public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work)
	{
		context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
	}

	protected abstract void onHandleWork(Intent intent);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs work on the main thread, unlike the library's background thread.
		if (intent != null)
			onHandleWork(intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
