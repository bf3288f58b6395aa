/*
 * Keeps a stack of live activities: the launcher activity is built first, and every command acts
 * on the one on top. After each command, settle pumps the main looper, pushes any activity the top
 * one started and pops the ones that finished, and then print walks the top window's views. It
 * runs as a JUnit test through main, so the Robolectric runner and AppTestBase's server setup both
 * apply, and the exit code is 0 only when that test passes.
 */
package com.welvavik.bloomer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs the server stand-in and the manifest's launcher activity under Robolectric, and
 * prints what the screen in front shows. Then it reads lines from the standard input:
 * "type <id> <text>", "click <id>", "back", "quit"; the SMS codes appear in the server's output.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {
	/**
	 * The top is the screen in front; the bottom one is never popped, so peek always has a screen.
	 */
	private final Deque<Activity> screens = new ArrayDeque<Activity>();

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		screens.push(Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup().get());
		System.out.println("Server stand-in at " + server.url());
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop ends at the end of input or on the line quit.
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			// The limit of 3 keeps spaces in the typed text: "type txtName Mai Anh" splits into
			// type, txtName and "Mai Anh".
			String[] words = line.trim().split(" ", 3);
			Activity screen = screens.peek();
			// An unknown id name gives 0, so view stays null and the command falls through to the
			// help line.
			int id = words.length > 1 ? screen.getResources().getIdentifier(words[1], "id", screen.getPackageName()) : 0;
			View view = id != 0 ? screen.findViewById(id) : null;
			if (words[0].equals("back")) {
				screen.onBackPressed();
			} else if (view != null && words[0].equals("click")) {
				view.performClick();
			} else if (view instanceof TextView && words[0].equals("type")) {
				((TextView) view).setText(words.length > 2 ? words[2] : "");
			} else {
				System.out.println("? type <id> <text> | click <id> | back | quit");
				// An unrecognised command skips settle and print, so the screen is not printed
				// again.
				continue;
			}
			settle();
			print();
		}
	}

	/** Lets requests finish for a while and follows the screens they open. */
	private void settle() throws Exception {
		// 100 rounds of 20 ms, about two seconds, let background requests answer; each round takes
		// at most one newly started activity.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			Intent started = shadowOf(screens.peek()).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
						.asSubclass(Activity.class), started).setup().get());
			}
			// Finished screens are popped down to one, so the command after a back acts on the
			// screen that is revealed.
			while (screens.size() > 1 && screens.peek().isFinishing()) {
				screens.pop();
			}
		}
	}

	private void print() {
		Activity screen = screens.peek();
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), screen);
	}

	private void print(View view, Activity screen) {
		// A hidden view hides its whole subtree, since the recursion below is never reached.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids of the app package, those whose top byte is 0x7f, are named: 0x7f0a0012
		// qualifies, while framework ids and generated ids (0 or negative) print without a name.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? screen.getResources().getResourceEntryName(view.getId()) : null;
		// A text view prints when it has a name or text; an empty one shows its hint in
		// parentheses.
		if (view instanceof TextView && (name != null || ((TextView) view).length() > 0)) {
			TextView text = (TextView) view;
			System.out.println("  " + (view instanceof EditText ? "[field] " : view.isClickable() ? "[button] " : "")
					+ (name != null ? name + ": " : "") + text.getText()
					+ (text.length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
		} else if (view instanceof ImageView && name != null) {
			System.out.println("  " + (view.isClickable() ? "[button] " : "[image] ") + name);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
