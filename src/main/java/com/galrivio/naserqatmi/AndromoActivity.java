package com.galrivio.naserqatmi;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout through the setContentView() hook,
 * makes the layout's Toolbar the action bar, offers Up on a detail screen whose parent is
 * reachable, and hands the theme's toolbar colours to onToolbarSwatchReady once the screen has
 * built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Which themes this device can show. */
	public static class ThemeSupport {
		/** Whether the device shows the named theme; "material" needs Android 5.0 or later. */
		public boolean supportsTheme(Context context, String theme) {
			return "material".equals(theme) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		}
	}

	/** The simple names, in the app's package, of the top-level screens. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar's background and foreground colours; -1 for either means the screen keeps its
	 * own.
	 */
	protected abstract void onToolbarSwatchReady(int color, int foreColor);

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout, which holds the Toolbar R.id.toolbar. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
		}
	}

	/** Runs after the screen's onCreate, so the views it inflated there get the colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its menu. The audio screen passes
	 * false as the flag and the podcast screens true; the menu they built shows either way.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up closes a detail screen, back to the list that opened it. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home) && isDetailActivity()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when an ad may be loaded into the screen; the screens load theirs after this. */
	public void onDelayedAdLoad() {
	}
}
