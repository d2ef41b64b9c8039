package com.drarorel.android.agencylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarorel.android.util.ScreenInfomation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README: the start command runs this): splash, then the main screen with its four
 * tabs and the catalogue from the local server. Screenshots go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startShowsCatalogueFromServer() {
		MainActivity main = App.start();
		View list = main.findViewById(R.id.home_list);
		App.waitFor(() -> App.findText(list, "玉米高产栽培技术") != null);
		App.shot(main, "2-main");
		assertNotNull(App.findText(main.findViewById(R.id.agency_main_bottom), "书房"));
	}

	/** The screen measures the start takes (Common): a 240 dpi tablet of 5.5 x 3.1 inches is large, at scale 1.5. */
	@Test
	@Config(qualifiers = "w880dp-h500dp-hdpi")
	public void screenMeasuresKeepFractions() {
		ScreenInfomation screen = new ScreenInfomation(RuntimeEnvironment.getApplication());
		screen.refresh();
		assertEquals(1.5f, screen.getScale(), 0f);
		assertTrue(screen.isLarge());
	}
}
