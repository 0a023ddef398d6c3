package com.jalvelio.agentwebformui.worker;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs Runnables on the main thread or a thread pool depending on their marker interface, and
 * chains steps.
 */
public class ZWorker {
    /**
     * Shared instance with a cached pool; the build methods create separate workers with their own
     * pools.
     */
    public static ZWorker instance = new ZWorker();
    public static final int MAX_SIZE = 10;
    private Executor exec = Executors.newCachedThreadPool();
    private Handler main = new Handler(Looper.getMainLooper());    // 保证主线程 handler 再工作，且在主线程中工作

    private ZWorker () {
    }

    /**
     * 替换成线程池执行器
     * @param exec 线程池执行器
     * @return 对象自身，可链式调用
     */
    public ZWorker setExec(Executor exec) {
        // Later tasks use the new executor; the previous one is not shut down here.
        this.exec = exec;
        return this;
    }

    /**
     * 获取当前 Workder 使用的线程池
     * @return 线程池
     */
    public Executor getExec() {
        return exec;
    }

    /**
     * Work的构建方法，可传入自定义的线程池
     * @param exec 自定义线程池
     * @return ZWork 对象
     */
    public static ZWorker build(Executor exec) {
        return new ZWorker().setExec(exec);
    }

    /**
     * Work的构建方法，可传入线程池中的核心线程数
     * @param corePoolSize 核心线程数
     * @return ZWork 对象
     */
    public static ZWorker build(int corePoolSize) {
        // corePoolSize must be positive, otherwise newFixedThreadPool throws
        // IllegalArgumentException.
        ExecutorService exec = Executors.newFixedThreadPool(corePoolSize);
        return new ZWorker().setExec(exec);
    }

    /**
     * Work的构建方法，默认线程池中的核心线程数为 {@link ZWorker#MAX_SIZE}
     * @return
     */
    public static ZWorker build() {
        ExecutorService exec = Executors.newFixedThreadPool(MAX_SIZE);
        return new ZWorker().setExec(exec);
    }


    /**
     * Work的构建方法，默认使用缓存线程池
     * @return
     */
    public static ZWorker buildCachePool() {
        ExecutorService exec = Executors.newCachedThreadPool();
        return new ZWorker().setExec(exec);
    }

    /**
     * 单个任务执行
     * @param runnable
     */
    public void work(Runnable runnable) {
        // MainRunnable is checked first, so a Runnable implementing both marker interfaces runs on
        // the main thread.
        if(runnable instanceof MainRunnable) {
            main.post(runnable);
        } else if(runnable instanceof WorkRunnable){
            exec.execute(runnable);
        } else {
            // 如果传入的是未明类型的 Runnable，
            // 则默认运行在主线程
            main.post(runnable);
        }

    }

    /**
     * 同时发起多个任务
     * @param runnables
     */
    public void work(Runnable... runnables) {
        for (Runnable runnable : runnables) {
            work(runnable);
        }
    }


    /**
     * 有序执行步骤队列List
     * @param steps
     */
    public void workStep(Step... steps) {
        //串联steps
        for (int i=0;i<steps.length;i++) {
            Step step = steps[i];
            // Only the link to the following step is set; each Step must start the next one itself
            // through doNext.
            if(i != steps.length-1) {
                // 不是最后一个
                step.setNext(steps[i+1]);
            }
        }
        // Empty input starts nothing.
        if(steps.length > 0) {
            work(steps[0]);
        }
    }

    /**
     * 有顺序和数据的 Runnable
     * @param step
     */
    protected void workStep(DataStepMap step, HashMap<String, Object> data) {
        // A null step or any other DataStepMap type is silently dropped; this is how a chain stops
        // after its last step.
        if(step instanceof MainStepMap) {
            step.setData(data);
            main.post(step);
        } else if (step instanceof WorkStepMap) {
            step.setData(data);
            exec.execute(step);
        }
    }

    /**
     * 有序执行步骤，并且可传递数据
     * <P>
     * 此方法可以传入执行步骤，
     * 但是步骤的执行需要参考 {@link MainStepMap} 和 {@link WorkStepMap}，
     * 比较繁琐
     * @param steps 步骤
     */
    public void workStepMap(DataStepMap... steps) {
        // 存储数据
        HashMap<String, Object> data = new HashMap<>();
        //串联steps
        for (int i=0;i<steps.length;i++) {
            DataStepMap step = steps[i];
            // Every step needs this worker because doNext in both step classes calls
            // worker.workStep.
            step.setZWorker(this);
            if(i != steps.length-1) {
                // 不是最后一个
                step.setNext(steps[i+1]);
            }
        }
        if(steps.length > 0) {
            // One map per call is shared by all steps in order; chains from separate calls do not
            // see each other's data.
            workStep(steps[0],data);
        }
    }

    /**
     * 有序执行步骤，并且可传递数据
     * <P>
     * 此方法可以传入执行步骤，
     * 但是步骤的执行需要参考 {@link MainStepMap} 和 {@link WorkStepMap}，
     * 比较繁琐
     * @param steps 步骤
     */
    public void workStepMap(List<DataStepMap> steps) {
        // 存储数据
        HashMap<String, Object> data = new HashMap<>();
        //串联steps
        for (int i=0;i<steps.size();i++) {
            DataStepMap step = steps.get(i);
            step.setZWorker(this);
            if(i != steps.size()-1) {
                // 不是最后一个
                step.setNext(steps.get(i+1));
            }
        }
        if(steps.size() > 0) {
            workStep(steps.get(0),data);
        }
    }
}
