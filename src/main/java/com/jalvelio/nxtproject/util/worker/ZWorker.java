/*
 * Dispatches Runnables and linked step chains either to the main thread, through a Handler on the
 * main Looper, or to an Executor. work chooses the target by marker interface. workStep and
 * workStepMap link the steps with setNext and start only the first; each step then hands off to
 * its successor. The shared instance uses a cached thread pool, and the build methods create
 * separate workers with their own executors.
 */
package com.jalvelio.nxtproject.util.worker;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZWorker {
    //默认
    public static final int MAX_SIZE = 10;

    /**
     * Global instance with a cached thread pool; the build methods create other instances instead
     * of changing this one.
     */
    public static ZWorker instance = new ZWorker();

    private Executor exec;

    /**
     * Bound to the main Looper, so everything posted here runs on the UI thread, whichever thread
     * calls work.
     */
    private Handler main;

    //私有构造器 全局单例.没有什么特殊的参数
    private ZWorker() {
        this.exec = Executors.newCachedThreadPool();
        this.main = new Handler(Looper.getMainLooper());
    }

    public ZWorker setExec(Executor exec) {
        this.exec = exec;
        return this;
    }

    public Executor getExec() {
        return exec;
    }

    public static ZWorker build(Executor exec) {
        return new ZWorker().setExec(exec);
    }

    public static ZWorker build(int max_size) {
        // A fixed pool runs at most max_size tasks at once; later tasks wait in its queue.
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(max_size);
        return new ZWorker().setExec(newFixedThreadPool);
    }

    public static ZWorker build() {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(MAX_SIZE);
        return new ZWorker().setExec(newFixedThreadPool);
    }

    //如果出现线程并发能力不够的情况 可调用此方法 暴力获取线程池
    public static ZWorker buildCachePool() {
        ExecutorService newFixedThreadPool = Executors.newCachedThreadPool();
        return new ZWorker().setExec(newFixedThreadPool);
    }

    /*线程调用*/




    /**
     * 执行任务
     *
     * @param runnable Runnable无检查异常 类型的方法
     */
    public void work(Runnable runnable) {
        // MainRunnable is checked first, so a Runnable implementing both markers goes to the main
        // thread.
        if (runnable instanceof MainRunnable) {
            //标记是主线程
            main.post(runnable);
        } else if (runnable instanceof WorkRunnable) {
            //标记是Worker
            exec.execute(runnable);
        } else {
            // Unmarked Runnables also go to the main thread.
            main.post(runnable);
        }
    }

    /**
     * 批量执行点任务
     *
     * @param runnables 需要执行的任务
     */
    public void work(Runnable... runnables) {
        for (Runnable runnable : runnables) {
            work(runnable);
        }
    }

    //链式任务
    /*TODO  Step操作*/

    public void workStep(Step... steps) {
        for (int i = 0; i < steps.length; i++) {
            Step step = steps[i];
            // Every step except the last gets the following one as next. Only the first is
            // dispatched here, and the rest run as each step continues.
            if (i != steps.length - 1) {
                step.setNext(steps[i + 1]);
            }

        }
        if (steps.length > 0) {
            Step step = steps[0];
            work(step);
        }
    }

    /*TODO  DataStepMap操作*/

    public void workStepMap(DataStepMap... steps) {
        // A fresh map for each chain, shared by all its steps.
        HashMap<String,Object> data = new HashMap<>();
        for (int i = 0; i < steps.length; i++) {
            DataStepMap step = steps[i];
            // Each step gets this worker, so its doNext dispatches through the same executor and
            // Handler.
            step.setZWorker(this);
            if (i != steps.length - 1) {
                step.setNext(steps[i + 1]);
            }
        }
        if (steps.length > 0) {
            DataStepMap step = steps[0];
            workStep(step, data);
        }
    }
    public void workStepMap(List<DataStepMap> steps) {
        HashMap<String,Object> data = new HashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            DataStepMap step = steps.get(i);
            step.setZWorker(this);
            if (i != steps.size() - 1) {
                step.setNext(steps.get(i + 1));
            }
        }
        if (steps.size() > 0) {
            DataStepMap step = steps.get(0);
            workStep(step, data);
        }
    }

    protected void workStep(DataStepMap step, HashMap<String,Object> data) {
        // setData comes before dispatch, so the map is in place when run executes. A step that is
        // neither a MainStepMap nor a WorkStepMap, or is null, is skipped.
        if (step instanceof MainStepMap) {
            step.setData(data);
            main.post(step);
        } else if (step instanceof WorkStepMap) {
            step.setData(data);
            exec.execute(step);
        }
    }


}
