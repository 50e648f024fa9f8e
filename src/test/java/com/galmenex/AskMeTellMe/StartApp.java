package com.galmenex.AskMeTellMe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start command of the README (not part of the test run): launches the app the way the
 * launcher does, accepts the terms on a first run, and prints the screen that ends on top.
 */
public class StartApp extends AmtmTestCase {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartupActivity.class);
		StartupActivity startup = launch(launcher);

		ShadowActivity.IntentForResult terms = shadowOf(startup).getNextStartedActivityForResult();
		if (terms != null) {
			Activity conditions = launch(terms.intent);
			conditions.findViewById(R.id.b_accept).performClick();
			conditions.findViewById(R.id.b_accept).performClick();
			shadowOf(startup).receiveResult(terms.intent, shadowOf(conditions).getResultCode(), null);
			finishTasks();
		}

		Intent next = shadowOf(startup).getNextStartedActivity();
		Activity top = next != null ? launch(next) : startup;
		StringBuilder screen = new StringBuilder("Screen on top: " + top.getClass().getSimpleName() + "\n");
		collectTexts(top.getWindow().getDecorView(), screen);
		System.out.println(screen);
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
