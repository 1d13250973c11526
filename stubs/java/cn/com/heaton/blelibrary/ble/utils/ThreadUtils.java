// Stand-in for the Android BLE library (cn.com.heaton.blelibrary), written from this app's calls.
package cn.com.heaton.blelibrary.ble.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {
    // submit: one worker, tasks run in order; asyn: a pool, tasks run at once.
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    public static void submit(Runnable task) {
        SERIAL.execute(task);
    }

    public static void asyn(Runnable task) {
        POOL.execute(task);
    }
}
