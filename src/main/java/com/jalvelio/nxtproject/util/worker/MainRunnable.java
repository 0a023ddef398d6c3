package com.jalvelio.nxtproject.util.worker;

/**
 * ZWorker.work posts tasks of this type to the main looper.
 */
public interface MainRunnable extends Runnable{
    /*
     * 标记对象
     * 可以放到主线程 post执行
     */
}
