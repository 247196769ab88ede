/*
 * Starts the app from its launcher intent under Robolectric with native graphics, runs the main
 * looper until the grid's card images have drawables, then draws the decor view into an ARGB
 * bitmap saved as target/dashboard.png. It then prints the toolbar title and the title of each
 * card. imagesLoaded is the stop test of the waiting loop, so the snapshot shows loaded images
 * rather than empty placeholders.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, as a user opens it: the launcher intent, its activity laid
 * out, the window written to target/dashboard.png, and the titles it shows printed. Run it by
 * name: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the launch intent's component by reflection, so the test
		// opens whichever activity the manifest marks as launcher; setup() takes it through
		// create, start, resume and visible.
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final Activity activity = Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// The entry animation plays, and Glide decodes the card images off the main thread.
		for (int i = 0; i < 500 && (i < 20 || !imagesLoaded(grid)); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		final View window = activity.getWindow().getDecorView();
		// Width and height are read after setup and the idling, when the decor view has been laid
		// out.
		final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		final File png = new File("target/dashboard.png");
		try (OutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// Only the cards currently attached to the RecyclerView are printed, not every item in its
		// adapter.
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			System.out.println("Card: " + ((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText());
		}
		System.out.println("Window: " + png.getAbsolutePath());
	}

	private static boolean imagesLoaded(RecyclerView grid)
	{
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.item_image)).getDrawable() == null)
			{
				return false;
			}
		}
		// An empty grid counts as not loaded, so with no cards the loop runs all 500 rounds.
		return grid.getChildCount() > 0;
	}
}
