/*
 * Shows a two-tab screen in which selecting a tab swaps the fragment in one frame layout:
 * AllVipFragment at position 0, OnlyVipFragment at position 1. onCreate finds the views and
 * attaches the tab listener once. Every onResume rebuilds the toolbar and the tabs, then selects
 * the tab at the kept position, and the listener replaces the fragment. navigatorPosition is the
 * shared state: the listener writes it, the instance-state callbacks carry it across recreation,
 * and renderNavigator reads it. Leaving by the up button or back returns RESULT_OK to the caller
 * that used actionStart.
 */
package com.taltaria.demo.page.vipCenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.navigator.Navigator;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.page.vipCenter.all.AllVipFragment;
import com.taltaria.demo.page.vipCenter.only.OnlyVipFragment;
import com.taltaria.demo.util.application.MyApplication;
import com.google.android.material.tabs.TabLayout;

public class VipCenterActivity extends AppCompatActivity {
	/**
	 * Custom toolbar text; renderToolbar blanks the action bar's own title so only this one shows.
	 */
	private TextView title;

	public static void actionStart(Activity activity) {
		Intent intent = new Intent(activity, VipCenterActivity.class);
		// The request code identifies this screen's result to the caller; backToLastActivity always
		// answers RESULT_OK with an empty intent.
		activity.startActivityForResult(intent, Constant.VIP_CENTER_INTENT_REQUEST_CODE);
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onRestoreInstanceState.
		outState.putInt("navigatorPosition", navigatorPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this only when a saved bundle exists, after onCreate and before onResume,
		// so renderNavigator sees the restored index.
		navigatorPosition = savedInstanceState.getInt("navigatorPosition");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_center);
		bindView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		render();
	}

	private Navigator navigator;
	/**
	 * Index of the selected tab, 0 or 1; it starts at 0, so a first launch opens AllVipFragment.
	 */
	private int navigatorPosition = 0;

	private void bindView() {
		title = findViewById(R.id.toolbar_title);
		navigator = findViewById(R.id.activity_vip_center_navigator);
		navigator.getTabLayout().addOnTabSelectedListener(
				new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						// Tabs may lack a custom view; inflating custom_tab provides the text1
						// view styled below, and without it the lookup would throw a
						// NullPointerException.
						if (tab.getCustomView() == null) {
							tab.setCustomView(R.layout.custom_tab);
						}
						TextView tabTextView = tab.getCustomView().findViewById(android.R.id.text1);
						tabTextView.setTextAppearance(VipCenterActivity.this, R.style.TabLayoutTextSelectedTheme);

						navigatorPosition = tab.getPosition();
						// Each selection builds a new fragment, so a choice made inside one tab is
						// not kept after switching away and back; any index other than 0 or 1
						// replaces nothing.
						switch (navigatorPosition) {
							case 0 -> replaceFragment(new AllVipFragment(VipCenterActivity.this));
							case 1 -> replaceFragment(new OnlyVipFragment(VipCenterActivity.this));
						}
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						if (tab.getCustomView() == null) {
							tab.setCustomView(R.layout.custom_tab);
						}
						TextView tabTextView = tab.getCustomView().findViewById(android.R.id.text1);
						tabTextView.setTextAppearance(VipCenterActivity.this, R.style.TabLayoutTextUnSelectedTheme);
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {

					}
				});
	}

	private void render() {
		renderToolbar();
		renderNavigator();
	}

	private void renderToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// An empty action bar title leaves the centred custom TextView as the only visible title.
		getSupportActionBar().setTitle("");
		title.setText(MyApplication.getAppResources().getString(R.string.navigation_menu_vip_title));
		title.getPaint().setFakeBoldText(true);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The up arrow arrives in onOptionsItemSelected as android.R.id.home.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void renderNavigator() {
		String[] titlesArray = new String[]{
				MyApplication.getAppResources().getString(R.string.all_vip),
				MyApplication.getAppResources().getString(R.string.only_vip),
		};
		// createNavigator runs on every resume and its first tab resets navigatorPosition, so the
		// position is kept first and that tab selected again; getTabAt returns null if that index
		// exceeds the two titles, and select() would then throw.
		int position = navigatorPosition;
		navigator.createNavigator(titlesArray);
		TabLayout tabLayout = navigator.findViewById(R.id.tab_layout);
		TabLayout.Tab selectTab = tabLayout.getTabAt(position);
		selectTab.select();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			backToLastActivity();
		}
		// Returns true for every item, so all menu items count as handled, although only home
		// acts.
		return true;
	}

	@Override
	public void onBackPressed() {
		// The RESULT_OK result is set before the default back handling finishes the activity, so
		// it gets delivered.
		backToLastActivity();
		super.onBackPressed();
	}

	private void backToLastActivity() {
		Intent data = new Intent();
		// The result is set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK, data);
		finish();
	}

	private void replaceFragment(Fragment fragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.activity_vip_center_frame_layout,fragment);
		// Unlike commit, this does not throw if the activity state was already saved, but such a
		// change may be lost when the state is restored.
		transaction.commitAllowingStateLoss();
	}
}
