/*
 * Maps a user's custom event history entry from JSON: its created_at time and an event_reward
 * object holding a result_code string.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class CoinUserEventHistory
{
	public class EventReward
	{
		@SerializedName("result_code")
		private String resultCode;
	}

	@SerializedName("created_at")
	private Date createdAt;

	@SerializedName("event_reward")
	private EventReward eventReward;
}
