/*
 * Hosts three tabs, each backed by its own activity, for running tasks, installed apps and the
 * auto kill list, along with settings and share buttons, an options menu and a banner ad. It
 * starts IsTaskManagerService on creation and keeps Globals.isMainActivityFocused true while
 * resumed and false after pause or destroy. The service's loop acts only while that flag is false,
 * so it never kills processes while this screen is in front.
 */
package com.quavetor.istaskmanager;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class IsTaskMainActivity extends TabActivity {
    AdView adView;
    TabHost mTabHost;
    Button shareBtn;
    Button settingsBtn;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is raised before the service is started, so the service's first pass already
        // sees this screen as focused.
        Globals.isMainActivityFocused = true;

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.istaskmainlayout);

        // Starting the service again while it already runs only calls onStartCommand, and
        // onCreate's worker thread is created once.
        startService(new Intent(this, IsTaskManagerService.class));

        settingsBtn = (Button) findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSettingsActivity();
            }
        });

        shareBtn = (Button) findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareThisApp();
            }
        });

        mTabHost = getTabHost();

        // Tab for running tasks
        Intent intent = new Intent(this, RunningTasksActivity.class);
        // Each tab uses a custom inflated indicator view instead of a plain label.
        View tabview = createTab1View(mTabHost.getContext(), getResources().getString(R.string.running_task));
        TabHost.TabSpec spec = mTabHost.newTabSpec("runningtasks").setIndicator(tabview).setContent(intent);
        mTabHost.addTab(spec);

        // Tab for installed apps
        Intent intent1 = new Intent(this, InstalledAppsActivity.class);
        View tabview2 = createTab2View(mTabHost.getContext(), getResources().getString(R.string.installed_apps));
        spec = mTabHost.newTabSpec("installedapps").setIndicator(tabview2).setContent(intent1);
        mTabHost.addTab(spec);

        // Tab for auto kill list
        Intent intent2 = new Intent(this, AutoKillListActivity.class);
        View tabview3 = createTab3View(mTabHost.getContext(), getResources().getString(R.string.autokilllist));
        spec = mTabHost.newTabSpec("autokilllist").setIndicator(tabview3).setContent(intent2);
        mTabHost.addTab(spec);

        // Admob Kısmı
        LinearLayout sv = (LinearLayout) findViewById(R.id.bannerlayout);
        // The banner is added to bannerlayout and loaded on every onCreate.
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        sv.addView(adView);
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);

        AppRater.app_launched(this);

    }

    /**
     * The three createTab*View methods differ only in the layout they inflate: tab1_bg, tab2_bg or
     * tab3_bg.
     */
    private View createTab1View(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab1_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    private View createTab2View(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab2_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    private View createTab3View(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab3_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    private void ShowSettingsActivity() {
        Intent intent = new Intent(this, PrefActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a plain-text ACTION_SEND with subject and body from resources and shows it in a
     * chooser, so the user picks the target app.
     */
    private void ShareThisApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareSubject = getResources().getString(R.string.sharesubject);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        String shareMessage = getResources().getString(R.string.sharebody);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.isMainActivityFocused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Globals.isMainActivityFocused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag on pause lets the service kill processes as soon as this screen leaves
        // the foreground, not only after it is destroyed.
        Globals.isMainActivityFocused = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown ids fall through to the superclass result.
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {

        case R.id.menu_settings:
            ShowSettingsActivity();
            break;
        case R.id.menu_share:
            ShareThisApp();
            break;
        case R.id.menu_otherapps:
            // startActivity throws when no installed app handles the market: scheme; the catch
            // swallows it, so the menu item then does nothing.
            try {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                startActivity(intent2);
            } catch (Exception ex) {
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }
}
