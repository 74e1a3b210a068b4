/*
 * Drives one notification through a background operation. showProgress picks the id and title,
 * show turns posting on, and each later setter reposts the ongoing progress notification.
 * showResult swaps it for a non-ongoing one with expanded text. Nothing reaches the notification
 * manager until shown is set, so setters called before show only store their values.
 */
package com.renratix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renratix.trial.R;

/** The notification of a background operation: its progress, then its result. */
public class ProgressNotifier
{
	static final String CHANNEL = "operations";

	private final Context context;
	private final NotificationManager manager;
	private int id;
	private String title = "";
	private String message;
	private String finalMessage;
	private int max;
	private int progress;
	private boolean shown;

	ProgressNotifier(Context context)
	{
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; earlier versions ignore the channel id the
		// builder is given.
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.operations), NotificationManager.IMPORTANCE_LOW));
	}

	void setTitle(String title)
	{
		this.title = title;
	}

	/** Makes the progress notification with this id and title; show() posts it. */
	void showProgress(int id, String title)
	{
		this.id = id;
		this.title = title;
	}

	void show()
	{
		shown = true;
		post(true, message);
	}

	void setMax(int max)
	{
		this.max = max;
		post(true, message);
	}

	void setProgress(int progress)
	{
		this.progress = progress;
		post(true, message);
	}

	void setMessage(String message)
	{
		this.message = message;
		post(true, message);
	}

	void setFinalMessage(String message)
	{
		finalMessage = message;
	}

	/** Replaces the progress by the result; a null result leaves the notification as it is. */
	void showResult(String message)
	{
		// A null argument falls back to the message stored by setFinalMessage; if both are null
		// nothing is posted and the progress notification stays as it was.
		if (message == null)
			message = finalMessage;
		if (message == null)
			return;
		shown = true;
		post(false, message);
	}

	void dismiss()
	{
		shown = false;
		// Clearing finalMessage keeps a later showResult(null) from posting this run's result
		// again.
		finalMessage = null;
		manager.cancel(id);
	}

	private void post(boolean inProgress, String text)
	{
		if (!shown)
			return;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(text)
				.setOnlyAlertOnce(true);
		if (inProgress)
			builder.setOngoing(true).setProgress(max, progress, max == 0);
		else
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		manager.notify(id, builder.build());
	}
}
