package com.mob.elp;

/**
 * Entry of the push module: holds the listener type that callers register with PushMessageManager.
 */
public class MobELP {

	//推送消息监听器
	public interface PushMessageListener {
		/**
		 * Implementations receive a parsed PushMessage whose unfold may be null.
		 */
		void messageReceived(PushMessage message);
	}
}
