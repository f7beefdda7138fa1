package com.taltaria.demo.util.timer;

/**
 * 计时器
 */
public class Timer {
    // 记录秒数
    private volatile int sec = 0;
    // 是否在计时
    private volatile boolean isTiming = true;
    // 计时线程
    private Thread thread;

    // 开始计时
    public void startTiming() {

        // Starting again ends the old thread, so only one thread increments sec.
        if (thread != null) {
            thread.interrupt();
        }
        sec = 0;
        isTiming = true;
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    // isTiming is volatile, so the worker sees stopTiming at its next check.
                    while (isTiming) {
                        sleep(1000);
                        sec++;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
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
