package com.taltaria.demo.util.timer;

/**
 * 计时器
 */
public class Timer {
    // 记录秒数
    private int sec = 0;
    // 是否在计时
    private boolean isTiming = true;

    // 开始计时
    public void startTiming() {

        // Calling start again without stop leaves the old thread running, and both increment sec.
        sec = 0;
        isTiming = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    // isTiming is not volatile, so the worker may not see stopTiming promptly.
                    while (isTiming) {
                        sleep(1000);
                        sec++;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // 结束计时
    public void stopTiming() {
        isTiming = false;
    }

    //判断是否已达到时间（3分钟）
    public boolean judge() {
        // 180 seconds, counted in one-second sleeps, so it can drift later than wall time.
        return sec >= 3 * 60;
    }


}
