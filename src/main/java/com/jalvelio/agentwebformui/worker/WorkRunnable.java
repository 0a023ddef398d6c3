package com.jalvelio.agentwebformui.worker;

/**
 *  子线程 Runanble 的空接口
 *  <P>
 *  实现本接口的 {@link Runnable} 会被放在子线程池中
 */
public interface WorkRunnable extends Runnable {
}
