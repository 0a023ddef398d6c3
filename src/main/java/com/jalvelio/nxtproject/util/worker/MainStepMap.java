/*
 * Base for a chain step whose work runs on the main thread, since ZWorker posts any MainStepMap
 * through its main Handler. run calls the subclass's doSomething with the shared map, then hands
 * that same map to the next step through the worker. The helpers read and write fixed keys in the
 * map, so steps pass results along it.
 */
package com.jalvelio.nxtproject.util.worker;

import java.io.Serializable;
import java.util.HashMap;

public abstract class MainStepMap implements DataStepMap , Serializable{

    /**
     * The single map created by workStepMap and passed to every step in the chain, shared rather
     * than copied.
     */
    private HashMap<String,Object> map;
    private DataStepMap next;

    private ZWorker worker;

    @Override
    public void run() {
        doSomething(map);
        doNext();
    }

    @Override
    public void doNext() {
        // For the last step next is null, so workStep matches neither step type and the chain
        // ends. setZWorker must come first, which workStepMap does.
        worker.workStep(next,map);
    }

    @Override
    public void setNext(DataStepMap next) {
        this.next = next;
    }

    @Override
    public void setData(HashMap<String, Object> map) {
        this.map = map;
    }

    public HashMap<String, Object> getData() {
        return map;
    }

    @Override
    public void setZWorker(ZWorker worker) {
        this.worker = worker;
    }






    //初始化结果
    public static final String KEY_RESULT = "map_result";
    //初始化成功/失败
    public static final String KEY_SUCCESS = "map_success";
    //初始化int
    public static final String KEY_INT = "map_int";

    public void setResult(Object result) {
        map.put(KEY_RESULT,result);
    }

    public Object getResult() {
        return map.get(KEY_RESULT);
    }

    public void setSuccess(boolean isSuccess) {
        this.map.put(KEY_SUCCESS,isSuccess);
    }

    public boolean isSuccess() {
        Boolean success = (Boolean) map.get(KEY_SUCCESS);
        // A missing key reads as false.
        if (success != null) return success;
        else return false;
    }

    public void setInt(int a) {
        this.map.put(KEY_INT,a);
    }

    public int getInt() {
        Integer a = (Integer) map.get(KEY_INT);
        // A missing key reads as -1, so a stored -1 cannot be told apart from an unset value.
        if (a != null) return  a;
        else return -1;
    }

    @Override
    public abstract void doSomething(HashMap<String,Object> map);
}
