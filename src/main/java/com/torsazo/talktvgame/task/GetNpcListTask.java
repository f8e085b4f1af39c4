/*
 * Fetches the equipment shops and their items. It builds a complete new list and then replaces the
 * caller's contents with it.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.EquipData;
import com.torsazo.talktvgame.entity.EquipShopData;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 装备商店列表：商店及其装备，填入调用者的列表（先清空）
 */
public class GetNpcListTask extends BaseTask<ArrayList<EquipShopData>> {

	public GetNpcListTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			return newRequest("2.6.0").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(ArrayList<EquipShopData> data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Any code other than 0, including a missing one, returns msg and ends as code 4.
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			ArrayList<EquipShopData> shops = new ArrayList<EquipShopData>();
			JSONObject content = jsonObj.optJSONObject("content");
			// content and shop are both optional here. If either is missing, the result is an
			// empty shop list.
			JSONArray array = content == null ? null : content.optJSONArray("shop");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject shop = array.optJSONObject(i);
				EquipShopData shopData = new EquipShopData();
				shopData.id = shop.optInt("id");
				shopData.name = shop.optString("name");
				shopData.icon = shop.optString("icon");
				JSONArray equips = shop.optJSONArray("equip");
				// Without an equip array, equips stays null rather than empty, so readers must
				// check it for null.
				if (equips != null) {
					shopData.equips = new ArrayList<EquipData>();
					for (int j = 0; j < equips.length(); j++) {
						JSONObject equip = equips.optJSONObject(j);
						EquipData equipData = new EquipData();
						equipData.id = equip.optInt("id");
						equipData.name = equip.optString("name");
						equipData.icon = equip.optString("icon");
						equipData.price = equip.optInt("price");
						equipData.intro = equip.optString("intro");
						shopData.equips.add(equipData);
					}
				}
				shops.add(shopData);
			}
			// The caller's list is changed only here, after every shop has been parsed, in one
			// clear-and-add step.
			data.clear();
			data.addAll(shops);
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// generateRequest takes no params. params[1] is the list to fill.
		return send((Context) params[0], generateRequest(),
				(ArrayList<EquipShopData>) params[1]);
	}
}
