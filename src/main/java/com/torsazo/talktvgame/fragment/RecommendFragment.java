/*
 * Shows the recommendation page: a focus picture gallery with indicator dots and a title, and
 * below it one section per column. A load starts 80 ms after the activity is created, or on
 * pull-to-refresh, or on a tap on the error text. Each load runs a GetRecommendTask that reports
 * through onNetBegin and onNetEnd. recommandDetailTask stays set until onNetEnd, so only one
 * request runs at a time. On success updateUI rebuilds the gallery and columns from
 * recommendPageData, and the gallery auto-advances every 3 seconds between onResume and onPause.
 */
package com.torsazo.talktvgame.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.ColumnActivity;
import com.torsazo.talktvgame.activity.LeagueActivity;
import com.torsazo.talktvgame.activity.NewsZoneActivity;
import com.torsazo.talktvgame.activity.ProgramActivity;
import com.torsazo.talktvgame.activity.RecommendAppActivity;
import com.torsazo.talktvgame.activity.WebBrowserActivity;
import com.torsazo.talktvgame.adapter.GalleryAdapter;
import com.torsazo.talktvgame.entity.ColumnData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.RecommendData;
import com.torsazo.talktvgame.entity.RecommendPageData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.task.GetRecommendTask;
import com.torsazo.talktvgame.temp.FocusGallery;
import com.torsazo.talktvgame.utils.DialogUtil;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;
import com.torsazo.talktvgame.widget.RecommendLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 推荐界面
 *
 */

public class RecommendFragment extends BaseNetConnectionFragment implements PullToRefreshBase.OnRefreshListener<ScrollView> {

	private FocusGallery picViewPager;// 大的图片显示ViewPager
	private LinearLayout picStarsLayout;// 图片分页显示的指示点
	private TextView picTitleTextView;// 图片对应的节目的名称显示

	private LinearLayout progressBar;// 下载时的进度条进度
	private TextView errTextView;// 下载失败后的提示页面

	/**
	 * Layout holding the page content; made visible by updateUI after the first successful load.
	 */
	RecommendLayout recommendLayout;
	private LinearLayout contentLayout;// 推荐内容显示的LIneayLayout

	private PullToRefreshScrollView ptrScrollView;// 下拉刷新控件

	/**
	 * The same object is handed to every GetRecommendTask and is later read by updateFocusLayout
	 * and updateColumnLayout, so the page is built from whatever it holds when onNetEnd reports
	 * success.
	 */
	private RecommendPageData recommendPageData = new RecommendPageData();

	/**
	 * Focus gallery items, replaced by recommendPageData.recommendDatas in updateFocusLayout;
	 * click, selection and auto-scroll all index it by gallery position.
	 */
	ArrayList<RecommendData> list = new ArrayList<RecommendData>();
	private RelativeLayout errlayout;
	private ImageLoaderHelper imageLoaderHelper;

	/**
	 * Number of focus pictures from the last update; auto-scroll only runs when it is above 1.
	 */
	private int bigPicSize = 0;
	/**
	 * Position the next auto-scroll tick selects, taken modulo bigPicSize; onPicSelected sets it
	 * to one past the shown picture.
	 */
	private int picPos;
	/**
	 * True between onResume and onPause; the auto-scroll handler stops rescheduling itself when it
	 * is false.
	 */
	boolean autoStart;
	/**
	 * Becomes true after the first successful load; after that, later loads and failures leave the
	 * page in place instead of showing the full loading or error overlay.
	 */
	private boolean hasData;
	/**
	 * Non-null while a request is running; getRecommandDetail starts a new task only when it is
	 * null, and onNetEnd clears it.
	 */
	private GetRecommendTask recommandDetailTask;
	private final String TAG = "recommendFragment";

	
	/**
	 * Creates the fragment and stores the recommend_fragment layout id under the "resId" argument
	 * key.
	 */
	public static RecommendFragment newInstance() {
		RecommendFragment fragment = new RecommendFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("resId", R.layout.recommend_fragment);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUtils();
	}

	private void initUtils() {
		imageLoaderHelper = new ImageLoaderHelper();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// needLoadData is set again by onNetEnd and onDestroy when a result could not be shown, so
		// the request is repeated when the activity is created again. The first load is posted 80
		// ms later rather than started here.
		if(needLoadData){
			needLoadData = false;
			new LoadDataHandler(RecommendFragment.this).sendEmptyMessageDelayed(1, 80);
		}
	}
	
	/**
	 * Static handler that starts the recommendation request for the fragment it was given, on any
	 * message it receives.
	 */
	private static final class LoadDataHandler extends Handler{
		
		RecommendFragment fragment;
		
		public LoadDataHandler(RecommendFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			fragment.getRecommandDetail();
		}
	}
	
	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		// The full-screen progress overlay is shown only while nothing has loaded yet; a refresh
		// over existing content keeps the content visible.
		if (!hasData) {
			errTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			errlayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// When the result arrives after the fragment left its activity (detached or removed), no
		// view is touched. needLoadData is set so the next onActivityCreated requests the page
		// again, and recommandDetailTask is cleared so that request can start.
		if(!isAdded()){
			Log.e("recommend", "detached");
			needLoadData = true;
			recommandDetailTask = null;
		}else{
			Log.e("recommend", "onNetEnd normal");
			if ("recommendDetail".equals(method)) {
				// Codes 0, 1, 3 and 4 show a toast, and if nothing has loaded yet they also show
				// the error text. Code 2 builds the page. Both branches end the pull-to-refresh
				// indicator, and any other code only clears the task.
				switch (code) {
				case 0:
				case 1:
				case 3:
				case 4:
					DialogUtil.alertToast(mActivity, getString(R.string.net_err_tip1));
					if (!hasData) {
						errTextView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						errlayout.setVisibility(View.VISIBLE);
					}
					ptrScrollView.onRefreshComplete();
					break;

				case 2:
					// hasData is set before updateUI, so overlay handling in later callbacks
					// treats the page as loaded.
					hasData = true;
					ptrScrollView.onRefreshComplete();
					updateUI();
					errTextView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					errlayout.setVisibility(View.GONE);
					break;
				}
				// Clearing the task reference lets the next refresh or retry start a new request.
				recommandDetailTask = null;
			}
		}
	}

	@Override
	protected void initViews(View view) {
		ptrScrollView = (PullToRefreshScrollView) view.findViewById(R.id.ptrScollView);
		ptrScrollView.setOnRefreshListener(this);

		picViewPager = (FocusGallery) view.findViewById(R.id.pic_view);
		picStarsLayout = (LinearLayout) view.findViewById(R.id.pic_star);
		picTitleTextView = (TextView) view.findViewById(R.id.pic_title);
		picViewPager.setOnItemClickListener(focusItemClickListener);
		picViewPager.setOnItemSelectedListener(focusItemSelectedListener);
		// Asks parent views not to take over touch events, so swipes reach the gallery instead of
		// the scroll view; animation duration 0 makes selection changes immediate.
		picViewPager.requestDisallowInterceptTouchEvent(true);
		picViewPager.setAnimationDuration(0);

		contentLayout = (LinearLayout) view.findViewById(R.id.contentlayout);

		errTextView = (TextView) view.findViewById(R.id.err_text);
		// Tapping the error text retries the load; it does nothing while a request is still
		// running.
		errTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getRecommandDetail();
			}
		});
		progressBar = (LinearLayout) view.findViewById(R.id.progressBarLayout);

		recommendLayout = (RecommendLayout) view.findViewById(R.id.recommend_layout);

		errlayout = (RelativeLayout) view.findViewById(R.id.errLayout);

		ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);

		imageLoaderHelper.loadImage(loadingImg, null,
				ResData.getInstance().getResourceId(getActivity(), "progress_loading", 2));
	}

	/**
	 * 下拉刷新实现方法
	 */
	
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		getRecommandDetail();
	}

	/**
	 * Guarded by the task reference, so repeated pulls, retries or delayed-load messages during a
	 * running request are dropped; the running request's onNetEnd still ends the refresh
	 * indicator.
	 */
	private void getRecommandDetail() {
		if (recommandDetailTask == null) {
			recommandDetailTask = new GetRecommendTask(this, "recommendDetail");
			recommandDetailTask.execute1(mActivity, recommendPageData);
		}
	}

	private void updateUI() {
		updateFocusLayout();
		updateColumnLayout();

		recommendLayout.setVisibility(View.VISIBLE);

		// Pull-to-refresh is limited to pulling from the top once content has loaded.
		ptrScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 只允许下拉刷新
		ptrScrollView.setScrollingWhileRefreshingEnabled(true);
	}

	/**
	 * 构造焦点图
	 */
	private void updateFocusLayout() {
		// A null list leaves the gallery, dots and title as they were.
		list = recommendPageData.recommendDatas;
		if (list == null)
			return;

		LayoutInflater inflater = LayoutInflater.from(mActivity);

		GalleryAdapter adapter = new GalleryAdapter(mActivity, list);
		picViewPager.setAdapter(adapter);
		bigPicSize = list.size();
		// The old indicator dots are removed only when new items exist.
		if (bigPicSize > 0) {
			picStarsLayout.removeAllViews();
		}
		for (int i = 0; i < bigPicSize; i++) {
			FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.rcmd_pic_star, null);
			// Each dot is tagged with its Integer index so onPicSelected can find it with
			// findViewWithTag. For 4 items, dots 0 to 3 are added and only dot 0 starts with the
			// focus image.
			frame.setTag(i);
			if (i == 0) {
				ImageView imageView = (ImageView) frame.findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.rcmd_pic_star_focus);
			}

			picStarsLayout.addView(frame);
		}

		if (bigPicSize > 0) {
			picTitleTextView.setText(list.get(0).name);
		}
		// Removing pending ticks before posting one keeps a single auto-scroll loop running after
		// repeated updates.
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	/**
	 * 自动滚动
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each tick selects picPos modulo bigPicSize and reschedules itself in 3000 ms.
				// onPicSelected moves picPos one ahead. With 3 pictures and picPos 2, picture 2 is
				// shown, picPos becomes 3, and the next tick shows 3 % 3 = 0.
				if (autoStart && bigPicSize > 1) {
					picViewPager.setSelection(picPos % bigPicSize);
					// setSelection may also trigger the selection listener; calling onPicSelected
					// directly makes sure the dots, title and picPos update on every tick.
					onPicSelected(picPos % bigPicSize);
					sendEmptyMessageDelayed(1, 3000);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 构造栏目布局
	 */
	private void updateColumnLayout() {
		ArrayList<ColumnData> columns = recommendPageData.columnDatas;

		// 移除所有子View，每次更新都要先移除在添加
		contentLayout.removeAllViews();

		if (columns == null) {
			return;

		}
		for (ColumnData columnData : columns) {
			View view = generateColumnViews(columnData);
			contentLayout.addView(view);
		}
	}

	/**
	 * 构造普通栏目布局，2个一排
	 * 
	 * @param skipSize
	 *            跳过的个数
	 */
	private LinearLayout generateNormalViews(ArrayList<ProgramData> programs, int skipSize) {
		// Returns null when there are no programs or fewer than two left after skipping, and
		// generateColumnViews treats null as "nothing to show".
		if (programs == null)
			return null;

		// Programs are laid out two per row starting at index skipSize, so an odd remainder leaves
		// the last one out. With 7 programs and skipSize 3, size is 4 and circleSize is 2, giving
		// rows of indices 3,4 and 5,6. With 6 programs and skipSize 1, size is 5, circleSize is 2,
		// and index 5 is not shown.
		int size = programs.size() - skipSize;
		int circleSize = size / 2;
		if (circleSize == 0)
			return null;

		LinearLayout viewGroup = new LinearLayout(mActivity);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		viewGroup.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < circleSize; i++) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.rcmd_normal_item, null);

			ProgramData p1 = programs.get(i * 2 + skipSize);
			if (p1 != null) {
				ImageView imageView1 = (ImageView) linearLayout.findViewById(R.id.imageView1);
				TextView name1View = (TextView) linearLayout.findViewById(R.id.name1);
				TextView intro1View = (TextView) linearLayout.findViewById(R.id.intro1);

				String name1 = p1.name;
				if (!TextUtils.isEmpty(name1))
					name1View.setText(name1);

				String intro1 = p1.updateName;
				if (!TextUtils.isEmpty(intro1))
					intro1View.setText(intro1);

				String url = p1.pic;
				if (!TextUtils.isEmpty(url))
					imageLoaderHelper.loadImageDisk(imageView1, url , ResData.getInstance().getResourceId(getActivity(), "default_normal", 2));

				// The tag bundle carries id and name for the click listeners. Items with pcount
				// above 0 open the column screen, all others open the program detail screen.
				Bundle bundle = new Bundle();
				bundle.putLong("id", p1.programId);
				bundle.putString("name", p1.name);
				imageView1.setTag(bundle);
				if(p1.pcount > 0){
					imageView1.setOnClickListener(onColumnItemClickListener);
				}else {
					imageView1.setOnClickListener(onProgramItemClickListener);
				}
			}

			ProgramData p2 = programs.get(i * 2 + skipSize + 1);
			if (p2 != null) {
				ImageView imageView1 = (ImageView) linearLayout.findViewById(R.id.imageView2);
				TextView name1View = (TextView) linearLayout.findViewById(R.id.name2);
				TextView intro1View = (TextView) linearLayout.findViewById(R.id.intro2);

				String name1 = p2.name;
				if (!TextUtils.isEmpty(name1))
					name1View.setText(name1);

				String intro1 = p2.updateName;
				if (!TextUtils.isEmpty(intro1))
					intro1View.setText(intro1);

				String url = p2.pic;
				if (!TextUtils.isEmpty(url))
					imageLoaderHelper.loadImageDisk(imageView1, url , ResData.getInstance().getResourceId(getActivity(), "default_normal", 2));

				Bundle bundle = new Bundle();
				bundle.putLong("id", p2.programId);
				bundle.putString("name", p2.name);
				imageView1.setTag(bundle);
				if(p2.pcount > 0){
					imageView1.setOnClickListener(onColumnItemClickListener);
				}else {
					imageView1.setOnClickListener(onProgramItemClickListener);
				}
			}
			viewGroup.addView(linearLayout, lp);
		}
		return viewGroup;
	}

	/**
	 * 构造竖方的布局
	 */
	private LinearLayout generateVerticalViews(ArrayList<ProgramData> programs) {
		LinearLayout linearLayout;
		// The vertical block needs at least three programs. The first uses the vertical image
		// picV, and the next two use the normal image pic.
		if (programs == null || programs.size() < 3)
			return null;

		LayoutInflater inflater = mActivity.getLayoutInflater();
		linearLayout = (LinearLayout) inflater.inflate(R.layout.rcmd_vertical_item, null);

		ProgramData p1 = programs.get(0);
		if (p1 != null) {
			ImageView imageView1 = (ImageView) linearLayout.findViewById(R.id.imageView);
			TextView name1View = (TextView) linearLayout.findViewById(R.id.name);
			TextView intro1View = (TextView) linearLayout.findViewById(R.id.intro);

			String name1 = p1.name;
			if (!TextUtils.isEmpty(name1))
				name1View.setText(name1);

			String intro1 = p1.updateName;
			if (!TextUtils.isEmpty(intro1))
				intro1View.setText(intro1);

			String url = p1.picV;
			if (!TextUtils.isEmpty(url))
				imageLoaderHelper.loadImageDisk(imageView1, url , ResData.getInstance().getResourceId(mActivity, "default_vertical", 2));

			Bundle bundle = new Bundle();
			bundle.putLong("id", p1.programId);
			bundle.putString("name", p1.name);
			imageView1.setTag(bundle);
			if(p1.pcount > 0){
				imageView1.setOnClickListener(onColumnItemClickListener);
			}else {
				imageView1.setOnClickListener(onProgramItemClickListener);
			}
		}

		ProgramData p2 = programs.get(1);
		if (p2 != null) {
			ImageView imageView1 = (ImageView) linearLayout.findViewById(R.id.imageView1);
			TextView name1View = (TextView) linearLayout.findViewById(R.id.name1);
			TextView intro1View = (TextView) linearLayout.findViewById(R.id.intro1);

			String name1 = p2.name;
			if (!TextUtils.isEmpty(name1))
				name1View.setText(name1);

			String intro1 = p2.updateName;
			if (!TextUtils.isEmpty(intro1))
				intro1View.setText(intro1);

			String url = p2.pic;
			if (!TextUtils.isEmpty(url))
				imageLoaderHelper.loadImageDisk(imageView1, url , ResData.getInstance().getResourceId(getActivity(), "default_normal", 2));

			Bundle bundle = new Bundle();
			bundle.putLong("id", p2.programId);
			bundle.putString("name", p2.name);
			imageView1.setTag(bundle);
			if(p2.pcount > 0){
				imageView1.setOnClickListener(onColumnItemClickListener);
			}else {
				imageView1.setOnClickListener(onProgramItemClickListener);
			}
		}

		ProgramData p3 = programs.get(2);
		if (p3 != null) {
			ImageView imageView1 = (ImageView) linearLayout.findViewById(R.id.imageView2);
			TextView name1View = (TextView) linearLayout.findViewById(R.id.name2);
			TextView intro1View = (TextView) linearLayout.findViewById(R.id.intro2);

			String name1 = p3.name;
			if (!TextUtils.isEmpty(name1))
				name1View.setText(name1);

			String intro1 = p3.updateName;
			if (!TextUtils.isEmpty(intro1))
				intro1View.setText(intro1);

			String url = p3.pic;
			if (!TextUtils.isEmpty(url))
				imageLoaderHelper.loadImageDisk(imageView1, url , ResData.getInstance().getResourceId(getActivity(), "default_normal", 2));

			Bundle bundle = new Bundle();
			bundle.putLong("id", p3.programId);
			bundle.putString("name", p3.name);
			imageView1.setTag(bundle);
			if(p3.pcount > 0){
				imageView1.setOnClickListener(onColumnItemClickListener);
			}else {
				imageView1.setOnClickListener(onProgramItemClickListener);
			}
		}
		return linearLayout;
	}

	/**
	 * 构建横向排版方式
	 */
	private RelativeLayout generateHorizontalViews(ArrayList<ProgramData> programs) {
		RelativeLayout linearLayout;
		// Only the first program is shown here, with its horizontal image picH.
		// generateColumnViews lays out the rest with generateNormalViews, skipping 1.
		if (programs == null || programs.size() <= 0)
			return null;

		linearLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.rcmd_horizontal_item, null);

		ProgramData p1 = programs.get(0);
		if (p1 != null) {
			ImageView imageView1 = (ImageView) linearLayout.findViewById(R.id.imageView);
			TextView name1View = (TextView) linearLayout.findViewById(R.id.name);
			TextView intro1View = (TextView) linearLayout.findViewById(R.id.intro);

			String name1 = p1.name;
			if (!TextUtils.isEmpty(name1))
				name1View.setText(name1);

			String intro1 = p1.updateName;
			if (!TextUtils.isEmpty(intro1))
				intro1View.setText(intro1);

			String url = p1.picH;
			if (!TextUtils.isEmpty(url))
				imageLoaderHelper.loadImageDisk(imageView1, url , ResData.getInstance().getResourceId(mActivity, "default_horizontal", 2));

			Bundle bundle = new Bundle();
			bundle.putLong("id", p1.programId);
			bundle.putString("name", p1.name);
			imageView1.setTag(bundle);
			if(p1.pcount > 0){
				imageView1.setOnClickListener(onColumnItemClickListener);
			}else {
				imageView1.setOnClickListener(onProgramItemClickListener);
			}
		}

		return linearLayout;
	}

	/**
	 * 构建一个栏目的标题布局
	 */
	private RelativeLayout generateTitleViews(ColumnData columnData) {
		RelativeLayout linearLayout = null;
		if (columnData != null) {
			linearLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.rcmd_column_title_layout,
					null);
			TextView titleView = (TextView) linearLayout.findViewById(R.id.column_title);
			String name = columnData.name;
			if (!TextUtils.isEmpty(name)) {
				titleView.setText(name);
			}

			// This Long tag is replaced by the bundle set below, which is what
			// columnOnClickListener reads.
			linearLayout.setTag(columnData.id);

			Bundle bundle = new Bundle();
			bundle.putLong("id", columnData.id);
			bundle.putString("name", name);
			// type, url, identify and appName let the title click choose between opening the
			// column screen and launching or downloading an app.
			bundle.putInt("type", columnData.type);
			bundle.putString("url",columnData.downloadUrl);
			bundle.putString("identify",columnData.identifyName);
			bundle.putString("appName", columnData.appName);

			linearLayout.setTag(bundle);
			linearLayout.setOnClickListener(columnOnClickListener);
		}
		return linearLayout;
	}

	View.OnClickListener columnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Title taps with type 1 open the column screen with its id and name. Type 14 launches
			// the app named by identify or offers its download. Any other type does nothing.
			Bundle bundle = (Bundle) v.getTag();
			Bundle b = new Bundle();
			b.putLong("columnId", bundle.getLong("id"));
			b.putString("columnName", bundle.getString("name"));
			int type = bundle.getInt("type");
			String url = bundle.getString("url");
			String identify = bundle.getString("identify");
			String appName = bundle.getString("appName");
			
			if (type == 1) {
				openColumnActivity(b);
			} else if (type == 14) {
				actionOpenApp(identify, url,appName);
			}
		}
	};

	/**
	 * 构造一个栏目播放内容的view
	 */
	private LinearLayout generateColumnViews(ColumnData columnData) {
		LinearLayout viewGroup = new LinearLayout(mActivity);
		viewGroup.setOrientation(LinearLayout.VERTICAL);
		// When no program block can be built, the title is removed again, so the section is empty
		// instead of showing a bare title.
		View titleView = generateTitleViews(columnData);
		if (titleView != null)
			viewGroup.addView(titleView);

		// picType 3 shows only two-per-row items. picType 1 shows one horizontal item followed by
		// pairs from index 1. picType 2 shows a three-item vertical block followed by pairs from
		// index 3. Other values show only the title.
		if (columnData.picType == 3) {
			View view = generateNormalViews(columnData.program, 0);
			if (view != null)
				viewGroup.addView(view);
			else
				viewGroup.removeView(titleView);
		} else if (columnData.picType == 1) {
			View view = generateHorizontalViews(columnData.program);
			if (view != null) {
				viewGroup.addView(view);
				View normalView = generateNormalViews(columnData.program, 1);
				if (normalView != null)
					viewGroup.addView(normalView);
			} else
				viewGroup.removeView(titleView);
		} else if (columnData.picType == 2) {
			View view = generateVerticalViews(columnData.program);
			if (view != null) {
				viewGroup.addView(view);
				View normalView = generateNormalViews(columnData.program, 3);
				if (normalView != null)
					viewGroup.addView(normalView);
			} else
				viewGroup.removeView(titleView);
		}

		return viewGroup;
	}

	/**
	 * Opens program detail for an item tagged with a bundle by one of the generate methods, keyed
	 * as programId and programName.
	 */
	private View.OnClickListener onProgramItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(mActivity, "shouyejiemu");
			Bundle bundle = (Bundle) v.getTag();
			Bundle b = new Bundle();
			b.putLong("programId", bundle.getLong("id"));
			b.putString("programName", bundle.getString("name"));
			openProgramDetailActivity(b);
		}
	};

	/**
	 * Opens the column screen for items whose pcount is above 0, mapping the tag's id and name to
	 * columnId and columnName.
	 */
	private View.OnClickListener onColumnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(mActivity, "shouyetitle");
			Bundle bundle = (Bundle) v.getTag();
			Bundle b = new Bundle();
			b.putLong("columnId", bundle.getLong("id"));
			b.putString("columnName", bundle.getString("name"));
			openColumnActivity(b);
		}
	};

	private void openColumnActivity(Bundle bundle) {
		Intent intent = new Intent(mActivity, ColumnActivity.class);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}

	protected void actionOpenApp(String identify, final String url,String appName) {
		// The package is looked up by its identify name; NameNotFoundException leaves info null,
		// which leads to the download prompt.
		PackageManager manager = getActivity().getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(identify, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null) {
			Intent i = manager.getLaunchIntentForPackage(identify);
			// Launches the installed app with its launcher intent, with new-task and reset-task
			// flags.
			i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} else {
			// When the app is not installed, a confirm dialog is shown; OK opens url with a VIEW
			// intent.
			new AlertDialog.Builder(mActivity).setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
						    intent.setAction("android.intent.action.VIEW");
						    Uri content_url;  
						    // Values not beginning with "http:" or "https:" are treated as a path
						    // appended to a fixed download base.
						    if(!url.startsWith("http:") && !url.startsWith("https:")){
						    	content_url = Uri.parse("http://downloads.example//resource/"+url);  
						    }else{
						    	content_url = Uri.parse(url); 
						    }  
						    intent.setData(content_url);  
						    startActivity(intent);
						}
					}).setMessage(getString(R.string.download)+appName+getString(R.string.download_tip)).setTitle(R.string.more).create().show();
		}
	}

	private void openProgramDetailActivity(Bundle bundle) {
		Intent intent = new Intent(mActivity, ProgramActivity.class);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}

	private AdapterView.OnItemClickListener focusItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MobclickAgent.onEvent(mActivity, "focusclick");
			// position indexes list, which is the gallery adapter's data. Types 1, 12, 13, 14 and
			// 15 open program detail, a web page, the app list, a news zone and the league screen.
			// Other types do nothing.
			switch (list.get(position).type) {
			case 1:
				MobclickAgent.onEvent(mActivity, "banner", list.get(position).name);
				Bundle bundle = new Bundle();
				long programId = list.get(position).id;
				bundle.putLong("programId", programId);
				if (list.get(position).name != null) {
					bundle.putString("programName", list.get(position).name);
				}
				openProgramDetailActivity(bundle);
				break;
			case 12:
				Intent iAd = new Intent(mActivity, WebBrowserActivity.class);
				RecommendData rcd = list.get(position);
				iAd.putExtra("url", rcd.url);
				iAd.putExtra("title", rcd.name);
				startActivity(iAd);
				break;
			case 13:
				Intent intent = new Intent(mActivity, RecommendAppActivity.class);
				startActivity(intent);
				break;
			case 14:
				Bundle bundle1 = new Bundle();
				int zoneId = (int) list.get(position).id;
				String title = list.get(position).name;
				bundle1.putInt("zoneId", zoneId);
				bundle1.putString("title", title);
				Intent tmp = new Intent(getActivity(), NewsZoneActivity.class);
				tmp.putExtra("bundle", bundle1);
				startActivity(tmp);
				break;
			case 15:
				Intent leagueIntent = new Intent(getActivity(), LeagueActivity.class);
				startActivity(leagueIntent);
				break;
			}
		}
	};

	private AdapterView.OnItemSelectedListener focusItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A NullPointerException from onPicSelected, for example when a dot for the position
			// is not found, is only logged, so the selection is ignored without failing.
			try {
				onPicSelected(position);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private void onPicSelected(int position) {

		// Requires one dot per list item. updateFocusLayout adds dots and sets the list together,
		// so the tags 0 to size-1 exist after each non-empty update.
		int size = list.size();

		for (int i = 0; i < size; i++) {

			ImageView imageView = (ImageView) picStarsLayout.findViewWithTag(i).findViewById(R.id.imageView);
			if (i == position) {
				imageView.setImageResource(R.drawable.rcmd_pic_star_focus);
			} else {
				imageView.setImageDrawable(null);
			}
		}

		picTitleTextView.setText(list.get(position).name);

		// Stores the next position for the auto-scroll handler, so auto-scroll continues from the
		// picture the user last selected.
		picPos = position + 1;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still running when the fragment is destroyed is cancelled, and needLoadData
		// makes a recreated fragment load again.
		if (recommandDetailTask != null) {
			needLoadData = true;
			recommandDetailTask.cancel(true);
			Log.e(TAG, "onDestroy cancel task");
		}
		Log.e(TAG, "onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the auto-scroll loop with a single immediate tick, dropping any pending one so
		// two loops never run.
		autoStart = true;
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing autoStart and pending ticks stops auto-scroll while the fragment is not
		// visible.
		autoStart = false;
		handler.removeMessages(1);
	}
}
