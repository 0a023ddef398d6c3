package com.jalvelio.nxtproject.util.worker;

import android.os.Bundle;

/**
 * A chain step that works on a Bundle. setNext links the step that runs after it.
 */
public interface DataStep extends Runnable{
    /**
     * 主要用来操作数据的
     * @param data 数据
     */
    void doSomething(Bundle data);

    /**
     * 继续做
     */
    void doNext();

    /**
     * 设置下一个
     * @param next 下一个流程
     */
    void setNext(DataStep next);

    /**
     * 设置数据
     * @param data 具体的数据
     */
    void setData(Bundle data);
}
