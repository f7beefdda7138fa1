/*
 * Compound view that inflates a tab-strip layout into itself and exposes the TabLayout inside it.
 * createNavigator replaces all tabs with one per string, in array order, then gives the first tab
 * a custom view styled as selected.
 */
package com.taltaria.demo.custom.navigator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltaria.demo.R;
import com.taltaria.demo.util.application.MyApplication;
import com.google.android.material.tabs.TabLayout;

public class Navigator extends ConstraintLayout {

  private final TabLayout tabLayout;

  public Navigator(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.navigator_layout, this);
    tabLayout = findViewById(R.id.tab_layout);
  }

  public void createNavigator(String[] items) {
    tabLayout.removeAllTabs();

    for (String item : items) {
      tabLayout.addTab(tabLayout.newTab().setText(item));
    }

    // Index 0 must exist, so items needs at least one entry; the custom_tab layout must contain a
    // view with id android.R.id.text1 for the cast below.
    TabLayout.Tab tab = tabLayout.getTabAt(0);
    if (tab.getCustomView() == null) {
      tab.setCustomView(R.layout.custom_tab);
    }
    ((TextView) tab.getCustomView().findViewById(android.R.id.text1))
      .setTextAppearance(MyApplication.getAppContext(), R.style.TabLayoutTextSelectedTheme);
  }

  public TabLayout getTabLayout() {
    return tabLayout;
  }
}
