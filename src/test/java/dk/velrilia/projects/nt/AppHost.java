package dk.velrilia.projects.nt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README: mvn -B test -Dtest=AppHost), left out of the normal test run. The host's
 * part and no more: AppTestBase starts the stand-ins, points the app at them and gives a GPS fix;
 * Robolectric creates the app and the manifest's launcher activity; the splash goes on by itself to
 * the main screen, whose visible texts are printed and whose picture is written to
 * target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {

	@Test
	public void run() throws Exception {
		Activity splash = start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity main = startNext(splash);
		TextView panel = main.findViewById(R.id.panelHandleText);
		View wheel = main.findViewById(R.id.progressBar);
		idleUntil(() -> !panel.getText().toString().equals(main.getString(R.string.zones_soeger)) && !wheel.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(main).peekNextStartedActivity();
		System.out.println("== " + main.getClass().getSimpleName()
				+ (next == null ? "" : " (opens " + next.getComponent().getShortClassName() + " on top)"));
		printTexts(main.getWindow().getDecorView());

		View root = main.getWindow().getDecorView();
		endAnimations(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/main-screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + file.getAbsolutePath());
	}

	/**
	 * No frames are drawn here, so a started fade never runs; on a device it would have ended (and
	 * been cleared) by now.
	 */
	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				endAnimations(((ViewGroup) view).getChildAt(i));
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
