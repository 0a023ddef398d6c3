/*
 * Same chain step as MainStepMap, except that ZWorker runs it on its executor instead of the main
 * thread. run passes the shared map to doSomething, then forwards it to the next step. The key
 * constants hold the same strings as MainStepMap's, so background and main-thread steps read each
 * other's results from the one map.
 */
package com.jalvelio.nxtproject.util.worker;

import java.io.Serializable;
import java.util.HashMap;

public abstract class WorkStepMap implements DataStepMap, Serializable {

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
        // The next step is dispatched by its own type, so a chain can switch between the worker
        // and the main thread at each link; a null next ends the chain.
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
        // An absent key gives false.
        if (success != null) return success;
        else return false;
    }

    public void setInt(int a) {
        this.map.put(KEY_INT,a);
    }

     public int getInt() {
        Integer a = (Integer) map.get(KEY_INT);
        // An absent key gives -1.
        if (a != null) return  a;
        else return -1;
    }

    @Override
    public abstract void doSomething(HashMap<String,Object> map);
}
