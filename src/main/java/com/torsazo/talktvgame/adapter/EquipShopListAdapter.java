/*
 * Shows shop categories as expandable groups whose children are rows of up to four equipment
 * icons. The child count and each row's sublist are both cut from the group's equip list in fixed
 * chunks of EQUIP_LINE_NUM. getChildView rebuilds a row's icon cells from that sublist on every
 * bind and pads short rows with invisible cells so all cells keep equal width. A click on an icon
 * goes to the hosting fragment, with the equip id in the cell's tag.
 */
package com.torsazo.talktvgame.adapter;

import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.EquipData;
import com.torsazo.talktvgame.entity.EquipShopData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class EquipShopListAdapter extends BaseExpandableListAdapter {

	// 商店界面
	private Fragment equipShopFragment;
	private ArrayList<EquipShopData> datas;
	// 一行显示几个装备
	private static final int EQUIP_LINE_NUM = 4;
	private ImageLoaderHelper imageLoaderHelper;

	public EquipShopListAdapter(Fragment equipShopFragment, ArrayList<EquipShopData> shopDatas) {
		this.equipShopFragment = equipShopFragment;
		this.datas = shopDatas;
		imageLoaderHelper = new ImageLoaderHelper();
	}

	@Override
	public int getGroupCount() {
		return datas.size();
	}

	/**
	 * For example, 10 equips give 10 / 4 = 2 full rows plus 1 for the remainder of 2, so 3 rows. 8
	 * equips give exactly 2 rows, and a null list gives none.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// one child row per EQUIP_LINE_NUM equips, rounded up
		return datas.get(groupPosition).equips == null ? 0 : datas.get(groupPosition).equips.size() / EQUIP_LINE_NUM + (datas.get(groupPosition).equips.size() % EQUIP_LINE_NUM == 0 ? 0 : 1);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return datas != null && datas.size() > 0 ? datas.get(groupPosition) : null;
	}

	/**
	 * Row childPosition covers indices from childPosition*4 up to the next multiple of 4, clipped
	 * to the list size. With 10 equips, row 1 is subList(4, 8) and row 2 is subList(8, 10),
	 * because 12 exceeds 10. The result is a view backed by the group's list.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// the equips shown in this row
		return datas.size() <= 0 ? null : datas.get(groupPosition).equips == null ? null : (childPosition + 1) * EQUIP_LINE_NUM > datas.get(groupPosition).equips.size() ? datas
				.get(groupPosition).equips.subList(childPosition * EQUIP_LINE_NUM, datas.get(groupPosition).equips.size()) : datas.get(groupPosition).equips.subList(childPosition
				* EQUIP_LINE_NUM, (childPosition + 1) * EQUIP_LINE_NUM);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(equipShopFragment.getActivity()).inflate(R.layout.attribute_column_group_item, null);
		}
		// 商店详情基础信息
		if (getGroupCount() > 0) {
			// getGroup returns null when the shop list is empty, which is why the count is checked
			// before any fields are read.
			EquipShopData temp = (EquipShopData) getGroup(groupPosition);
			TextView name = get(convertView, R.id.name);
			ImageView pic = get(convertView, R.id.pic);
			// The resource id of the drawable named list_item_default is looked up by name and
			// passed to the image loader as its default image.
			imageLoaderHelper.loadImageDisk(pic, temp.icon, ResData.getInstance().getResourceId(equipShopFragment.getActivity(), "list_item_default",
					2));
			name.setText(temp.name);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(equipShopFragment.getActivity());
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_shop_equip, null);
		}
		List<EquipData> equipDatas = (List<EquipData>) getChild(groupPosition, childPosition);
		// The row layout is cleared and refilled on every bind, because a recycled row may still
		// hold cells from a row of a different length.
		if (equipDatas != null) {
			((ViewGroup) convertView).removeAllViews();
			View contentView = null;
			ImageView icon = null;
			TextView name = null;
			for (int i = 0; i < equipDatas.size(); i++) {
				contentView = inflater.inflate(R.layout.item_equip_icon, null);
				icon = (ImageView) contentView.findViewById(R.id.equip_icon);
				name = (TextView) contentView.findViewById(R.id.equip_name);
				// 装备跳转
				contentView.setTag(Integer.valueOf(equipDatas.get(i).id));
				// The tag carries the equip id, boxed as an Integer, for the click handler. The
				// cast throws if the fragment does not implement View.OnClickListener.
				contentView.setOnClickListener((View.OnClickListener) equipShopFragment);
				imageLoaderHelper.loadImageDisk(icon, equipDatas.get(i).icon, ResData.getInstance().getResourceId(equipShopFragment.getActivity(), "attribute_column_hero_defalut",
						2));
				name.setText(equipDatas.get(i).name);
				// Giving weight 1 to every cell splits the row width evenly.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				((ViewGroup) convertView).addView(contentView, layoutParams);
			}
			// fill the rest of the row with invisible placeholders
			if (equipDatas.size() < EQUIP_LINE_NUM) {
				// A last row of 2 equips gets 4 - 2 = 2 placeholders, so its cells stay the same
				// width as those in full rows.
				for (int i = 0; i < EQUIP_LINE_NUM - equipDatas.size(); i++) {
					contentView = inflater.inflate(R.layout.item_equip_icon, null);
					contentView.setVisibility(View.INVISIBLE);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					((ViewGroup) convertView).addView(contentView, layoutParams);
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Finds a child view by id and caches each lookup in a SparseArray kept as the parent's tag,
	 * so each id is searched only once per row view. It expects the tag to be either unset or such
	 * an array.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T get(View view, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
