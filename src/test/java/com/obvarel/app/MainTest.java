package com.obvarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.obvarel.app.ui.CampusQueryFragment;
import com.obvarel.app.ui.ChooseCourseUnitActivity;
import com.obvarel.app.ui.Eng60sActivity;
import com.obvarel.app.ui.EnglishFcdActivity;
import com.obvarel.app.ui.FcdSplash;
import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.SpokenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** S2 and S3: MainActivity's tabs and the home page's shortcuts. */
public class MainTest extends AppTestBase {

	private MainActivity main;

	private String tap(int id) throws Exception {
		main.findViewById(id).performClick();
		return nextStarted(main).getComponent().getClassName();
	}

	@Test
	public void s3_homeShortcutsStartTheirScreens() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals(ChooseCourseUnitActivity.class.getName(), tap(R.id.iv_to_choose_course));
		assertEquals(CampusQueryFragment.class.getName(), tap(R.id.iv_to_campus_search));
		assertEquals(SpokenActivity.class.getName(), tap(R.id.iv_to_spoken_coming));
		assertEquals(Eng60sActivity.class.getName(), tap(R.id.iv_to_sixty_english));
		assertEquals("first visit", FcdSplash.class.getName(), tap(R.id.iv_to_english_fcd));
		assertEquals(EnglishFcdActivity.class.getName(), tap(R.id.iv_to_english_fcd));
	}
}
