/*
 * Offers four plan lengths (1, 6, 12 or 36 months) at their own fixed prices and forwards the
 * picked pair to ConfirmOrderActivity. The fields month and price store the current pick. Every
 * option handler dims the button matching the old month, highlights itself, then overwrites both
 * fields. render, called from onResume, highlights the one-month button. The commit handler sends
 * whatever month and price hold at that moment.
 */
package com.taltaria.demo.page.vipCenter.only;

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

public class OnlyVipFragment extends Fragment {
	/**
	 * Supplied through the constructor and used as the context for the toast and the order screen.
	 */
	private final VipCenterActivity vipCenterActivity;
	private MaterialButton onlyVip01, onlyVip06, onlyVip12, onlyVip36, commitButton;
	private View mView;
	/**
	 * Defaults equal the one-month option, 1 month at 25.00f, so commit works without any click.
	 */
	private int month = 1;
	private float price = 25.00f;

	public OnlyVipFragment(VipCenterActivity vipCenterActivity) {
		this.vipCenterActivity = vipCenterActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_vip_center_only_vip_fragment, container, false);
		bindView();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		render();
	}

	private void bindView() {
		onlyVip01 = mView.findViewById(R.id.activity_vip_center_only_vip_fragment_01);
		onlyVip01.setOnClickListener(view -> {
			// Matching the old month picks the one button to dim; a click on the already chosen
			// option only highlights it again.
			if (month==6){
				buttonOnUnselected(onlyVip06);
			}else if (month==12){
				buttonOnUnselected(onlyVip12);
			}else if (month==36){
				buttonOnUnselected(onlyVip36);
			}
			buttonOnSelected(onlyVip01);
			month = 1;
			price = 25.00f;
		});
		onlyVip06 = mView.findViewById(R.id.activity_vip_center_only_vip_fragment_06);
		onlyVip06.setOnClickListener(view -> {
			// Example: from month 36, this dims onlyVip36, highlights onlyVip06, and sets month 6
			// and price 69.00f.
			if (month==1){
				buttonOnUnselected(onlyVip01);
			}else if (month==12){
				buttonOnUnselected(onlyVip12);
			}else if (month==36){
				buttonOnUnselected(onlyVip36);
			}
			buttonOnSelected(onlyVip06);
			month = 6;
			price = 69.00f;
		});
		onlyVip12 = mView.findViewById(R.id.activity_vip_center_only_vip_fragment_12);
		onlyVip12.setOnClickListener(view -> {
			if (month==1){
				buttonOnUnselected(onlyVip01);
			}else if (month==6){
				buttonOnUnselected(onlyVip06);
			}else if (month==36){
				buttonOnUnselected(onlyVip36);
			}
			buttonOnSelected(onlyVip12);
			month = 12;
			price = 99.00f;
		});
		onlyVip36 = mView.findViewById(R.id.activity_vip_center_only_vip_fragment_36);
		onlyVip36.setOnClickListener(view -> {
			if (month==1){
				buttonOnUnselected(onlyVip01);
			}else if (month==6){
				buttonOnUnselected(onlyVip06);
			}else if (month==12){
				buttonOnUnselected(onlyVip12);
			}
			buttonOnSelected(onlyVip36);
			month = 36;
			price = 199.00f;
		});
		commitButton = mView.findViewById(R.id.activity_vip_center_only_vip_fragment_commit);
		commitButton.setOnClickListener(view -> {
			// When month is zero a toast is shown and no order starts. Otherwise the order screen
			// gets 10 as its int argument, where AllVipFragment passes 0, followed by month and
			// price.
			if (month == 0) {
				vipCenterActivity.runOnUiThread(() -> CustomToast.renderCustomToast(vipCenterActivity, "请选择开通时常"));
			} else {
				ConfirmOrderActivity.actionStart(vipCenterActivity, 10, month, price);
			}
		});
	}

	private void render() {
		// Each resume highlights onlyVip01 only; the stored month and price and the other buttons
		// stay unchanged.
		buttonOnSelected(onlyVip01);
	}

	private void buttonOnSelected(MaterialButton button) {
		// The icon is loaded through the fragment's getResources(), which needs an attached
		// fragment; the colours come from the application's resources.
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
