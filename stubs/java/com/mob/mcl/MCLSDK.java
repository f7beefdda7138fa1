// Stand-in for com.mob.mcl.MCLSDK (not served by any registry): only the listener type a push channel calls; it sends nothing.
package com.mob.mcl;

import android.os.Bundle;

public class MCLSDK {

    public interface ELPMessageListener {
        // 返回 true 表示消息已消费
        boolean messageReceived(Bundle data);
    }
}
