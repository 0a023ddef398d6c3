package com.jalvelio.nxtproject.util.worker;

import java.util.HashMap;

/**
 * A chain step that shares one HashMap with the other steps. ZWorker sets the next step, the
 * worker and the data, so a step only implements doSomething.
 */
public interface DataStepMap extends Runnable{
    /**
     * 主要用来操作数据的
     * @param map 数据
     */
    void doSomething(HashMap<String,Object> map);

    /**
     * 继续做
     */
    void doNext();

    /**
     * 设置下一个
     * @param next 下一个流程
     */
    void setNext(DataStepMap next);

    /**
     * 设置数据
     * @param map 具体的数据
     */
    void setData(HashMap<String,Object> map);



    /**
     * 设置ZWorker 这个不用设置 自动添加
     * @param worker 这个不用了解
     */
    void setZWorker(ZWorker worker);
}
