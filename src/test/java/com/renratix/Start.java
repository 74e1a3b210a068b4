/*
 * Each step renders the current activity, asks its shadow for the intent it started next, and
 * builds that activity with the intent. The loop ends when no activity was started or after ten
 * steps, so a cycle of activities cannot run forever.
 */
package com.renratix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: launches ActivityMain through Robolectric, follows each activity that is started
 * and writes a PNG of each screen that opens to target/screens/. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		File screens = new File("target/screens");
		screens.mkdirs();
		Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The step number prefixes each file name, such as 0-ActivityMain.png, so the screens sort
		// in the order they opened.
		for (int step = 0; activity != null && step < 10; step++)
		{
			writeScreen(activity, new File(screens, step + "-" + activity.getClass().getSimpleName() + ".png"));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null)
				break;
			// The class is resolved from the intent's component name; asSubclass throws if the
			// class named there is not an Activity.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, next).setup().get();
		}
	}

	static void writeScreen(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// A decor view that was never laid out has width 0, which createBitmap rejects, so it is
		// measured and laid out at exactly 1080 by 1920.
		if (root.getWidth() == 0)
		{
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
