// Stand-in for the host platform's thread pools (kd.bos), written for this build.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pools of daemon threads named after the pool. The host (a test) can wait until no task handed to
 * any pool is left running.
 */
public class ThreadPools {
    private static final AtomicInteger PENDING = new AtomicInteger();

    /** Waits until every task handed to the pools has ended; false if some still run after the timeout. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (PENDING.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static Runnable counted(Runnable task) {
        PENDING.incrementAndGet();
        return () -> {
            try {
                task.run();
            } finally {
                PENDING.decrementAndGet();
            }
        };
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return newCachedThreadPool(name, 1, Runtime.getRuntime().availableProcessors());
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        return wrap(executor);
    }

    /** Runs the task once on a new daemon thread. */
    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(counted(task), name);
        t.setDaemon(true);
        t.start();
    }

    private static ThreadPool wrap(ExecutorService executor) {
        return new ThreadPool() {
            @Override
            public void execute(Runnable task) {
                executor.execute(counted(task));
            }

            @Override
            public <T> Future<T> submit(Callable<T> task) {
                PENDING.incrementAndGet();
                return executor.submit(() -> {
                    try {
                        return task.call();
                    } finally {
                        PENDING.decrementAndGet();
                    }
                });
            }
        };
    }
}
