package com.jalvelio.agentwebformui.worker;

/**
 * 主线程{@link Runnable}的空接口
 * <P>
 * 实现本接口的 {@link Runnable}会被放在主线程中运行
 */
public interface MainRunnable extends Runnable {

}
