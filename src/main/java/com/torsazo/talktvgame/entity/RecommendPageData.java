/*
 * Home page result. GetRecommendTask assigns new lists to both fields on each successful parse.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;

public class RecommendPageData {
	public ArrayList<RecommendData> recommendDatas;
	public ArrayList<ColumnData> columnDatas;
}
