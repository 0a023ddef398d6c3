package com.jalvelio.agentwebformui.worker;

/**
 * 有序执行步骤的 Runnable
 * <P>
 * 无法传递数据
 */
public interface Step extends Runnable{
    @Override
    void run();

    /**
     * 执行下一步
     */
    void doNext();

    /**
     * 设置下一步任务
     * @param runnable
     */
    void setNext(Step runnable);

    /**
     * 处理当前步骤
     */
    void doSomething();
}
