/*
 * Adds, edits or deletes one hour range in a device's schedule and sends the whole resulting
 * schedule to the device. onCreate reads a Device and a position from the intent extras, collects
 * the free hour ranges, and fills the form in add mode (position -1) or edit mode. The dialogs
 * change the working item scheduleItem, and in edit mode each change is compared with
 * oldScheduleItem to choose between offering save or delete. Save merges the working item into a
 * copy of the list, delete removes one entry from a copy, and setMinerSchedule joins touching
 * equal ranges, posts the list and closes the screen with RESULT_OK once the reply carries no
 * error codes.
 */
package com.cyvolio.miner;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.app.BaseActivity;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.Ubus.UbusScheduleItem;
import com.cyvolio.miner.bean.Ubus.UbusSetScheduleCmdResp;
import com.cyvolio.miner.dialog.ScheduleMineTypeSetDialog;
import com.cyvolio.miner.dialog.ScheduleSpeedLimitDialg;
import com.cyvolio.miner.dialog.ScheduleTimeSetDialog;
import com.cyvolio.miner.util.ConvertUtil;
import com.cyvolio.miner.util.GsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ScheduleSettingActivity extends BaseActivity {
	private Device mDeviceItem;
	/**
	 * Index of the edited entry in scheduleList, or -1 to add a new entry.
	 */
	private int position;
	
	private LinearLayout ll_schedule_time_section;
	private LinearLayout ll_schedule_mine_type;
	private LinearLayout ll_schedule_limit_upload;
	private LinearLayout ll_schedule_limit_download;
	private LinearLayout ll_schedule_del;
	private TextView tv_schedule_time_section;
	private TextView tv_schedule_mine_type;
	private TextView tv_schedule_limit_upload;
	private TextView tv_schedule_limit_download;
	
	/**
	 * Working item that the dialogs change and save sends.
	 */
	UbusScheduleItem scheduleItem = new UbusScheduleItem();
	/**
	 * Edit-mode baseline; the form counts as changed only while scheduleItem does not equal it.
	 */
	UbusScheduleItem oldScheduleItem = new UbusScheduleItem();
	private List<UbusScheduleItem> scheduleList = new ArrayList<UbusScheduleItem>();
	/**
	 * Free hour ranges between the entries of scheduleList, filled once by findEmptySchedule.
	 */
	private List<UbusScheduleItem> emptyScheduleList = new ArrayList<UbusScheduleItem>();
	private boolean isAddNew;

	/**
	 * Each dialog is created on first use and reused after that; its listener is replaced every
	 * time it is shown.
	 */
	private ScheduleTimeSetDialog mScheduleTimeDlg;
	private ScheduleMineTypeSetDialog mScheduleMineTypeDlg;
	private ScheduleSpeedLimitDialg mScheduleSpeedLimitDlg;
	
	/**
	 * If the intent has no extras, nothing is bound, so the views keep no listeners and save does
	 * nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_schedule_setting);
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			mDeviceItem = (Device) bundle.getSerializable("Device_Item");
			position = bundle.getInt("Item_Position");
			// scheduleList is the list taken from the passed Device; merges and deletes work on a
			// copy of it, so a failed request leaves it as it was.
			scheduleList = mDeviceItem.getScheduleList();
			
			//scan all of schedules to find free section to set
			findEmptySchedule();
			
			// bindUI has to run before bindAddUI or bindEditUI, which write into the views it
			// looks up, and findEmptySchedule has to run before bindAddUI, which reads
			// emptyScheduleList.
			bindUI();
			if (position == -1) {
				bindAddUI();
			} else {
				bindEditUI();
			}
			bindEvent();
		}		
	}
	
	private void bindUI() {
		mTitleBar.tvHeaderRight.setText(R.string.save);
		
		ll_schedule_time_section = (LinearLayout) findViewById(R.id.ll_schedule_time_section);
		ll_schedule_mine_type = (LinearLayout) findViewById(R.id.ll_schedule_mine_type);
		ll_schedule_limit_upload = (LinearLayout) findViewById(R.id.ll_schedule_limit_upload);
		ll_schedule_limit_download = (LinearLayout) findViewById(R.id.ll_schedule_limit_download);
		ll_schedule_del = (LinearLayout) findViewById(R.id.ll_schedule_del);
		tv_schedule_time_section = (TextView) findViewById(R.id.tv_schedule_time_section);
		tv_schedule_mine_type = (TextView) findViewById(R.id.tv_schedule_mine_type);
		tv_schedule_limit_upload = (TextView) findViewById(R.id.tv_schedule_limit_upload);
		tv_schedule_limit_download = (TextView) findViewById(R.id.tv_schedule_limit_download);
	}

	/**
	 * Prefills the form from the first free range, for example 10-24 when the entries end at 10.
	 * emptyScheduleList is empty only when scheduleList is not, so get(0) on scheduleList has an
	 * entry to read. Save stays enabled in add mode.
	 */
	private void bindAddUI() {
		//添加
		isAddNew = true;
		mTitleBar.tvTitle.setText(R.string.miner_schedule_add);
		enableHeaderRightBtn();
		disableDelBtn();
		
		//set start value for the first time according to free schedules
		if (emptyScheduleList.isEmpty()) {
			scheduleList.get(0).copyTo(scheduleItem);
		} else {
			emptyScheduleList.get(0).copyTo(scheduleItem);
		}
		
		tv_schedule_time_section.setText(scheduleItem.getTimeSection());
		tv_schedule_mine_type.setText(getString(scheduleItem.translateMineTypeName(scheduleItem.getType())));
		// The limit rows stay hidden until manual is picked in the type dialog.
		ll_schedule_limit_upload.setVisibility(View.GONE);
		ll_schedule_limit_download.setVisibility(View.GONE);
	}
	
	/**
	 * Save starts disabled and delete visible, because the form equals oldScheduleItem until a
	 * dialog changes it.
	 */
	private void bindEditUI() {
		//修改或删除
		isAddNew = false;
		mTitleBar.tvTitle.setText(R.string.miner_schedule_edit);
		disableHeaderRightBtn();
		enableDelBtn();
		
		scheduleList.get(position).copyTo(scheduleItem);
		scheduleList.get(position).copyTo(oldScheduleItem);
		tv_schedule_mine_type.setText(getString(scheduleItem.translateMineTypeName(scheduleItem.getType())));
		tv_schedule_time_section.setText(scheduleItem.getTimeSection());
		if (scheduleItem.getType().equals("manual")) {
			ll_schedule_limit_upload.setVisibility(View.VISIBLE);
			ll_schedule_limit_download.setVisibility(View.VISIBLE);
			// Limits at or above MINE_UNLIMIT_SPEED show as "no limit". Other values show the
			// first two strings from ConvertUtil joined by a space.
			if (scheduleItem.getUploadSpeedLimit() >= UbusScheduleItem.MINE_UNLIMIT_SPEED) {
				tv_schedule_limit_upload.setText(R.string.miner_schedule_limit_no);
			} else {
				String[] up_speed_str = ConvertUtil.convertSpeedMinerRules(scheduleItem.getUploadSpeedLimit());
				tv_schedule_limit_upload.setText(up_speed_str[0]+" "+up_speed_str[1]);
			}
			if (scheduleItem.getDownloadSpeedLimit() >= UbusScheduleItem.MINE_UNLIMIT_SPEED) {
				tv_schedule_limit_download.setText(R.string.miner_schedule_limit_no);
			} else {
				String[] down_speed_str = ConvertUtil.convertSpeedMinerRules(scheduleItem.getDownloadSpeedLimit());
				tv_schedule_limit_download.setText(down_speed_str[0]+" "+down_speed_str[1]);
			}
		} else {
			ll_schedule_limit_upload.setVisibility(View.GONE);
			ll_schedule_limit_download.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires save and delete to setMinerSchedule, and each row to the dialog that edits that field
	 * of scheduleItem.
	 */
	private void bindEvent() {
		mTitleBar.tvHeaderRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The duplicate check runs only when adding. When editing, the edited item
				// replaces its old one.
				if(isAddNew && scheduleDuplicate(scheduleList, scheduleItem)) {
					showToast(R.string.miner_schedule_duplicate_message);
				} else {
					showWaitingDialog(R.string.miner_schedule_updating);
					
					// Merges into a copy of scheduleList before sending it. If the request fails, the
					// activity stays open with the list as it was.
					List<UbusScheduleItem> newList = copyScheduleList();
					// newItem is a separate copy, so the merge can store it in newList without it
					// being the object the dialogs keep changing.
					UbusScheduleItem newItem = new UbusScheduleItem();
					scheduleItem.copyTo(newItem);
					mergeHoursScheduleList2(newList, newItem);
					
					setMinerSchedule(mDeviceItem.getDeviceId(), newList);
				}		
			}
		});
		
		ll_schedule_time_section.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScheduleTimeSetDialog(scheduleItem.getFrom(), scheduleItem.getTo());
			}
		});
		
		ll_schedule_mine_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScheduleMineTypeSetDialog(scheduleItem.getType());
			}
		});
		
		ll_schedule_limit_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScheduleSpeedLimitDialog(R.string.miner_schedule_limit_upload, scheduleItem.getUploadSpeedLimit());
			}
		});
		
		ll_schedule_limit_download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScheduleSpeedLimitDialog(R.string.miner_schedule_limit_download, scheduleItem.getDownloadSpeedLimit());
			}
		});
		
		ll_schedule_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWaitingDialog(R.string.miner_schedule_updating);
				// position indexes the copy as it indexes scheduleList, because copyScheduleList
				// keeps the order.
				List<UbusScheduleItem> newList = copyScheduleList();
				delSchedule(newList, position);
				setMinerSchedule(mDeviceItem.getDeviceId(), newList);
			}
		});
	}
	
	private void enableHeaderRightBtn() {
		mTitleBar.tvHeaderRight.setTextColor(getResources().getColor(R.color.white));
		mTitleBar.tvHeaderRight.setEnabled(true);
	}
	
	private void disableHeaderRightBtn() {
		mTitleBar.tvHeaderRight.setTextColor(getResources().getColor(R.color.grey2));
		mTitleBar.tvHeaderRight.setEnabled(false);
	}

	private void enableDelBtn() {
		ll_schedule_del.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when delete
	 * is hidden.
	 */
	private void disableDelBtn() {
		ll_schedule_del.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returns true when any entry of the same type fully contains the new range. Example: an entry
	 * 8-12 contains 9-11, so 9-11 is a duplicate. When both items are manual, entries whose upload
	 * or download limits differ are skipped, so a manual 9-11 with other limits is allowed.
	 */
	private boolean scheduleDuplicate(List<UbusScheduleItem> curList, UbusScheduleItem newItem) {
		boolean duplicate = false;
		for(UbusScheduleItem item : curList) {
			if(item.getType().equals("manual") 
					&& newItem.getType().equals("manual")
					&& (item.getUploadSpeedLimit() != newItem.getUploadSpeedLimit() 
						|| item.getDownloadSpeedLimit() != newItem.getDownloadSpeedLimit())) {
					continue;
			} else if(item.getType().equals(newItem.getType()) 
					&& item.getFrom() <= newItem.getFrom()
					&& item.getTo() >= newItem.getTo()) {
				duplicate = true;
			}
		}
		return duplicate;
	}
	
	/**
	 * Copies each item into a new object, because the merges change items in place with setFrom
	 * and setTo, and scheduleList has to stay untouched until the device accepts the change.
	 */
	private List<UbusScheduleItem> copyScheduleList() {
		List<UbusScheduleItem> newList = new ArrayList<UbusScheduleItem>();
		for (UbusScheduleItem item : scheduleList) {
			UbusScheduleItem copy = new UbusScheduleItem();
			item.copyTo(copy);
			newList.add(copy);
		}
		return newList;
	}
	
	/**
	 * Overwrites newItem's hours in curList whatever the type of the entries there, treating
	 * ranges as half-open, so 2-5 and 5-8 do not overlap. The early breaks assume curList is
	 * sorted and non-overlapping.
	 */
	private void mergeHoursScheduleList2(List<UbusScheduleItem> curList, UbusScheduleItem newItem) {
		UbusScheduleItem splitNewItem;
		//the edited item leaves its old range, wherever the new one lies; the rest merge as when adding
		if (!isAddNew) {
			// Removal comes before the scan, so the old range of an edited entry is freed even
			// when the new range lies elsewhere.
			curList.remove(position);
		}
		// Example: entries 0-6, 6-10 and 10-24 with new 4-12. 0-6 is trimmed to 0-4. 6-10 lies
		// inside and is removed. 10-24 starts inside, becomes 12-24 and ends the scan. The result
		// is 0-4, 4-12, 12-24.
		Iterator<UbusScheduleItem> it = curList.iterator();
		while(it.hasNext()) {
			UbusScheduleItem item = it.next();
			
			//check overlap?
			if (item.getTo() > newItem.getFrom() && item.getFrom() < newItem.getTo()) {
				//overlap!
				if (item.getFrom() == newItem.getFrom() && item.getTo() == newItem.getTo()) {
					//duplicate!
					it.remove();
					// An exact match is the only entry covering those hours, so nothing further
					// can overlap.
					break;
				} else if (item.getFrom() >= newItem.getFrom() && item.getTo() <= newItem.getTo()) {
					//completely covered by the new item, remove it
					it.remove();
				} else if (item.getFrom() <= newItem.getFrom() && item.getTo() >= newItem.getTo()) {
					//new item lies inside the current one
					//copy current item and create a new one
					splitNewItem = new UbusScheduleItem();
					// Example: entry 0-24 with new 8-12. The copy becomes 12-24 and the entry is
					// cut to 0-8.
					item.copyTo(splitNewItem);
					splitNewItem.setFrom(newItem.getTo());
					if (splitNewItem.getFrom() != splitNewItem.getTo()) {//avoid to create item where from equals to...
						// curList is changed here outside the iterator. That is only possible
						// because the loop breaks before it.next() runs again, which would throw
						// ConcurrentModificationException on the ArrayList.
						curList.add(splitNewItem);
					}
					//modify current
					item.setTo(newItem.getFrom());
					// When the new range starts where the entry starts, the cut leaves an empty
					// range. It is dropped, and the following break keeps the iterator unused.
					if (item.getFrom() == item.getTo()) {
						curList.remove(item);
					}
					
					//break to quit since all overlap has been summarized
					break;
				} else if (item.getFrom() > newItem.getFrom() && item.getFrom() < newItem.getTo()) {
					//overlap on the top
					//modify current from
					item.setFrom(newItem.getTo());
					
					//break to quit since all overlap has been summarized
					break;
				} else if (item.getTo() > newItem.getFrom()) {
					//overlap on the buttom
					//modify current to
					item.setTo(newItem.getFrom());
				}
			}
		}
		
		//add new item and sort
		curList.add(newItem);
		// Sorting places newItem by UbusScheduleItem's compareTo. mergeConnectedScheduleList
		// relies on the resulting order when it looks for neighbours.
		Collections.sort(curList);
	}
	
	/**
	 * An invalid position is only logged. The list stays as it was and is still sent.
	 */
	private void delSchedule(List<UbusScheduleItem> curList, int position) {
		try {
			curList.remove(position);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "out of schedule bound:"+e.getMessage());
		}
	}
	
	/**
	 * Walks the list in order, keeping the last kept item as sentry. Each item that starts where
	 * sentry ends and has the same type, and for manual the same limits, is folded into sentry and
	 * removed. Example: auto 0-4, auto 4-8, manual 8-10 becomes auto 0-8, manual 8-10.
	 */
	private void mergeConnectedScheduleList(List<UbusScheduleItem> curList) {
		if (!curList.isEmpty()) {
			UbusScheduleItem sentryItem = curList.get(0);
			
			Iterator<UbusScheduleItem> it = curList.iterator();
			// The first item is the starting sentry, so it is skipped.
			if (it.hasNext()) {
				it.next();
			}
			while(it.hasNext()) {
				UbusScheduleItem item = it.next();
				
				if (item.getFrom() == sentryItem.getTo()){
					//connected! compare type, merge current into sentry
					if (!item.getType().equals(sentryItem.getType())) {
						//type not equal, reset sentry and continue
						sentryItem = item;
						continue;
					}
					
					if (item.getType().equals("manual")) {
						//manual type, compare speed limits
						if (item.getUploadSpeedLimit() != sentryItem.getUploadSpeedLimit() || 
								item.getDownloadSpeedLimit() != sentryItem.getDownloadSpeedLimit()) {
							sentryItem = item;
							continue;
						}
					}
					
					//type and speed are same! set sentry to new to and remove current
					sentryItem.setTo(item.getTo());
					it.remove();
				} else {
					//not connected!
					sentryItem = item;
				}
			}
		}
	}
	
	/**
	 * Rebuilds the list from a 24-slot map of hours, so every from and to must lie within 0-24 or
	 * the array index fails. Later entries overwrite earlier ones on shared hours, and the new
	 * item is then painted on or cleared.
	 */
	private void mergeHoursScheduleList(List<UbusScheduleItem> curList, UbusScheduleItem newItem, boolean isAdd) {
		//scan existing item which has duplicate items
		UbusScheduleItem emptyItem = new UbusScheduleItem();
		// Each slot holds the item covering that hour, or emptyItem.
		UbusScheduleItem[] colorfulList = new UbusScheduleItem[24];
		int i=0;
		for (; i<24; i++) {
			colorfulList[i] = emptyItem;
		}
		
		for(UbusScheduleItem item : curList) {
			for(i=item.getFrom(); i<item.getTo(); i++) {
				colorfulList[i]=item;
			}
		}
		
		//add or cancel new item
		if (isAdd) {
			for (i=newItem.getFrom(); i<newItem.getTo(); i++)
				colorfulList[i]=newItem;
		} else {
			for (i=newItem.getFrom(); i<newItem.getTo(); i++)
				colorfulList[i]=emptyItem;
		}
		
		//clear list and init from begin to end
		curList.clear();
		
    	// Turns runs of adjacent slots into new items. A run ends at an empty slot, at a type
    	// change, or, for manual, at different limits. Example: hours 2-5 auto followed by 5-7
    	// auto give one item 2-7, even if they came from different entries.
    	i=0;
    	while(i<24) {
    		// Slots whose item has from and to both 0 count as empty here.
    		if (colorfulList[i].getFrom() == 0 && colorfulList[i].getTo() == 0) {
    			//empty item
    			i++;
    		} else {
    			//normal item, loop to combine same type or speed(manual type)
    			UbusScheduleItem tmpItem = new UbusScheduleItem();
    			tmpItem.setFrom(i);
    			tmpItem.setType(colorfulList[i].getType());
    			tmpItem.setUploadSpeedLimit(colorfulList[i].getUploadSpeedLimit());
    			tmpItem.setDownloadSpeedLimit(colorfulList[i].getDownloadSpeedLimit());
    			
    			int j = i+1;
    			for(; j<24; j++) {
    				if (colorfulList[j].getFrom() == 0 && colorfulList[j].getTo() == 0)
    					break;
    				
    				if (!colorfulList[j].getType().equals(tmpItem.getType()))
    					break;
    				
    				if (colorfulList[j].getType().equals("manual") && 
    						tmpItem.getType().equals("manual")) {
        				if (colorfulList[j].getUploadSpeedLimit() != tmpItem.getUploadSpeedLimit() ||
        						colorfulList[j].getDownloadSpeedLimit() != tmpItem.getDownloadSpeedLimit())
        					break;    			        
    				}
    			}
    			
    			// j is the first slot outside the run, so it is the exclusive end and also where
    			// the scan resumes.
    			tmpItem.setTo(j);
    			curList.add(tmpItem);
    			i = j;
    		}
    	}
    	
    	Collections.sort(curList);
    	
	}
	
	/**
	 * Assumes scheduleList is sorted by start. sentry holds the end of the previous entry in both
	 * fields. Example: entries 2-5 and 8-10 give 0-2, 5-8 and 10-24. An empty list gives 0-24, and
	 * an entry ending at 24 leaves no trailing gap.
	 */
	private void findEmptySchedule() {
		UbusScheduleItem sentryItem = new UbusScheduleItem();
		sentryItem.setFrom(0);
		sentryItem.setTo(0);
		for (UbusScheduleItem item : scheduleList) {
			if (item.getFrom() - sentryItem.getTo() > 0) {
				UbusScheduleItem emptySchedule = new UbusScheduleItem();
				emptySchedule.setFrom(sentryItem.getFrom());
				emptySchedule.setTo(item.getFrom());
				emptyScheduleList.add(emptySchedule);
			}
			sentryItem.setFrom(item.getTo());
			sentryItem.setTo(item.getTo());
		}
		// last to 24:00
		if (sentryItem.getTo() < 24) {
			UbusScheduleItem emptySchedule = new UbusScheduleItem();
			emptySchedule.setFrom(sentryItem.getFrom());
			emptySchedule.setTo(24);
			emptyScheduleList.add(emptySchedule);
		}
		
		for (UbusScheduleItem item : scheduleList) {
			Log.d(TAG, "occupied item:" + item.getTimeSection());
		}
		for (UbusScheduleItem item : emptyScheduleList) {
			Log.d(TAG, "empty item:" + item.getTimeSection());
		}
	}
	
	/**
	 * The parameter shadows the field. It is the edited copy, and it is coalesced in place just
	 * before sending.
	 */
	private void setMinerSchedule(String deviceId, List<UbusScheduleItem> scheduleList) {
		Log.d(TAG, "set miner schedule...");
		
		mergeConnectedScheduleList(scheduleList);
		RemoteUbusRestClient.setMinerSchedule(deviceId, scheduleList, 
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {			
						Log.d(TAG, response.toString());
						dismissWaitingDialog();
						UbusSetScheduleCmdResp cmdResp = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusSetScheduleCmdResp.class);
						// parseCollection is called before either code is read.
						cmdResp.parseCollection();
						// A nonzero code from either field keeps the screen open, showing both
						// codes.
						if (cmdResp.getErrCode() != 0 || cmdResp.getResultCode() != 0) {
							showToast("ErrCode"+":"+cmdResp.getErrCode()+":"+cmdResp.getResultCode());
						} else {
							showToast(R.string.miner_schedule_update_succ);
							// The empty intent only carries RESULT_OK to the caller.
							Intent intent = new Intent();
							ScheduleSettingActivity.this.setResult(RESULT_OK, intent);
							ScheduleSettingActivity.this.finish();
						}
					}
					
					// On network failure the dialog is closed and the screen stays, with
					// scheduleList unchanged.
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						dismissWaitingDialog();
						showToast(R.string.remote_broker_service_not_avail);
					}
				});
	}
	
	/**
	 * The chosen begin and end are stored as given, and nothing here checks that begin is before
	 * end.
	 */
	private void showScheduleTimeSetDialog(int scheduleBegin, int scheduleEnd) {
		if(mScheduleTimeDlg == null) {
			mScheduleTimeDlg = new ScheduleTimeSetDialog(this);
		}
		
		mScheduleTimeDlg.setScheduleBegin(scheduleBegin);
		mScheduleTimeDlg.setScheduleEnd(scheduleEnd);
		mScheduleTimeDlg.setBottomBtnListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				scheduleItem.setFrom(mScheduleTimeDlg.getScheduleBegin());
				scheduleItem.setTo(mScheduleTimeDlg.getScheduleEnd());
				tv_schedule_time_section.setText(scheduleItem.getTimeSection());
				// In edit mode, save and delete are never offered together. Returning every value
				// to the original disables save and shows delete again.
				if (!isAddNew) {
					if(!scheduleItem.equals(oldScheduleItem)) {
						enableHeaderRightBtn();
						disableDelBtn();
					} else {
						disableHeaderRightBtn();
						enableDelBtn();
					}
				}
			}
		});
		if(!mScheduleTimeDlg.isShowing()) {
			mScheduleTimeDlg.show();
		}
	}
	
	/**
	 * Choosing manual shows the limit rows with the limits scheduleItem already holds. Any other
	 * type hides them but keeps the values.
	 */
	private void showScheduleMineTypeSetDialog(String mineType) {
		if(mScheduleMineTypeDlg == null) {
			mScheduleMineTypeDlg = new ScheduleMineTypeSetDialog(this);
		}
		
		mScheduleMineTypeDlg.setMineTypeSelect(mineType);
		mScheduleMineTypeDlg.setItemClickCallback(new ScheduleMineTypeSetDialog.ItemClickCallback() {
			@Override
			public void OnItemClicked(DialogInterface dialog, String selectedType) {
				dialog.dismiss();
				scheduleItem.setType(selectedType);
				tv_schedule_mine_type.setText(getString(scheduleItem.translateMineTypeName(selectedType)));
				if (scheduleItem.getType().equals("manual")) {
					ll_schedule_limit_upload.setVisibility(View.VISIBLE);
					ll_schedule_limit_download.setVisibility(View.VISIBLE);
					if (scheduleItem.getUploadSpeedLimit() >= UbusScheduleItem.MINE_UNLIMIT_SPEED) {
						tv_schedule_limit_upload.setText(R.string.miner_schedule_limit_no);
					} else {
						String[] up_speed_str = ConvertUtil.convertSpeedMinerRules(scheduleItem.getUploadSpeedLimit());
						tv_schedule_limit_upload.setText(up_speed_str[0]+" "+up_speed_str[1]);
					}
					if (scheduleItem.getDownloadSpeedLimit() >= UbusScheduleItem.MINE_UNLIMIT_SPEED) {
						tv_schedule_limit_download.setText(R.string.miner_schedule_limit_no);
					} else {
						String[] down_speed_str = ConvertUtil.convertSpeedMinerRules(scheduleItem.getDownloadSpeedLimit());
						tv_schedule_limit_download.setText(down_speed_str[0]+" "+down_speed_str[1]);
					}
				} else {
					ll_schedule_limit_upload.setVisibility(View.GONE);
					ll_schedule_limit_download.setVisibility(View.GONE);
				}
				if (!isAddNew) {
					if(!scheduleItem.equals(oldScheduleItem)) {
						enableHeaderRightBtn();
						disableDelBtn();
					} else {
						disableHeaderRightBtn();
						enableDelBtn();
					}
				}
			}
		});
		if(!mScheduleMineTypeDlg.isShowing()) {
			mScheduleMineTypeDlg.show();
		}
	}
	
	/**
	 * titleId both sets the dialog title and selects the field. The upload title changes the
	 * upload limit, and any other id changes the download limit.
	 */
	private void showScheduleSpeedLimitDialog(final int titleId, int speed) {
		if(mScheduleSpeedLimitDlg == null) {
			mScheduleSpeedLimitDlg = new ScheduleSpeedLimitDialg(this);
		}
		
		mScheduleSpeedLimitDlg.setTitle(titleId);
		mScheduleSpeedLimitDlg.setSpeedSelected(speed);
		mScheduleSpeedLimitDlg.setBottomBtnListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (titleId == R.string.miner_schedule_limit_upload) {
					scheduleItem.setUploadSpeedLimit(mScheduleSpeedLimitDlg.getSpeedSelected());
					if (scheduleItem.getUploadSpeedLimit() >= UbusScheduleItem.MINE_UNLIMIT_SPEED) {
						tv_schedule_limit_upload.setText(R.string.miner_schedule_limit_no);
					} else {
						String[] up_speed_str = ConvertUtil.convertSpeedMinerRules(scheduleItem.getUploadSpeedLimit());
						tv_schedule_limit_upload.setText(up_speed_str[0]+" "+up_speed_str[1]);
					}
				} else {
					scheduleItem.setDownloadSpeedLimit(mScheduleSpeedLimitDlg.getSpeedSelected());
					if (scheduleItem.getDownloadSpeedLimit() >= UbusScheduleItem.MINE_UNLIMIT_SPEED) {
						tv_schedule_limit_download.setText(R.string.miner_schedule_limit_no);
					} else {
						String[] down_speed_str = ConvertUtil.convertSpeedMinerRules(scheduleItem.getDownloadSpeedLimit());
						tv_schedule_limit_download.setText(down_speed_str[0]+" "+down_speed_str[1]);
					}
				}
				if (!isAddNew) {
					if(!scheduleItem.equals(oldScheduleItem)) {
						enableHeaderRightBtn();
						disableDelBtn();
					} else {
						disableHeaderRightBtn();
						enableDelBtn();
					}
				}
			}
		});
		if(!mScheduleSpeedLimitDlg.isShowing()) {
			mScheduleSpeedLimitDlg.show();
		}
	}
}
