/*
 * Shows the equipment shop as an expandable list filled by a GetNpcListTask and opens a detail
 * screen for a tapped item. onActivityCreated calls getNpcData, which starts the task with
 * shopDatas as its output. onNetEnd then either shows the retry text or builds the adapter through
 * initEquipShop. The fragment is passed to the adapter, and onClick expects layout_equip_item
 * views to carry an Integer id tag.
 */
package com.torsazo.talktvgame.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.EquipDetailActivity;
import com.torsazo.talktvgame.adapter.EquipShopListAdapter;
import com.torsazo.talktvgame.entity.EquipShopData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.task.GetNpcListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

public class EquipShopFragment extends BaseNetConnectionFragment implements
		View.OnClickListener {

	private ExpandableListView listView;
	private ArrayList<EquipShopData> shopDatas = new ArrayList<EquipShopData>();
	private GetNpcListTask getNpcListTask;
	private TextView errTextView;
	private LinearLayout progressBar;
	private EquipShopListAdapter adapter;

	public static EquipShopFragment newInstance() {
		EquipShopFragment fragment = new EquipShopFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("resId", R.layout.fragment_equip);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initViews(View view) {
		listView = (ExpandableListView) view.findViewById(R.id.listView);
		errTextView = (TextView) view.findViewById(R.id.err_text);
		progressBar = (LinearLayout) view
				.findViewById(R.id.progressBarLayout);
		ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper();
		ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
		imageLoaderHelper.loadImage(loadingImg, null, ResData.getInstance()
				.getResourceId(getActivity(), "progress_loading", 2));

		errTextView.setOnClickListener(this);

		// Image loading is paused while the list scrolls.
		new ImageLoaderHelper().pauseOnScroll(listView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getNpcData();
	}

	private void initEquipShop() {

		// An empty result leaves the list without an adapter. onNetEnd has already hidden both the
		// error text and the progress bar.
		if (shopDatas.size() > 0) {
			adapter = new EquipShopListAdapter(this, shopDatas);
			listView.setAdapter(adapter);
			//使Group默认展开
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				listView.expandGroup(i);
			}

			// The slide-in layout animation is set after the adapter and group expansion, so it
			// plays on the filled rows.
			Animation animation = AnimationUtils.loadAnimation(mActivity,
					R.anim.slide_left);
			LayoutAnimationController controller = new LayoutAnimationController(
					animation);
			listView.setLayoutAnimation(controller);
			listView.startLayoutAnimation();
		}
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
		
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {

	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		if ("getNpcList".equals(method)) {
			// 2 is success, the others listed are failures
			switch (code) {
			case 0:
			case 1:
			case 3:
			case 4:

				errTextView.setText(R.string.loading_err_text);
				errTextView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case 2:
				// no_data is set here but the text is hidden right after, so it does not appear
				// for this result.
				errTextView.setText(R.string.no_data);
				errTextView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				initEquipShop();
				break;
			}
			getNpcListTask = null;
		}
	}

	private void getNpcData() {

		// Loads only when no data is held and no task is running. Retry taps during a load, or
		// after data has arrived, do nothing.
		if (shopDatas.size() == 0 && getNpcListTask == null) {
			errTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			getNpcListTask = new GetNpcListTask(this, "getNpcList");
			getNpcListTask.execute1(getActivity(), shopDatas);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.err_text:
			getNpcData();
			break;

		case R.id.layout_equip_item:
			// The tag must be an Integer; unboxing throws on a null tag or one of another type.
			int equipId = (Integer) v.getTag();
			Intent intent = new Intent(getActivity(), EquipDetailActivity.class);
			intent.putExtra("id", equipId);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a request that is still running when the fragment is destroyed.
		if (getNpcListTask != null) {
			getNpcListTask.cancel(true);
		}
	}

}
