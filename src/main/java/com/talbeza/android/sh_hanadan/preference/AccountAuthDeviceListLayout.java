/*
 * Shows the registered devices for an account, with a status message and a progress indicator.
 * onFinishInflate caches the message text and progress views. setDeviceList then either attaches
 * an adapter over the response's devices or hides the list and shows a no-device message. Each row
 * displays the device model and its creation time, reparsed and printed as a year/month/day date.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AccountAuthDeviceListLayout extends LinearLayout {
	
	public TextView deviceText;
	public CustomProgressBarLayout progressLayout;
	public RegisteredDeviceListAdapter deviceAdapter;

	public AccountAuthDeviceListLayout(Context context) {
		super(context);
	}

	public AccountAuthDeviceListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		// The views are looked up once after inflation; the other methods assume the inflated
		// layout contains these ids.
		this.deviceText = (TextView)this.findViewById(R.id.unregist_device_text);
		this.progressLayout = (CustomProgressBarLayout)this.findViewById(R.id.unregist_device_progress);
	}
	public void setDeviceList(AccountAuthConnection.ListDevicesResponseData deviceList) {
		ListView listView = this.findViewById(R.id.unregist_device_list);
		// deviceList and its devices list must be non-null. An empty list hides the ListView,
		// keeping its space, and switches the text to the no-device message.
		if (deviceList.devices.size() > 0) {
			deviceAdapter = new RegisteredDeviceListAdapter(this.getContext(), deviceList.devices);
			listView.setAdapter(deviceAdapter);
			this.deviceText.setText(R.string.signin_msg_ask_unregist_device);
		} else {
			listView.setVisibility(View.INVISIBLE);
			this.deviceText.setText(R.string.signin_msg_no_registered_device);
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		ListView listView = this.findViewById(R.id.unregist_device_list);
		listView.setOnItemClickListener(listener);
	}
	
	public void setProgressVisibility(int visibility) {
		// Any value other than VISIBLE, GONE included, maps to INVISIBLE, so the progress view
		// always keeps its space.
		if (visibility == View.VISIBLE) {
			this.progressLayout.setVisibility(View.VISIBLE);	
		} else {
			this.progressLayout.setVisibility(View.INVISIBLE);
		}		
	}

	public class RegisteredDeviceListAdapter extends BaseAdapter {

		public final LayoutInflater inflater;
		/**
		 * The adapter keeps the list it was given, and the start-date label is read once when it
		 * is built.
		 */
		public final ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> devices;
		public final String startingDateLabel;

		public RegisteredDeviceListAdapter(Context context, ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> deviceList){

			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			devices = deviceList;
			startingDateLabel = AccountAuthDeviceListLayout.this.getResources().getString(R.string.signin_text_listitem_starting_date);
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int pos) {
			return devices.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The item id is simply the row position.
			return pos;
		}
		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {

			View listItem = view;
			// Reuses the recycled row when one is given and inflates a new one only otherwise.
			if (listItem == null) {
				listItem = inflater.inflate(R.layout.accountauth_list_device_listitem, null);
			}

			AccountAuthConnection.ListDevicesResponseData.RegisteredDevice device = devices.get(pos);

			TextView topText = listItem.findViewById(R.id.list_device_text_upper);
			if (topText != null) {
				topText.setText(device.deviceModel);
			}

			TextView bottomText = listItem.findViewById(R.id.list_device_text_lower);
			if (bottomText != null) {
				SimpleDateFormat srcFmt = DateUtils.DEFAULT_FORMAT;
				// The pattern prints the full year, at least three digits, then a two-digit month
				// and day, separated by slashes.
				SimpleDateFormat dstFmt = new SimpleDateFormat("yyy/MM/dd");
				try {
					bottomText.setText(startingDateLabel + dstFmt.format(srcFmt.parse(device.createdAt)));
				} catch (ParseException e) {
					e.printStackTrace();
					bottomText.setText("error");
				}
			}

			return listItem;
		}
	}
	
}
