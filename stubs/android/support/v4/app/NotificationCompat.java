/*
 * Small replacement for the Android support library's NotificationCompat (not served in the
 * version that the code calls): a Builder with only the called members, handing on to the
 * platform's android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
	public static class Builder
	{
		private final Notification.Builder mBuilder;

		public Builder(Context context)
		{
			mBuilder = new Notification.Builder(context);
		}

		public Builder setDefaults(int defaults)
		{
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setSmallIcon(int icon)
		{
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setChannelId(String channelId)
		{
			// The platform method exists only from API 26; the library's builder accepts it on any
			// level.
			mBuilder.setChannelId(channelId);
			return this;
		}

		public Builder setContentTitle(CharSequence title)
		{
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setColor(int argb)
		{
			mBuilder.setColor(argb);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Notification build()
		{
			return mBuilder.build();
		}
	}
}
