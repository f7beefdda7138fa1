/*
 * Lets the user pick one of four plan lengths (1, 6, 12 or 36 months), each with a fixed price,
 * and sends the choice to ConfirmOrderActivity. month and price hold the current pick. Each
 * option's click handler uses the old month to find the previously highlighted button, dims it,
 * highlights its own and stores its pair. onResume highlights the one-month button through render.
 * Commit reads month and price as they were last set.
 */
package com.taltaria.demo.page.vipCenter.all;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.page.confirmOrder.ConfirmOrderActivity;
import com.taltaria.demo.page.vipCenter.VipCenterActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.google.android.material.button.MaterialButton;

public class AllVipFragment extends Fragment {
	/**
	 * Host passed in by the constructor; it serves as the context for the toast and for starting
	 * the order screen.
	 */
	private final VipCenterActivity vipCenterActivity;
	private MaterialButton allVip01, allVip06, allVip12, allVip36, commitButton;
	private View mView;
	/**
	 * month and price change only together; the defaults match the one-month option, so commit
	 * works before any click.
	 */
	private int month = 1;
	private float price = 50.00f;

	public AllVipFragment(VipCenterActivity vipCenterActivity) {
		this.vipCenterActivity = vipCenterActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_vip_center_all_vip_fragment, container, false);
		bindView();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		render();
	}

	private void bindView() {
		allVip01 = mView.findViewById(R.id.activity_vip_center_all_vip_fragment_01);
		allVip01.setOnClickListener(view -> {
			// Only the button of the old month is dimmed; if 1 is already chosen, nothing is
			// dimmed and the button is simply highlighted again.
			if (month==6){
				buttonOnUnselected(allVip06);
			}else if (month==12){
				buttonOnUnselected(allVip12);
			}else if (month==36){
				buttonOnUnselected(allVip36);
			}
			buttonOnSelected(allVip01);
			month = 1;
			price = 50.00f;
		});
		allVip06 = mView.findViewById(R.id.activity_vip_center_all_vip_fragment_06);
		allVip06.setOnClickListener(view -> {
			// Example: with month 12, clicking here dims allVip12, highlights allVip06, and leaves
			// month 6 and price 198.00f.
			if (month==1){
				buttonOnUnselected(allVip01);
			}else if (month==12){
				buttonOnUnselected(allVip12);
			}else if (month==36){
				buttonOnUnselected(allVip36);
			}
			buttonOnSelected(allVip06);
			month = 6;
			price = 198.00f;
		});
		allVip12 = mView.findViewById(R.id.activity_vip_center_all_vip_fragment_12);
		allVip12.setOnClickListener(view -> {
			if (month==1){
				buttonOnUnselected(allVip01);
			}else if (month==6){
				buttonOnUnselected(allVip06);
			}else if (month==36){
				buttonOnUnselected(allVip36);
			}
			buttonOnSelected(allVip12);
			month = 12;
			price = 298.00f;
		});
		allVip36 = mView.findViewById(R.id.activity_vip_center_all_vip_fragment_36);
		allVip36.setOnClickListener(view -> {
			if (month==1){
				buttonOnUnselected(allVip01);
			}else if (month==6){
				buttonOnUnselected(allVip06);
			}else if (month==12){
				buttonOnUnselected(allVip12);
			}
			buttonOnSelected(allVip36);
			month = 36;
			price = 588.00f;
		});
		commitButton = mView.findViewById(R.id.activity_vip_center_all_vip_fragment_commit);
		commitButton.setOnClickListener(view -> {
			// A zero month shows a toast instead of opening the order. Otherwise the months and
			// price are passed on with 0 as the int before them, where OnlyVipFragment passes 10.
			if (month == 0) {
				vipCenterActivity.runOnUiThread(() -> CustomToast.renderCustomToast(vipCenterActivity, "请选择开通时常"));
			} else {
				ConfirmOrderActivity.actionStart(vipCenterActivity, 0, month, price);
			}
		});
	}

	private void render() {
		// Runs on each resume; it highlights only the one-month button and leaves month, price and
		// the other buttons as they were.
		buttonOnSelected(allVip01);
	}

	private void buttonOnSelected(MaterialButton button) {
		// getResources() needs the fragment to be attached, which holds during click handling and
		// onResume.
		button.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.checked_primary,null));
		button.setIconTintResource(R.color.primary);
		button.setTextColor(MyApplication.getAppResources().getColor(R.color.primary,null));
	}

	private void buttonOnUnselected(MaterialButton button) {
		button.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.unchecked_normal,null));
		button.setIconTintResource(R.color.normal);
		button.setTextColor(MyApplication.getAppResources().getColor(R.color.normal,null));
	}
}
