/*
 * Abstract background step in a data-passing chain: ZWorker links the steps, gives each its
 * ZWorker and the shared map, and runs this one on its executor. run calls doSomething and then
 * doNext, which hands the same map to the next step, so values stored through setResult,
 * setSuccess or setInt are seen downstream.
 */
package com.jalvelio.agentwebformui.worker;

import java.util.HashMap;

/**
 * 运行在子线程中的 步骤类 Map实现
 */
public abstract class WorkStepMap implements DataStepMap {
    /**
     * These key strings equal MainStepMap's, so main-thread and background steps in one chain read
     * each other's values.
     */
    public static final String KEY_INT = "map_int";
    public static final String KEY_RESULT = "map_result";
    public static final String KEY_SUCCESS = "map_success";
    private DataStepMap next;
    private HashMap<String, Object> map;
    private ZWorker worker;

    /**
     * 内部调用 {@link WorkStepMap#doSomething(HashMap)}方法，并在完成后执行下一步操作
     */
    @Override
    public void run() {
        doSomething(map);
        doNext();
    }

    @Override
    public void doNext() {
        // On the last step next is null, so neither instanceof branch in ZWorker.workStep matches
        // and the chain ends there.
        worker.workStep(next,map);
    }

    @Override
    public void setNext(DataStepMap step) {
        this.next = step;
    }

    @Override
    public void setData(HashMap<String, Object> map) {
        this.map = map;
    }

    @Override
    public abstract void doSomething(HashMap<String, Object> map);

    @Override
    public void setZWorker(ZWorker worker) {
        this.worker = worker;
    }

    public void setResult(Object o) {
        map.put(KEY_RESULT,o);
    }

    public Object getResult() {
        return map.get(KEY_RESULT);
    }

    public void setSuccess(boolean b) {
        map.put(KEY_SUCCESS,b);
    }

    public boolean isSuccess() {
        Boolean b = (Boolean) map.get(KEY_SUCCESS);
        return b != null
                ? b
                : false;
    }

    public void setInt(int i) {
        map.put(KEY_INT,i);
    }

    public int getInt() {
        Integer i = (Integer) map.get(KEY_INT);
        return i != null
                ?i
                :-1;
    }
}
