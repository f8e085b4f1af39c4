package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.EquipData;
import com.torsazo.talktvgame.entity.EquipShopData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.GetNpcListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * 装备详情（extra: id），从商店列表中按id取出
 */
public class EquipDetailActivity extends BaseActivity implements
		NetConnectionListener, View.OnClickListener {

	private int equipId;
	private ArrayList<EquipShopData> shopDatas = new ArrayList<EquipShopData>();
	private GetNpcListTask getNpcListTask;
	private ImageView icon;
	private TextView priceText, introText, errText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		equipId = getIntent().getIntExtra("id", 0);
		setContentView(R.layout.activity_equip_detail);
		icon = (ImageView) findViewById(R.id.equip_icon);
		priceText = (TextView) findViewById(R.id.price);
		introText = (TextView) findViewById(R.id.intro);
		errText = (TextView) findViewById(R.id.err_text);
		errText.setOnClickListener(this);
		getEquip();
	}

	private void getEquip() {
		if (getNpcListTask == null) {
			getNpcListTask = new GetNpcListTask(this, "getNpcList");
			getNpcListTask.execute1(this, shopDatas);
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		errText.setVisibility(View.GONE);
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		getNpcListTask = null;
		EquipData equip = null;
		for (EquipShopData shop : shopDatas) {
			for (int i = 0; shop.equips != null && i < shop.equips.size(); i++) {
				if (shop.equips.get(i).id == equipId) {
					equip = shop.equips.get(i);
				}
			}
		}
		if (code != 2 || equip == null) {
			errText.setText(code == 2 ? R.string.no_data : R.string.loading_err_text);
			errText.setVisibility(View.VISIBLE);
			return;
		}
		setTitle(equip.name);
		new ImageLoaderHelper().loadImage(icon, equip.icon, ResData.getInstance()
				.getResourceId(this, "attribute_column_hero_defalut", 2));
		priceText.setText(getString(R.string.equip_price, equip.price));
		introText.setText(equip.intro);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onClick(View v) {
		getEquip();
	}

	@Override
	protected void onDestroy() {
		if (getNpcListTask != null) {
			getNpcListTask.cancel(true);
		}
		super.onDestroy();
	}
}
