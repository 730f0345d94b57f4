package jp.co.telvador.viewstockcore;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the application that the manifest names, MainActivity started with the launcher intent,
 * then each activity that a screen starts. For each screen it prints the activity, its title and its
 * visible texts, and writes a PNG of it under target/screens/. Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName("jp.co.telvador.viewstockcore", MainActivity.class.getName());
		for (int screen = 1; intent != null && screen <= 10; screen++) {
			Activity activity = AppTestBase.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			System.out.println("== " + activity.getClass().getName() + " | " + activity.getTitle());
			for (String text : visibleTexts(activity.getWindow().getDecorView())) {
				System.out.println("   " + text);
			}
			System.out.println("   PNG: " + AppTestBase.screenshot(activity, screen + "-" + activity.getClass().getSimpleName()));
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (!view.isShown()) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
