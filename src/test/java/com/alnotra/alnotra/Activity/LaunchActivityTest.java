package com.alnotra.alnotra.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.alnotra.alnotra.Activity.Login.FirstLaunchActivity;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.CustomView.CustomBottomNavigation;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.LanguageSelectDialogActivity;
import com.alnotra.alnotra.Host;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() {
        Host.server();
        // Grants these permissions to the application in advance, as a person who had allowed them
        // would have.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void firstLaunchChoosesTheLanguageThenShowsTheMainTabs() {
        // firstLaunch returns once LaunchActivity has moved on or shows a dialog fragment; on a
        // fresh install that is the language dialog.
        assertTrue(Host.firstLaunch() instanceof LanguageSelectDialogActivity);
        Host.click(R.id.dialog_button_done);
        assertTrue(Host.current() instanceof FirstLaunchActivity);
        Host.click(R.id.first_button_next);
        // Fails only after 10 s have passed on both the wall clock and the looper clock.
        assertTrue(Host.waitFor(() -> Host.current() instanceof CampaignDialogActivity, 10000));
        Host.click(R.id.share_button_close);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 10000));

        CustomBottomNavigation tabs = Host.view(R.id.main_bottomNavigation_mobile);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getItemsCount(); i++) {
            titles.add(tabs.getItem(i).getTitle(Host.current()));
        }
        assertEquals(Arrays.asList("Home", "Favorites", "Study", "Inbox", "Menu"), titles);
        // the server's port information is applied: the lesson socket is on the server's host
        assertTrue(NetworkHelper.SOCKET_URL, NetworkHelper.SOCKET_URL.contains("://127.0.0.1:"));

        // back twice, the second press while the first one's toast shows, closes the app
        Host.backTwice(Host.current());
        // The second press finishes the last activity, so the stack is empty and current() gives
        // null.
        assertEquals(null, Host.current());
    }

    @Test
    public void choosingJapaneseAtFirstLaunchSwitchesTheApp() {
        Host.firstLaunch();
        ListView languages = Host.view(R.id.dialog_list_language);
        // Clicks the row at the index "ja" has in User.SUPPORTED_LANGUAGE, so this relies on the
        // list keeping that array's order.
        shadowOf(languages).performItemClick(Arrays.asList(User.SUPPORTED_LANGUAGE).indexOf("ja"));
        Host.click(R.id.dialog_button_done);
        // The "日本語" label and the JPY currency must both hold in the same pump.
        assertTrue(Host.waitFor(() -> Host.shows("日本語") && "JPY".equals(AlnoTraApplication.getCurrency()), 60000));
        // Checks the current screen's configuration itself, not only the texts it shows.
        assertEquals("ja", Host.current().getResources().getConfiguration().getLocales().get(0).getLanguage());

        Host.click(R.id.first_button_next);
        assertTrue(Host.waitFor(() -> Host.current() instanceof CampaignDialogActivity, 60000));
        Host.click(R.id.share_button_close);
        assertTrue(Host.waitFor(() -> Host.current() instanceof MainActivity, 60000));
        // the server answers in Japanese
        Host.click(R.id.main_button_login_register);
        assertTrue(Host.waitFor(() -> Host.shows("会員登録"), 60000));
    }
}
