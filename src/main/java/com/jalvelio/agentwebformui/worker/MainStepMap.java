package com.jalvelio.agentwebformui.worker;

import java.util.HashMap;

/**
 * 运行在主线程中的 步骤类 Map实现
 */
public abstract class MainStepMap implements DataStepMap {
    /**
     * These key strings match WorkStepMap's, so main-thread and worker steps in one chain read and
     * write the same entries.
     */
    public static final String KEY_INT = "map_int";
    public static final String KEY_RESULT = "map_result";
    public static final String KEY_SUCCESS = "map_success";
    private DataStepMap next;
    private HashMap<String, Object> map;
    private ZWorker worker;

    /**
     * 内部调用业务步骤方法，并在完成后执行下一步操作
     */
    @Override
    public void run() {
        // The work runs before doNext, so anything put in the map here is visible to the next
        // step.
        doSomething(map);
        doNext();
    }

    /**
     * 通过 {@link ZWorker} 执行下一步操作
     */
    @Override
    public void doNext() {
        // For the last step next is null; workStep then matches neither step class and the chain
        // ends.
        worker.workStep(next, map);
    }

    @Override
    public void setNext(DataStepMap step) {
        this.next = step;
    }


    @Override
    public void setData(HashMap<String, Object> map) {
        this.map = map;
    }

    /**
     * 获取 map 对象
     * @return
     */
    public HashMap<String, Object> getData() {
        return map;
    }

    @Override
    public abstract void doSomething(HashMap<String, Object> map);

    /**
     * 设置 {@link ZWorker} 对象
     * @param worker
     */
    @Override
    public void setZWorker(ZWorker worker) {
        this.worker = worker;
    }

    /**
     * 设置相应结果
     * @param o
     */
    public void setResult(Object o) {
        // Needs setData first; the map is shared by the whole chain, so this overwrites any
        // earlier step's result.
        map.put(KEY_RESULT, o);
    }

    /**
     * 获取相应结果
     * @return
     */
    public Object getResult() {
        return map.get(KEY_RESULT);
    }

    /**
     * 设置是否成功
     * @param b
     */
    public void setSuccess(boolean b) {
        map.put(KEY_SUCCESS, b);
    }

    /**
     * 判断当次步骤是否成功
     * @return
     */
    public boolean isSuccess() {
        Boolean b = (Boolean) map.get(KEY_SUCCESS);
        // A missing entry reads as failure.
        return b != null
                ? b
                : false;
    }

    /**
     * 设置一个 int 值，默认的 Key 为 {@link MainStepMap#KEY_INT}
     * @param i
     */
    public void setInt(int i) {
        map.put(KEY_INT, i);
    }

    /**
     * 获取默认 key 存储的 int 值，默认的 key 为 {@link MainStepMap#KEY_INT}
     * @return
     */
    public int getInt() {
        Integer i = (Integer) map.get(KEY_INT);
        // -1 means no int was stored, so a stored -1 cannot be told apart from none.
        return i != null
                ?i
                :-1;
    }
}
