/*
 * Shows a paged, pull-to-refresh list of Shake entries and opens ShakeDetailActivity for a tapped
 * row. Loads run through ShakeListTask one at a time: getData starts a task only while
 * shakeListTask is null, the task reports back through onNetBegin and onNetEnd, and onNetEnd
 * releases it. Each response lands in tempShakes, which updateProgramList appends to or swaps into
 * shakes, the list the adapter draws, and then empties. Pull-down reloads from offset 0 and
 * pull-up asks for the next 20 after the rows already held. onDestroy and the detached branch of
 * onNetEnd set needLoadData so that onActivityCreated schedules a fresh load.
 */
package com.torsazo.talktvgame.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.ShakeDetailActivity;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.Shake;
import com.torsazo.talktvgame.task.ShakeListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

public class ShakeListFragment extends BaseNetConnectionFragment
        implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private final String TAG = "ShakeListFragment";
    private PullToRefreshListView ptrListView;
    private LinearLayout progressBar;
    private TextView errTextView;
    /**
     * Buffer handed to ShakeListTask for each request; it holds only the latest page until
     * updateProgramList moves its rows into shakes and clears it.
     */
    private ArrayList<Shake> tempShakes = new ArrayList<Shake>();
    /**
     * Every row currently shown; the adapter keeps this same list object, so it is edited in place
     * and never replaced.
     */
    private ArrayList<Shake> shakes = new ArrayList<Shake>();
    ShakeListAdapter adapter;
    private ImageLoaderHelper imageLoaderHelper;
    /**
     * The request in flight, or null when none is; a non-null value makes getData start nothing.
     */
    private ShakeListTask shakeListTask;

    public static ShakeListFragment newInstance() {
        ShakeListFragment fragment = new ShakeListFragment();
        Bundle bundle = new Bundle();
        // The layout id is the only argument the fragment is given.
        bundle.putInt("resId", R.layout.shakelist_fragment);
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

    @SuppressWarnings("deprecation")
    @Override
    protected void initViews(View view) {
        ptrListView = (PullToRefreshListView) view.findViewById(R.id.ptrListView);
        // The loading/error layout becomes the list's empty view, so its spinner and error text
        // appear only while the list holds no rows.
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.loading_layout, null);
        errTextView = (TextView) emptyView.findViewById(R.id.err_text);
        errTextView.setOnClickListener(this);
        progressBar = (LinearLayout) emptyView.findViewById(R.id.progressBarLayout);
        ImageView loadingImg = (ImageView) emptyView.findViewById(R.id.loading_img);
        imageLoaderHelper.loadImage(loadingImg, null,
                ResData.getInstance().getResourceId(getActivity(), "progress_loading", 2));
        ptrListView.setEmptyView(emptyView);
        ptrListView.setOnRefreshListener(this);
        ptrListView.setOnItemClickListener(this);
    }

    @Override
    public void onNetBegin(String method, boolean isLoadMore) {
        // Callbacks carry the method name given to the task in getData, and only shakeInfoList
        // results drive this UI.
        if ("shakeInfoList".equals(method)) {
            errTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancel(String method, boolean isLoadMore) {
    }

    @Override
    public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
        // 不在view树中
        if (isDetached()) {
            Log.e("LeagueFragment", "detached");
            // Views are not touched while detached. Instead a reload is flagged for the next
            // onActivityCreated; the rows that came are dropped and the task released, so that
            // reload runs and fills the list.
            needLoadData = true;
            tempShakes.clear();
            shakeListTask = null;
            return;
        }
        if ("shakeInfoList".equals(method)) {
            // Codes 0, 1, 3 and 4 leave the current rows alone and show the load-error text; only
            // code 2 merges the response, and any other code changes neither the text nor the
            // list.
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
                    // The no-data text is set on the empty view before the merge, so it is seen
                    // only if the list still has no rows afterwards.
                    errTextView.setText(R.string.no_data);
                    errTextView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    updateProgramList(isLoadMore);
                    break;
            }
            // The refresh indicator is stopped and the task released for every shakeInfoList
            // result, so the next pull or retry can start a request.
            ptrListView.onRefreshComplete();
            shakeListTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (needLoadData) {
            // The flag is cleared before posting, so one set flag yields exactly one reload, run
            // 80 ms later through LoadDataHandler.
            needLoadData = false;
            new LoadDataHandler(this).sendEmptyMessageDelayed(1, 80);
        }
    }

    /**
     * Runs the default load when its message arrives and ignores the message contents; it keeps a
     * plain reference to the fragment it was built with.
     */
    private static final class LoadDataHandler extends Handler {

        ShakeListFragment fragment;

        public LoadDataHandler(ShakeListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            fragment.getDefaultData();
        }
    }

    private void getDefaultData() {
        // First page: 20 rows from offset 0, replacing whatever the list holds.
        getData(0, 20, false);
    }

    private void getData(int first, int count, boolean isLoadMore) {
        // A request already running swallows this call, so repeated pulls or retry taps while
        // loading start nothing new.
        if (shakeListTask == null) {
            shakeListTask = new ShakeListTask(this, "shakeInfoList", isLoadMore);
            // tempShakes is passed as the buffer that updateProgramList later reads the response
            // from.
            shakeListTask.execute1(mActivity, tempShakes, first, count, 1);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        getDefaultData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The next page starts after the rows already held; with 40 rows shown, this requests 20
        // rows from offset 40.
        int first = shakes.size();
        getData(first, 20, true);
    }

    @SuppressWarnings("deprecation")
    private void updateProgramList(boolean isLoadMore) {
        if (tempShakes != null) {
            // Load-more appends and refreshes the current adapter, which an earlier full load must
            // have created; a full load clears shakes and attaches a new adapter over it.
            if (isLoadMore) {
                shakes.addAll(tempShakes);
                adapter.notifyDataSetChanged();
            } else {
                shakes.clear();
                shakes.addAll(tempShakes);
                adapter = new ShakeListAdapter(shakes);
                ptrListView.setAdapter(adapter);
            }
            // A short page is taken as the end of the data: with 13 rows back, pull-up is switched
            // off and only pull-down stays; a full page of 20 or more enables both directions.
            if (tempShakes.size() < 20) {
                ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                ptrListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            // Emptying the buffer keeps these rows from being merged again with the next response.
            tempShakes.clear();
        }
    }

    public static class ViewHolder {
        public ImageView programPic;
        public ImageView coverView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.err_text:
                // Tapping the error text retries from the first page.
                getDefaultData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions run one ahead of shakes because the list counts its header row, so position 1
        // reads shakes.get(0).
        String shakeName = shakes.get(position - 1).name;
        int shakeId = shakes.get(position - 1).id;
        Bundle bundle = new Bundle();
        bundle.putString("shakeName", shakeName);
        bundle.putInt("shakeId", shakeId);
        openTeamListActivity(bundle);
    }

    private void openTeamListActivity(Bundle bundle) {
        // The name and id travel inside a nested Bundle stored under the bundle extra, not as
        // top-level intent extras.
        Intent intent = new Intent(mActivity, ShakeDetailActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running at destroy is cancelled, and a reload is flagged for the next
        // time onActivityCreated runs.
        if (shakeListTask != null) {
            needLoadData = true;
            shakeListTask.cancel(true);
            Log.e(TAG, "onDestroy cancel task");
        }
        Log.e(TAG, "onDestroy");
    }

    /**
     * Draws shakes through a view holder; for a Shake whose canJoin is false, both the row,
     * through isEnabled, and its cover view are disabled.
     */
    private class ShakeListAdapter extends BaseAdapter {

        private ArrayList<Shake> list;

        public ShakeListAdapter(ArrayList<Shake> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated once and their child views cached in the tag; recycled rows
            // reuse the cached holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.shakelist_item, null);
                viewHolder.programPic = (ImageView) convertView.findViewById(R.id.pic);
                viewHolder.coverView = (ImageView) convertView.findViewById(R.id.selectorView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Shake temp = list.get(position);
            String url = temp.pic;
            // The image view is tagged with the URL of the row it is now showing.
            viewHolder.programPic.setTag(url);
            imageLoaderHelper.loadImage(viewHolder.programPic, url,
                    ResData.getInstance().getResourceId(mActivity, "league_list_default", 2));
            // The cover view is clickable only for joinable entries, where it opens the same
            // detail screen as a row tap.
            if (!temp.canJoin) {
                viewHolder.coverView.setEnabled(false);
            } else {
                viewHolder.coverView.setEnabled(true);
                viewHolder.coverView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String shakeName = temp.name;
                        int shakeId = temp.id;
                        Bundle bundle = new Bundle();
                        bundle.putString("shakeName", shakeName);
                        bundle.putInt("shakeId", shakeId);
                        openTeamListActivity(bundle);
                    }
                });
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning canJoin keeps non-joinable rows from reaching onItemClick.
            final Shake temp = list.get(position);
            return temp.canJoin;
        }

    }
}
