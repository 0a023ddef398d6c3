package com.jalvelio.nxtproject.util.worker;

/**
 * A plain chain step with no data. setNext names the step that runs after it.
 */
public interface Step extends Runnable{

    /**
     * 主要用来操作数据的
     */
    void doSomething();

    /**
     * 继续做
     */
    void doNext();

    /**
     * 设置下一个
     * @param next 下一个流程
     */
    void setNext(Step next);

}
