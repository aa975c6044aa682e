package com.talbeza.android.sh_hanadan.preference;

// 端末一覧の取得結果を保持してObserverに通知する
public class AccountAuthActivity$DeviceListAsyncTaskExecutor$1 implements AccountAuthConnection.ConnectionResultListener {
	public final AccountAuthActivity.DeviceListAsyncTaskExecutor executor;

	public AccountAuthActivity$DeviceListAsyncTaskExecutor$1(AccountAuthActivity.DeviceListAsyncTaskExecutor executor){
		this.executor = executor;
	}

	@Override
	public void onResult(String requestType, int responseCode, Object result) {
		// The result is cached before notifying, so observers added later get it from addObserver.
		// setChanged is required, or notifyObservers sends nothing; a null result leaves
		// deviceList null.
		executor.deviceList = (AccountAuthConnection.ListDevicesResponseData)result;
		AccountAuthActivity.DeviceListAsyncTaskExecutor.markChanged(executor);
		executor.notifyObservers(executor.deviceList);
		AccountAuthActivity.DeviceListAsyncTaskExecutor.resetChanged(executor);
	}
}
