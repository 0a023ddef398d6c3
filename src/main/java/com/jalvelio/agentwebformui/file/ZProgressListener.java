package com.jalvelio.agentwebformui.file;

public interface ZProgressListener {

    /**
     * 进度发生改变
     *
     * @param progress  当前进度
     * @param maxnumb   最大进度
     */
    public void onProgressChange(long progress, long maxnumb);
}
