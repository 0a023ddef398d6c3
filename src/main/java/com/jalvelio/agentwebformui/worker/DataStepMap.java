package com.jalvelio.agentwebformui.worker;

import java.util.HashMap;

/**
 * 带数据步骤的 Map 实现类
 */
public interface DataStepMap extends Runnable {
    /**
     * 继承自 Runnable
     */
    @Override
    void run();

    /**
     * 执行下一步
     */
    void doNext();

    /**
     * 设置下一步
     * @param step
     */
    void setNext(DataStepMap step);

    /**
     * 设置要传递的数据
     * @param map
     */
    void setData(HashMap<String, Object> map);

    /**
     * 需要实现的业务步骤方法
     * @param map
     */
    void doSomething(HashMap<String, Object> map);

    /**
     * 设置 ZWorker 对象
     * @param worker
     */
    void setZWorker(ZWorker worker);
}
