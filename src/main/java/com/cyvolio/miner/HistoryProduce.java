/*
 * Shows the user's remaining crystal total and a paged list of daily crystal produce. The first
 * page either comes in the intent extras or, when absent, is requested as page 1 while a waiting
 * hint covers the list. Each pull from the end requests cur_page + 1 until fetched_days reaches
 * total_days. Responses append to dayProduceList, which backs the adapter, and reset total_days
 * and cur_page from the server while fetched_days adds up the entries received. A failed request
 * winds cur_page back so the same page is asked for again.
 */
package com.cyvolio.miner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.DcdnMonitor2RestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Dcdn.DcdnHistoryProduce;
import com.cyvolio.miner.bean.Dcdn.DcdnHistoryProduce.DcdnDayProduce;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class HistoryProduce extends BaseActivity {
	private double left_crystal;
	private TextView tv_waiting_hint;
	private DcdnHistoryProduce dcdnHistoryProduce;
	private PullToRefreshListView pullToRefreshListView;
	private PullToRefreshListAdapter pullToRefreshListAdapter;
	private int total_days = 0;
	private int fetched_days = 0;
	private int cur_page = 0;
	private List<DcdnDayProduce> dayProduceList = new ArrayList<DcdnDayProduce>();
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_history_produce);
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			left_crystal = bundle.getDouble("left_crystal");
			dcdnHistoryProduce = (DcdnHistoryProduce)bundle.getSerializable("history_produce");
		} else {
			// -1 marks missing extras and makes the header show the empty-data text; with extras
			// but no left_crystal key, getDouble gives 0 instead.
			left_crystal = -1;
		}
		
		bindingUI();
		bindingEvent();
	}
	
	private void bindingUI() {
		mTitleBar.tvTitle.setText(getString(R.string.title_total_left_crystal));
		mTitleBar.llHeaderRight.setVisibility(View.INVISIBLE);
		TextView tv_user_nickname = (TextView)findViewById(R.id.tv_user_nickname);
		tv_user_nickname.setText(PreferenceHelper.getInstance().getString(Const.NICK_NAME, null));
		TextView tv_total_left_crystal = (TextView)findViewById(R.id.tv_total_left_crystal);
		if (left_crystal == -1) {
			tv_total_left_crystal.setText(R.string.empty_data);
		} else {
			// The value is truncated, not rounded: 12.7 is shown as "12".
			tv_total_left_crystal.setText(Integer.toString((int)left_crystal));
		}
		tv_waiting_hint = (TextView)findViewById(R.id.tv_waiting_hint);
		pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.day_produce_list_view);
		// The adapter is built over dayProduceList itself, so rows are added by appending to that
		// list and calling notifyDataSetChanged.
		pullToRefreshListAdapter = new PullToRefreshListAdapter(this, R.layout.day_produce_item, dayProduceList);
		pullToRefreshListView.setAdapter(pullToRefreshListAdapter);
		pullToRefreshListView.setMode(Mode.PULL_FROM_END);
		if (dcdnHistoryProduce == null) {
			pullToRefreshListView.setVisibility(View.INVISIBLE);
			tv_waiting_hint.setVisibility(View.VISIBLE);
			// cur_page starts at 0, so the pre-increment requests page 1.
			queryHistoryProduce(++cur_page);
		} else {
			// An empty first page leaves the counters at 0 and shows the waiting hint without
			// making a request.
			if (dcdnHistoryProduce.getDcdnDayProduceList().isEmpty()) {
				pullToRefreshListView.setVisibility(View.INVISIBLE);
				tv_waiting_hint.setVisibility(View.VISIBLE);
			} else {
				pullToRefreshListView.setVisibility(View.VISIBLE);
				tv_waiting_hint.setVisibility(View.INVISIBLE);
				total_days = dcdnHistoryProduce.getTotalHistoryItemNums();
				fetched_days += dcdnHistoryProduce.getDcdnDayProduceList().size();
				cur_page = dcdnHistoryProduce.getPage();
				prepareListData();
			}
		}
	}
	
	private void bindingEvent() {
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d("xjj", "[3]total_days:" + total_days + ", feched_days:" + fetched_days);
				// Example: with total_days 25, pages of 10 and page 1 from the intent, pulls load
				// pages 2 and 3 (fetched_days 20, then 25), and the next pull lands here.
				if (fetched_days >= total_days) {
					showToast(R.string.no_more_day_produce);
					// The empty task makes onRefreshComplete run in a later main-thread callback,
					// after onRefresh has returned, rather than inside it.
					new FinishRefresh().execute();
				} else {
					// cur_page moves ahead before the response arrives; success overwrites it with
					// the server's page and failure sets it back to page - 1.
					queryHistoryProduce(++cur_page);
				}
			}
		});
	}
	
	private void prepareListData() {
		// Copies only the page held in the field, which is the one passed in through the intent.
		if(dcdnHistoryProduce != null) {
			for( DcdnDayProduce dayProduce : dcdnHistoryProduce.getDcdnDayProduceList()) {
				dayProduceList.add(dayProduce);
			}
		}
		pullToRefreshListAdapter.notifyDataSetChanged();
	}
	
	private void queryHistoryProduce(final int page) {
		Log.d(TAG, "query history produce, page:" + page);
		DcdnMonitor2RestClient.queryHistoryCrystalProduce(page, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.d(TAG, response.toString());
				
				// The refresh indicator is stopped before parsing, so it ends even when parsing
				// yields null.
				pullToRefreshListView.onRefreshComplete();
				// This local shadows the field, which therefore keeps only the intent's page.
				DcdnHistoryProduce dcdnHistoryProduce = GsonHelper.getGsonInstance().
						fromJson(response.toString(), DcdnHistoryProduce.class);
				if (dcdnHistoryProduce != null) {
					total_days = dcdnHistoryProduce.getTotalHistoryItemNums();
					fetched_days += dcdnHistoryProduce.getDcdnDayProduceList().size();
					cur_page = dcdnHistoryProduce.getPage();
					dayProduceList.addAll(dcdnHistoryProduce.getDcdnDayProduceList());
					pullToRefreshListAdapter.notifyDataSetChanged();
					// show the list once the first page has arrived
					if (!dayProduceList.isEmpty()) {
						pullToRefreshListView.setVisibility(View.VISIBLE);
						tv_waiting_hint.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// The string-body failure is routed to the JSONObject variant so both failures
				// share one handling path.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// the page was not fetched: ask for it again on the next pull
				pullToRefreshListView.onRefreshComplete();
				cur_page = page - 1;
				showToast(R.string.network_failed);
			}
		});
	}
	
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pullToRefreshListView.onRefreshComplete();
		}
	}
	
	private class PullToRefreshListAdapter extends ArrayAdapter<DcdnDayProduce> {
		private int resourceId;
		
		public PullToRefreshListAdapter(Context context, int textViewResourceId, List<DcdnDayProduce> objects) {
			super(context, textViewResourceId, objects);
			resourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// position indexes dayProduceList through the adapter; each row is inflated fresh from
			// the item layout and filled with the entry's date and crystal fields.
			DcdnDayProduce dcdnDayProduce = getItem(position);
			View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
			TextView tv_date = (TextView)view.findViewById(R.id.tv_date);
			TextView tv_day_produce = (TextView)view.findViewById(R.id.tv_day_produce);
			tv_date.setText(dcdnDayProduce.date);
			tv_day_produce.setText(dcdnDayProduce.crystal);
			return view;
		}
	}
}
