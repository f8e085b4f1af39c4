/*
 * Android search screen: fetches hot keywords for a two-column grid, runs keyword searches and
 * shows the results in a sticky-header list with a program section followed by a sub section.
 * HotSearchTask and SearchTask report back through onNetBegin and onNetEnd, told apart by the
 * method names "hotSearch" and "programSearch". When a search succeeds, getResultData takes the
 * current user's search lists, and a new SearchResultAdapter records their sizes. Those recorded
 * sizes then drive row mapping, header ids and header clicks. While either task field is non-null,
 * a new request of that kind is skipped; onNetEnd clears the field so the next request can run.
 */
package com.torsazo.talktvgame.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torsazo.talktv.widget.StickyListHeadersAdapter;
import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.KeyWordData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.SearchSubData;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.HotSearchTask;
import com.torsazo.talktvgame.task.SearchTask;
import com.torsazo.talktvgame.temp.SearchResultParser;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.DialogUtil;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 单列搜索
 */
public class SearchActivity extends BaseActivity implements NetConnectionListener,
OnClickListener, OnItemClickListener{

	/**
	 * Page size of every search request. A section holding exactly this many rows is treated as
	 * having more results, so its header shows the "more" link and opens MoreResultActivity.
	 */
	private static final int LIST_COUNT = 10;
	/**列表标题*/
	public static final int TYPE_PROGRAM = 1;
	/**
	 * Sent as the "type" extra to MoreResultActivity, together with TYPE_PROGRAM, to pick which
	 * section to expand.
	 */
	public static final int TYPE_SUB = 2;

	/**
	 * Used both for the loading spinner and for list thumbnails. It is created in initOthers,
	 * which must run before initViews loads the spinner.
	 */
	ImageLoaderHelper imageLoaderHelper;

	//----view
	private LinearLayout layoutSearchHotKey;
	private LinearLayout layoutSearchHistory;
	/** 输入框*/
	private EditText input;
	/** 热门关键字*/
	private GridView gridSearchHotKey;
	/** 搜索结果*/
	private StickyListHeadersListView searchResultListView;
	/**展示结果的 ListView 的 ADAPTER**/
	private SearchResultAdapter searchListAdapter;
	// 加载中布局中的进度条
	private TextView emptyView;
	private LinearLayout myProgressBar;
	private TextView myErrText;

	// -----data
	// 热门关键字
	private ArrayList<KeyWordData> keywords = new ArrayList<KeyWordData>();
	/**
	 * Non-null while a hot keyword request runs, so getHotSearchData starts no second one.
	 * onNetEnd resets it whatever the result code.
	 */
	private HotSearchTask hotSearchTask;
	/**
	 * getResultData swaps this for the current user's searchProgramList when that list is
	 * non-null, so after a search it may refer to the shared list rather than this initial one.
	 */
	private List<ProgramData> programDatas = new ArrayList<ProgramData>();
	private List<SearchSubData> subDatas = new ArrayList<SearchSubData>();
	/**
	 * Recorded by the SearchResultAdapter constructor, not kept in step with the lists. Row
	 * mapping, header ids and header clicks all read these recorded values.
	 */
	private int sizeOfProgram;
	private int sizeOfSub ;
	/**
	 * Set only after a keyword passes validation, and forwarded to MoreResultActivity as "key".
	 */
	private String mKeyWord; //搜索关键字
	/**異步任务类*/
	SearchTask searchTask = null;
	/**接口返回的数据list*/
	private ArrayList<ProgramData> searchList = new ArrayList<ProgramData>();
	/**直播列表数据临时list*/
	private ArrayList<ProgramData> tempList = new ArrayList<ProgramData>();

	/**
	 * Result rows below the program count are programs; the rest index into subDatas after
	 * subtracting that count. For example, with 3 programs and 4 subs, position 5 opens
	 * subDatas.get(2).
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			if(programDatas.size()>0 && position<programDatas.size()){
				ProgramData data = programDatas.get(position);
				openProgramDetailActivity(data.programId,data.name);
			}

			if(subDatas.size()>0 && position>=programDatas.size()){
				openVideoPlayActivity(subDatas.get(position-programDatas.size()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_new);
		setTitle(getResources().getString(R.string.search));
		// Order matters: initViews uses imageLoaderHelper, and setListeners needs the views that
		// initViews finds.
		initOthers();
		initViews();
		setListeners();
		getHotSearchData();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The menu's commit action runs the same search as the keyboard's search key.
		case R.id.action_commit:
			search();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 获取资源对象，对象初始化
	 */
	private void initOthers(){
		imageLoaderHelper = new ImageLoaderHelper();
	}

	/**
	 * 初始化view
	 */
	private void initViews() {
		input = (EditText) findViewById(R.id.ps_search_edit);
		input.clearFocus();


		gridSearchHotKey = (GridView) findViewById(R.id.ps_hot_key_grid);
		gridSearchHotKey.setOnItemClickListener(this);
		// Stays hidden until hot keywords arrive successfully; updateHotPlayGrid then makes it
		// visible.
		gridSearchHotKey.setVisibility(View.GONE);

		layoutSearchHistory = (LinearLayout) findViewById(R.id.ps_search_history);
		layoutSearchHotKey = (LinearLayout) findViewById(R.id.ps_hot_key);

		//----
		searchResultListView = (StickyListHeadersListView)findViewById(R.id.listView);
		emptyView =(TextView) findViewById(R.id.list_empty);
		myProgressBar = (LinearLayout)findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
		// The spinner image is looked up by resource name through ResData rather than through a
		// direct R reference.
		imageLoaderHelper.loadImage(loadingImg,null,
				ResData.getInstance().getResourceId(getApplicationContext(),"progress_loading",2));
		myErrText = (TextView)findViewById(R.id.err_text);
		// Starts hidden; onNetBegin shows it only for a fresh search.
		myProgressBar.setVisibility(View.GONE);
	}

	private void setListeners() {


		// The delete button only empties the input; the current results stay on screen.
		findViewById(R.id.ps_search_delete).setOnClickListener(this);
		searchResultListView.setOnItemClickListener(onItemClickListener);

		searchResultListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
				// These checks mirror getHeaderView. Id 0 is the program header only when programs
				// exist. With no programs, id 0 is the sub header, so a full page of subs opens the
				// sub results.
				if(headerId == 0 && sizeOfProgram ==LIST_COUNT){
					getMoreResult(TYPE_PROGRAM);
				}else if(sizeOfSub == LIST_COUNT && headerId>0){
					getMoreResult(TYPE_SUB);
				}else if(headerId == 0 && sizeOfProgram == 0 && sizeOfSub == LIST_COUNT){
					getMoreResult(TYPE_SUB);
				}
			}
		});

		//点击搜索按钮
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Either IME action triggers a search, and so does a hardware Enter key. If both
				// arrive for one input, the second call is dropped by the searchTask check in
				// search(int, int, ...).
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
				}
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					search();
					// Only the Enter key event is consumed. The IME actions return false, so
					// default editor handling still runs.
					return true;
				}
				return false;
			}
		});

	}

	/*让加载布局消失*/
	private void hidMErrorLayout() {
		myProgressBar.setVisibility(View.GONE);
		myErrText.setVisibility(View.GONE);
	}

	private void showLoadingLayout() {
		myProgressBar.setVisibility(View.VISIBLE);
		myErrText.setVisibility(View.GONE);
	}

	/*******************网络接口数据交互*********************/
	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		// Only a fresh search switches to the loading and results views. Load-more requests leave
		// the screen as it is.
		if("programSearch".equals(method)){
			if(!isLoadMore){
				showLoadingLayout();
				showSearchResultLayout();
			}
		}
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		if("programSearch".equals(method)){

			// Code 2 counts as success. Codes 0, 1, 3 and 4 hide the loading views and show a
			// failure toast. Any other code changes no views but still clears the task below.
			switch (code) {
			case 0:
			case 1:
			case 3:
			case 4:
				hidMErrorLayout();
				DialogUtil.alertToast(getApplicationContext(), getResources().getString(R.string.search_failed));
				break;
			case 2:
				getResultData();
				showSearchResultLayout();
				// A new adapter is built on each success so that its constructor records the sizes
				// of the lists getResultData just loaded. Keeping the old adapter would keep the
				// old sizes.
				searchListAdapter = new SearchResultAdapter();
				searchResultListView.setAdapter(searchListAdapter);
				// The empty view appears when both lists are empty, matching the toast shown in
				// getResultData.
				searchResultListView.setEmptyView(emptyView);
				hidMErrorLayout();
				break;
			}
			// Clearing the reference lets the next search(int, int, ...) call start a new task.
			searchTask = null;
		}else if("hotSearch".equals(method)){
			switch (code) {
			case 2:
				// Only a successful response fills the grid; a failed one leaves it hidden.
				updateHotPlayGrid();
				break;
			}
			hotSearchTask = null;
		}
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ps_search_delete:
			input.setText("");
			break;

		default:
			break;
		}
	}

	// 搜索
	private void search() {
		String s = input.getText().toString();
		boolean isValid = isKeyWordValid(s);
		if (isValid) {
			hideSoftPad();
			mKeyWord = s;
			searchList.clear();
			// A fresh search always asks for the first page: start 0, LIST_COUNT rows, not a
			// load-more.
			search(0, LIST_COUNT, s, tempList, false);
		} else {
			DialogUtil.alertToast(getApplicationContext(), getResources().getString(R.string.input_keyword));
		}
	}

	private boolean isKeyWordValid(String s) {
		// Only null and the empty string are rejected; a keyword made only of spaces is accepted.
		return s == null ? false : !s.equals("");
	}

	/*************************************************************/

	/**
	 * 获取热门关键字
	 */
	private void getHotSearchData() {
		if (hotSearchTask == null) {
			hotSearchTask = new HotSearchTask(this, "hotSearch", false);
			// The keywords list is passed to the task, and updateHotPlayGrid renders that same
			// list after a successful response.
			hotSearchTask.execute(this, keywords);
		}
	}

	private void updateHotPlayGrid() {
		if (keywords != null) {
			gridSearchHotKey.setAdapter(new HotGridAdapter(keywords));
			gridSearchHotKey.setVisibility(View.VISIBLE);

			// The grid height is set explicitly for two columns: size / 2 + 1 rows of 30dp. For
			// example, 5 keywords give 3 rows (90dp), and 4 keywords also give 3 rows, leaving one
			// empty row.
			int numRow = keywords.size() / 2 + 1;
			int height = numRow
					* CommonUtils.dip2px(this, 30); // gridVIew行数*行高=gridVIew的高
			// dip2px has already converted the height, so the value is in pixels.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);// 高的单位是px
			gridSearchHotKey.setLayoutParams(params);

			gridSearchHotKey.setNumColumns(2);
			gridSearchHotKey.setColumnWidth(CommonUtils.dip2px(this, 80));
		}
	}

	/**
	 * grid list item click
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A grid position indexes keywords directly, because HotGridAdapter shows that same list
		// in order.
		input.setText(keywords.get(position).name);
		//点击热门 关键字 自动进入搜索结果
		search();
	}
	/**打开节目详情*/
	private void openProgramDetailActivity(long programId,String programName) {
		Intent intent = new Intent(this, ProgramActivity.class);
		Bundle newBundle = new Bundle();
		newBundle.putLong("programId", programId);
		newBundle.putString("programName",programName);
		// ProgramActivity receives the id and name inside a nested Bundle under "bundle", not as
		// top-level extras.
		intent.putExtra("bundle", newBundle);
		startActivity(intent);
	}
	/**播放点播视频*/
	private void openVideoPlayActivity(SearchSubData subData){
		Intent intent = CommonUtils.getPlayerIntent(this, subData.url,subData.video,
				"","",2,(int)subData.programId,(int)subData.id,
				subData.programName,subData.name,"");
		startActivity(intent);
	}
	/*** HotGridAdapter*********************************************************/
	private class HotGridAdapter extends BaseAdapter{
		private ArrayList<KeyWordData> list;

		public HotGridAdapter(ArrayList<KeyWordData> list) {
			super();
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list produces an empty grid instead of failing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are recycled: a new view is inflated only when convertView is null, and
			// otherwise the ViewHolder comes back from its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(
						SearchActivity.this).inflate(
								R.layout.playhistory_hot_list_item, null);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			KeyWordData temp = list.get(position);

			// 关键字名称
			String name = temp.name;
			if (name != null) {
				viewHolder.text.setText(name);
			}

			return convertView;
		}

		class ViewHolder {
			TextView text;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**打开更多搜索结果*/
	private void getMoreResult(int type) {
		Intent intent = new Intent(this, MoreResultActivity.class);
		// The receiving screen gets the last submitted keyword and the section type to expand.
		intent.putExtra("key",mKeyWord);
		intent.putExtra("type",type);
		startActivity(intent);
	}

	/**
	 * 得到加载的用户数据
	 */
	private void getResultData() {
		programDatas.clear();
		subDatas.clear();
		// If either user list is null, the matching local list stays cleared, so that section is
		// empty.
		if (UserInfo.getCurretnUser().searchProgramList != null) {
			programDatas = UserInfo.getCurretnUser().searchProgramList;
		}
		if (UserInfo.getCurretnUser().searchSubList != null) {
			subDatas = UserInfo.getCurretnUser().searchSubList;
		}
		// The toast only reports the empty result. onNetEnd still builds the adapter and attaches
		// the empty view afterwards.
		if(programDatas.size() == 0 && subDatas.size() == 0){
			Toast.makeText(this,getString(R.string.empty_search),Toast.LENGTH_SHORT).show();
		}
	}

	/******************************搜索结果 Adapter start**********************************************/

	/**
	 *展示搜索结果列表
	 * */
	private class SearchResultAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{
		public SearchResultAdapter()
		{
			// Recorded once here; later changes to the lists are not seen until a new adapter is
			// built.
			sizeOfProgram = programDatas.size();
			sizeOfSub = subDatas.size();
		}


		@Override
		public int getCount() {
			int count = 0;
			// The total is the program rows followed by the sub rows, for example 10 + 4 = 14.
			if(sizeOfProgram >0){
				count = sizeOfProgram;
			}
			if(sizeOfSub > 0){
				count +=sizeOfSub;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// No item object is returned, so the click handlers work from the position and read
			// the lists themselves.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolderSearch contentHolder;
			if (convertView == null)
			{
				contentHolder = new ViewHolderSearch();
				LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
				convertView = inflater.inflate(R.layout.search_result_list_item, parent, false);
				contentHolder.nameTxt = (TextView)convertView.findViewById(R.id.name);
				contentHolder.programPic = (ImageView)convertView.findViewById(R.id.pic);
				convertView.setTag(contentHolder);
			}else {
				contentHolder = (ViewHolderSearch)convertView.getTag();
			}

			//有节目时节目列表
			if(sizeOfProgram>0 && position<sizeOfProgram){
				ProgramData pdTemp = programDatas.get(position);
				//标题
				String nameP = pdTemp.name;
				if (nameP != null) {
					contentHolder.nameTxt.setText(nameP);
				}
				String url = pdTemp.pic;
				contentHolder.programPic.setTag(url);
				// Program rows show their remote picture cropped to fill. Sub rows below always
				// show the fixed play icon, centered.
				contentHolder.programPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoaderHelper.loadImage(contentHolder.programPic, url,
						ResData.getInstance().getResourceId(getApplicationContext(),"list_item_default",2));

			}
			//点播的
			if(sizeOfSub>0 && position>= sizeOfProgram){
				// Sub rows follow the programs, so the program count is subtracted. For example,
				// position 12 with 10 programs gives subDatas index 2.
				int index = position - sizeOfProgram;
				SearchSubData ssdTemp = subDatas.get(index);
				//标题
				String nameP = ssdTemp.name;
				if (nameP != null) {
					contentHolder.nameTxt.setText(nameP);
				}
				contentHolder.programPic.setScaleType(ImageView.ScaleType.CENTER);
				imageLoaderHelper.loadImage(contentHolder.programPic, null,
						R.drawable.search_play);
			}
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {

			// A new header view is inflated on every call, ignoring convertView, so a header
			// without "more" never carries over an earlier click listener.
			convertView = getLayoutInflater().inflate(R.layout.search_column_title_layout,parent,false);
			TextView nameTV = (TextView) convertView.findViewById(R.id.search_row_title_type);
			final TextView moreTV = (TextView)convertView.findViewById(R.id.search_row_title_more);
			// Header id 0 means the program section only when programs exist; otherwise id 0
			// belongs to the sub section, as handled in the next branch.
			if(sizeOfProgram > 0 && getHeaderId(position) == 0){
				nameTV.setText(getString(R.string.search_type_program));
				if(sizeOfProgram == LIST_COUNT){
					moreTV.setVisibility(View.VISIBLE);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getMoreResult(TYPE_PROGRAM);
						}
					});
				}else{
					moreTV.setVisibility(View.GONE);
				}
			}else if(sizeOfSub >0 && ((sizeOfProgram > 0 && getHeaderId(position)>0 ) || (sizeOfProgram == 0 && getHeaderId(position) == 0))){
				nameTV.setText(getString(R.string.search_type_sub));
				if(sizeOfSub == LIST_COUNT){
					moreTV.setVisibility(View.VISIBLE);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getMoreResult(TYPE_SUB);
						}
					});
				}else{
					moreTV.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// With 10 programs and 4 subs, positions 0–9 get id 0 and positions 10–13 get id 10.
			// With no programs and 4 subs, every position gets id 0. The last constant is used
			// only when no sub rows exist and the position is past the programs.
			return sizeOfProgram>0 && position<sizeOfProgram?0:sizeOfSub > 0 ? sizeOfProgram :22;
		}
	}


	static class ViewHolderSearch
	{
		public ImageView programPic;
		public TextView nameTxt;
	}
	/******************************搜索结果 Adapter end**********************************************/

	/**
	 * 按照关键字搜索
	 */

	private void search(int start, int num, String keyWord,ArrayList<ProgramData> list,boolean isLoadMore) {
		// Only one search runs at a time; a call made while searchTask is set does nothing.
		if (searchTask == null) {
			searchTask = new SearchTask(this, isLoadMore);
			SearchResultParser parser = new SearchResultParser();
			searchTask.execute(this,start,num,keyWord,parser);
		}
	}

	private void hideSearchResltLayout() {
		layoutSearchHistory.setVisibility(View.GONE);
		layoutSearchHotKey.setVisibility(View.VISIBLE);
		searchResultListView.setVisibility(View.GONE);
	}

	/**
	 * Showing results hides both the hot keyword area and the history area.
	 */
	private void showSearchResultLayout() {
		layoutSearchHistory.setVisibility(View.GONE);
		layoutSearchHotKey.setVisibility(View.GONE);
		searchResultListView.setVisibility(View.VISIBLE);
	}

	/***********************************************************/

	private void hideSoftPad() {
		// The keyboard is closed using the window token of the currently focused view.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/***********************************************************************/

	/**
	 * if activity destroy , cancel the thread
	 */
	@Override
	protected void onDestroy() {
		if (searchTask != null) {
			// Cancelled with interruption allowed, and the field is cleared, before the activity
			// finishes being destroyed.
			searchTask.cancel(true);
			searchTask = null;
		}
		super.onDestroy();
	}

}
