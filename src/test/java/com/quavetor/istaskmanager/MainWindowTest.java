/*
 * Drives the main window end to end. It checks the tabs, the title buttons, the ad banner and the
 * service start, then settings as the service reads them, share, the market search, and the rate
 * prompt's launch counting. launch waits for the current tab's progress bar to disappear, so its
 * list is loaded before any assertion.
 */
package com.quavetor.istaskmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	private IsTaskMainActivity launch() throws InterruptedException {
		IsTaskMainActivity main = Robolectric.buildActivity(IsTaskMainActivity.class).setup().get();
		waitForTab(main);
		return main;
	}

	private void waitForTab(IsTaskMainActivity main) throws InterruptedException {
		View progress = main.getCurrentActivity().findViewById(R.id.progressBar1);
		// The progress view is looked up once, so this waits on the tab that was current when
		// waitForTab was called.
		HostShadows.idleUntil(() -> progress.getVisibility() == View.GONE);
	}

	private Intent clickMenu(IsTaskMainActivity main, int itemId) {
		// The options menu is built again on every call, so clickMenuItem finds the ids in a fresh
		// menu.
		main.onCreateOptionsMenu(new RoboMenu(main));
		shadowOf((Activity) main).clickMenuItem(itemId);
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	@Test
	public void mainWindowShowsTitleButtonsThreeRunningTabsAndBannerAndStartsService() throws Exception {
		IsTaskMainActivity main = launch();

		TabWidget tabs = main.getTabWidget();
		assertEquals(3, tabs.getTabCount());
		assertEquals("Installed Apps", ((TextView) tabs.getChildTabViewAt(1).findViewById(R.id.tabsText)).getText());
		assertTrue(main.getCurrentActivity() instanceof RunningTasksActivity);
		// Tab 2 is the auto-kill list. Switching tabs starts its activity, which then loads on its
		// own.
		main.getTabHost().setCurrentTab(2);
		assertTrue(main.getCurrentActivity() instanceof AutoKillListActivity);
		waitForTab(main);

		assertEquals(View.VISIBLE, main.findViewById(R.id.shareBtn).getVisibility());
		assertTrue(((android.view.ViewGroup) main.findViewById(R.id.bannerlayout)).getChildAt(0) instanceof AdView);
		// Only the first service started is checked, and it must be the task manager service.
		assertEquals(IsTaskManagerService.class.getName(), shadowOf((Activity) main).getNextStartedService().getComponent().getClassName());
		assertTrue(Globals.isMainActivityFocused);
	}

	@Test
	public void settingsFromTitleAndMenuStoreWhatTheServiceReads() throws Exception {
		IsTaskMainActivity main = launch();
		main.findViewById(R.id.settingsBtn).performClick();
		assertEquals(PrefActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		Intent fromMenu = clickMenu(main, R.id.menu_settings);
		assertEquals(PrefActivity.class.getName(), fromMenu.getComponent().getClassName());

		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, fromMenu).setup().get();
		// The rows are clicked by position, so a change to the layout of the preferences resource
		// shifts every index used below.
		ListView rows = settings.getListView();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Rows: the category, the two check boxes, the size.
		screen.onItemClick(rows, null, 1, 1);
		// "50" passes parseInt, so appSize is stored as the int 50.
		enterAppSize(settings, screen, rows, "50");
		// Reads the stored values into the static Globals fields, which the assertions then check.
		Globals.GetAppPreferences(settings);
		assertTrue(Globals.autoKillEnabled);
		assertFalse(Globals.killAppBySizeEnabled);
		assertEquals(50, Globals.appSize);

		// A value that is no number is refused; the stored one stays.
		enterAppSize(settings, screen, rows, "");
		Globals.GetAppPreferences(settings);
		assertEquals(50, Globals.appSize);
		// The refused text does not reach the preference, so the field still shows 50.
		assertEquals("50", ((EditTextPreference) settings.findPreference("appSize")).getText());
	}

	private void enterAppSize(PrefActivity settings, PreferenceScreen screen, ListView rows, String value) {
		screen.onItemClick(rows, null, 3, 3);
		// Clicking the size row opens its edit dialog, and the latest dialog is that one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) settings.findPreference("appSize")).getEditText().setText(value);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Runs whatever the click posts to the main thread, such as the dialog closing and the
		// preference handling, before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareFromTitleAndMenuSendsSubjectAndBody() throws Exception {
		IsTaskMainActivity main = launch();
		main.findViewById(R.id.shareBtn).performClick();
		Intent fromMenu = clickMenu(main, R.id.menu_share);
		// The title button's intent is fetched here, after clickMenu has already taken the menu's
		// own. Both must be the same chooser around a SEND.
		for (Intent chooser : new Intent[] { shadowOf((Activity) main).getNextStartedActivity(), fromMenu }) {
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals(main.getString(R.string.sharesubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(main.getString(R.string.sharebody), send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void otherAppsOpensTheMarketSearch() throws Exception {
		Intent market = clickMenu(launch(), R.id.menu_otherapps);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:ExamplePublisher", market.getDataString());
	}

	@Test
	public void ratePromptOnFifthLaunchOpensMarketPageAndStopsAsking() throws Exception {
		// Each launch() counts one launch, so three more calls make four and no dialog appears
		// yet.
		IsTaskMainActivity first = launch();
		for (int i = 0; i < 3; i++)
			AppRater.app_launched(first);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// This launch is the fifth, and the prompt shows.
		IsTaskMainActivity main = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.rateText), shadowOf(prompt).getMessage());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		// The details link is built from the package name.
		assertEquals("market://details?id=com.quavetor.istaskmanager", shadowOf((Activity) main).getNextStartedActivity().getDataString());

		// Rate sets the stop flag, so six more launches bring no new dialog.
		for (int i = 0; i < 6; i++)
			AppRater.app_launched(main);
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void remindMeLaterAsksAgainAfterFiveLaunchesAndNoThanksNeverAgain() throws Exception {
		IsTaskMainActivity main = launch();
		// One launch from launch() plus four calls reaches five, and the prompt opens.
		for (int i = 0; i < 4; i++)
			AppRater.app_launched(main);
		Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Remind-me-later sets the count back to zero.
		press(prompt, DialogInterface.BUTTON_NEUTRAL);

		for (int i = 0; i < 4; i++)
			AppRater.app_launched(main);
		// Four launches after the reset leave the count at 4, below the threshold.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		// The fifth launch after the reset shows a new dialog.
		AppRater.app_launched(main);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(prompt == again);
		// No-thanks sets the stop flag, so no dialog follows after this.
		press(again, DialogInterface.BUTTON_NEGATIVE);

		for (int i = 0; i < 6; i++)
			AppRater.app_launched(main);
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}
}
