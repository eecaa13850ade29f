package com.nortator.game.client.mah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nortator.game.client.GameController;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServers;

/**
 * The start command (README): the stand-in servers, then the app under Robolectric from the manifest's launcher.
 * It plays the host's part only: it runs the main looper in real time, starts the activities the app starts,
 * resumes the one below when one finishes, and writes a PNG of the window each time the activity or the scene
 * changes. It presses nothing. It ends when the app exits or after -Dstart.seconds (default 60).
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private volatile boolean exited;
	private int shots;

	@Test
	public void run() throws Exception {
		long seconds = Long.parseLong(System.getProperty("start.seconds", "60"));
		File dir = new File(System.getProperty("shots.dir", "target/shots"));
		dir.mkdirs();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited = true;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			StandInServers.start();
			Application app = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
			main.setClassName(app.getPackageName(), launcher.activityInfo.name);
			start(main);
			Object shown = null;
			long end = System.currentTimeMillis() + seconds * 1000;
			while (!exited && !stack.isEmpty() && System.currentTimeMillis() < end) {
				step(300);
				Intent next;
				while ((next = shadowOf(app).getNextStartedActivity()) != null) {
					if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
						start(next);
					} else {
						System.out.println("start: the app asks the system for " + next);
					}
				}
				ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
				if (top.get().isFinishing()) {
					top.pause().stop().destroy();
					stack.remove(top);
					if (!stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					continue;
				}
				GameController controller = GameController.getInstance();
				Object now = top.get().getClass().getSimpleName()
						+ (controller != null && top.get() instanceof GameActivity ? "-" + controller.getCurrentLayoutId() : "");
				if (!now.equals(shown)) {
					step(1000);
					shown = now;
					shoot(dir, top.get(), now.toString());
				}
			}
			System.out.println(exited ? "start: the app exited" : "start: ended");
		} finally {
			System.setSecurityManager(null);
			StandInServers.stop();
		}
	}

	private void start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		System.out.println("start: " + type.getName());
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}

	private void step(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!exited && System.currentTimeMillis() < end) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			} catch (SecurityException e) {
				exited = true;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void shoot(File dir, Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView().getRootView();
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screen " + file);
	}
}
