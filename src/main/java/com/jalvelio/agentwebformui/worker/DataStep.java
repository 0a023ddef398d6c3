/*
 * Declares a Runnable step that carries a Bundle and can be chained to a following step.
 */
package com.jalvelio.agentwebformui.worker;

import android.os.Bundle;

/**
 * 带数据的步骤类
 * <P>
 * {@link ZWorker} 中无法使用
 */
public interface DataStep extends Runnable {
    @Override
    void run();

    void doNext();
    void setNext(DataStep step);
    void setData(Bundle bundle);
    void doSomething(Bundle bundle);
}
