/*
 * Shows a searchable list of teams and players for match 1 in a sticky-header list. onCreateView
 * inflates the layout, wires the views and starts a load with an empty key. search, triggered from
 * the search icon or the keyboard's search or Enter key, stores the trimmed query, switches type
 * to 1 and starts another load. Each load uses TeamStyleListTask with a fresh SearchInfo, and
 * onNetEnd either shows the error text or hands that SearchInfo and type to a new
 * SearchResultAdapter. Only one task runs at a time, and styleTask is cleared on every result.
 */
package com.torsazo.talktvgame.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.SearchResultAdapter;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.SearchInfo;
import com.torsazo.talktvgame.task.TeamStyleListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 参赛团队Fragment
 */
public class TeamShowFragment extends BaseNetConnectionFragment implements View.OnClickListener {
    private EditText mEdit;
    private ImageView mSearch;
    private StickyListHeadersListView mList;
    private TeamStyleListTask styleTask;
    private RelativeLayout loadingLayout;
    private TextView errText;
    private LinearLayout progressBar;
    SearchInfo info;
    /**
     * The query sent with each load; it stays empty until the first search, so the first load goes
     * out with an empty key.
     */
    private String key = "";// 搜索关键字
    int matchId = 1;
    /**
     * Passed to SearchResultAdapter: 0 for the initial load, then 1 once any search has run, and
     * it never goes back to 0.
     */
    int type = 0;// 是否是搜索任务
    private ImageLoaderHelper imageLoader = new ImageLoaderHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_team_show, container, false);
        // Views are wired before the first load starts, so onNetEnd can find them when the result
        // arrives.
        initViews(view);
        getData();
        return view;
    }

    private void getData() {
        // While a load is running, the call does nothing, even though search has already stored
        // the new key and type.
        if (styleTask == null) {
            // A fresh SearchInfo for each request, so updateUI sees only the rows of the latest
            // response.
            info = new SearchInfo();
            styleTask = new TeamStyleListTask(this, "teamStyleList", false);
            styleTask.execute1(mActivity, info, matchId, key, 0);
        }
    }

    public void search() {
        key = mEdit.getText().toString().trim();
        type = 1;
        getData();
        // The keyboard is hidden whether or not a new request started.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enroll_search_img:
                search();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNetBegin(String method, boolean isLoadMore) {
    }

    @Override
    public void onCancel(String method, boolean isLoadMore) {

    }

    @Override
    public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
        // Results are not filtered by method name, so any callback updates this screen; codes 0,
        // 1, 3 and 4 show the error text in the loading layout, and code 2 hides that layout and
        // shows the result.
        switch (code) {
            case 0:
            case 1:
            case 3:
            case 4:
                loadingLayout.setVisibility(View.VISIBLE);
                errText.setText(R.string.loading_err_text);
                errText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case 2:
                loadingLayout.setVisibility(View.GONE);
                updateUI();
                break;
        }
        // Freed on every result, including codes not listed, so the next search can start.
        styleTask = null;
    }

    private void updateUI() {
        // When both lists are empty, the loading layout comes back with a no-data message instead
        // of an adapter; otherwise a new adapter replaces the previous one.
        if (info.playerList.size() <= 0 && info.teamList.size() <= 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            errText.setText("暂无数据");
            errText.setVisibility(View.VISIBLE);
        } else {
            mList.setAdapter(new SearchResultAdapter(getActivity(), type, info));
        }
    }

    @Override
    protected void initViews(View view) {
        mEdit = (EditText) view.findViewById(R.id.enroll_search_edit);
        mSearch = (ImageView) view.findViewById(R.id.enroll_search_img);
        mSearch.setOnClickListener(this);
        mList = (StickyListHeadersListView) view.findViewById(R.id.enroll_team_show_list);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.errLayout);
        errText = (TextView) view.findViewById(R.id.err_text);
        progressBar = (LinearLayout) view.findViewById(R.id.progressBarLayout);
        ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
        imageLoader.loadImage(loadingImg, null,
                ResData.getInstance().getResourceId(getActivity(), "progress_loading", 2));
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search action or an Enter key event starts a search and consumes the
                // event; any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }
}
