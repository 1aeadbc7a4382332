/*
 * Shows status-bar notifications and toasts through a Context stored once by init, which must run
 * before any other method because every builder and toast uses it. Both notification methods build
 * an auto-cancelling notification stamped with the current time and attach a PendingIntent for an
 * empty Intent. Each notification is posted under the caller's id, so a later post with the same
 * id replaces the earlier one. Toast failures are logged instead of thrown.
 */
package com.obnebex.common.utils.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.obnebex.common.logging.LoggingService;

import java.io.File;
import java.util.Calendar;

public final class NotificationUtils {
	private static final LoggingService LOGGER = LoggingService
			.getLogger("NotificationUtils");
	/**
	 * Ids to pass as the id argument of the notification methods below.
	 */
	public static int ID_NOTIFCATION_DOWNLOAD_SUCCESS = 0;
	public static int ID_NOTIFCATION_TRANSCODING_PROGRESS = 1;
	public static int ID_NOTIFCATION_TRANSCODING_COMPLETE = 2;
	public static int ID_NOTIFCATION_SHARING_PROGRESS = 3;
	public static int ID_NOTIFCATION_SHARING_COMPLETE = 4;
	private static Context sContext;

	public static void init(final Context context) {
		sContext = context;
	}

	/**
	 * Uses a big-picture style whose image is the file decoded and center-cropped by
	 * ThumbnailUtils to 640x480; number is shown as the notification's count.
	 */
	public static void showBigNotification(final String title,
			final String text, final int number, final int iconId,
			final int id, final File imageFile) {
		Bitmap bmp = null;
		try {
			bmp = ThumbnailUtils.extractThumbnail(
					BitmapFactory.decodeFile(imageFile.getAbsolutePath()), 640,
					480);
		} catch (Exception e) {
			// the notification is shown without a picture
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				sContext)
				.setStyle(
						new NotificationCompat.BigPictureStyle()
								.bigPicture(bmp).setSummaryText(text))
				.setSmallIcon(iconId).setContentTitle(title)
				.setContentText(text).setAutoCancel(true).setTicker(text)
				.setWhen(Calendar.getInstance().getTimeInMillis())
				.setNumber(number);

		// Tapping fires this PendingIntent, and setAutoCancel(true) then dismisses the
		// notification.
		PendingIntent notifyPIntent = PendingIntent.getActivity(sContext, 0,
				new Intent(), 0);

		builder.setContentIntent(notifyPIntent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat
				.from(sContext);
		notificationManager.notify(id, builder.build());
	}

	/**
	 * resId is a string resource id; any exception from the toast, such as a missing resource or a
	 * call from a thread without a Looper, is logged.
	 */
	public static void showLongToast(final int resId) {
		try {
			Toast.makeText(sContext, resId, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			LOGGER.logError(e);
		}

	}

	public static void showLongToast(final String text) {
		try {
			Toast.makeText(sContext, text, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			LOGGER.logError(e);
		}

	}

	/**
	 * Same as showBigNotification without the picture style.
	 */
	public static void showNotification(final String title, final String text,
			final int number, final int iconId, final int id) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				sContext).setSmallIcon(iconId).setContentTitle(title)
				.setContentText(text).setAutoCancel(true).setTicker(text)
				.setWhen(Calendar.getInstance().getTimeInMillis())
				.setNumber(number);

		PendingIntent notifyPIntent = PendingIntent.getActivity(sContext, 0,
				new Intent(), 0);

		builder.setContentIntent(notifyPIntent);
		NotificationManagerCompat notificationManager = NotificationManagerCompat
				.from(sContext);
		notificationManager.notify(id, builder.build());
	}

	public static void showShortToast(final int id) {
		try {
			Toast.makeText(sContext, id, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			LOGGER.logError(e);
		}
	}

	public static void showShortToast(final String msg) {
		try {
			Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			LOGGER.logError(e);
		}

	}
}
