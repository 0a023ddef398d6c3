package com.jalvelio.nxtproject.util.worker;

/**
 * ZWorker.work runs tasks of this type on its executor, off the main thread.
 */
public interface WorkRunnable extends Runnable{
    /*
     * 标记Work的对象
     * 可以使用线程池 执行
     */
}
