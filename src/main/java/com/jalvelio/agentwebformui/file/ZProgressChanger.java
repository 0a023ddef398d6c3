/*
 * Copies everything from one stream into another in fixed-size chunks and reports the running byte
 * count to a set of listeners. A caller sets the streams, the expected total and the listeners,
 * calls start, and then calls clear to close both streams, because start never closes them. The
 * volatile cancel flag lets another thread stop a copy between chunks, and it stays set until
 * setCancel(false) is called.
 */
package com.jalvelio.agentwebformui.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * 流进度转换器（通过监听流的写入大小反馈写入流的进度）
 */
public class ZProgressChanger {

    /** 缓冲器最大的字节数 */
    private int maxBufferLenght = 1024;

    /** 监听器容器 */
    private HashSet<ZProgressListener> listeners  = new HashSet<>();
    /** 输入流 */
    private InputStream inputStream;
    /** 输出流 */
    private OutputStream outputStream;
    /** 流写的最大数据 */
    private long maxLenght;
    /** 是否取消 */
    private volatile boolean isCancel;

    /**
     * 创建一个ZProgressChanger对象
     *
     * @param zpl   回调函数
     * @param ipt   输入流
     * @param opt   输出流
     * @param ml    传输的最大数据
     */
    public ZProgressChanger(ZProgressListener zpl, InputStream ipt, OutputStream opt, long ml) {
        this.inputStream = ipt;
        this.outputStream = opt;
        this.maxLenght = ml;
        // A null listener is stored as it is, which is why start skips null entries.
        listeners.add(zpl);
    }

    /**
     * 创建一个ZProgressChanger对象
     *
     * @param ipt   输入流
     * @param opt   输出流
     */
    public ZProgressChanger(InputStream ipt, OutputStream opt) {
        this(null, ipt, opt, 0);
    }

    /**
     * 开始写数据
     *
     * @return return true:成功复制；false:复制失败
     */
    public boolean start() {
        return start(0);
    }

    /**
     * 开始写数据
     *
     * @param maxbuff   上次读取文件的最大位置
     * @return return true:成功复制；false:复制失败
     */
    public boolean start(long maxbuff) {
        // 判断流是否存在
        if (inputStream == null || outputStream == null) return false;
        // 创建新的字节流
        byte[] buff = new byte[maxBufferLenght];
        // 读取数据
        int tmpLenght = 0;
        // Progress is reported only when a total is known (nonzero), the starting offset does not
        // exceed it and the set holds at least one entry. With a total of -1 and an offset of 0,
        // the test 0 <= -1 fails, so no callbacks are made. A set holding only null still passes
        // the size check.
        try {
            // 判断是否需要返回进度
            boolean isgetProgress = maxLenght != 0
                    && maxbuff <= maxLenght
                    && listeners != null
                    && listeners.size() > 0;

            // 读取数据
            while ((tmpLenght = inputStream.read(buff)) != -1) {
                // 取消操作
                if (isCancel) return false;
                // 增加写数据
                outputStream.write(buff, 0, tmpLenght);
                // Each chunk is flushed before progress is reported, so listeners see counts
                // already handed to the output stream. With an offset of 0, a total of 3000 and
                // reads of 1024, 1024 and 952 bytes, listeners receive 1024, 2048 and 3000.
                outputStream.flush();
                // 总字节数增加
                maxbuff += tmpLenght;
                // 返回进度
                if(isgetProgress){
                    for (ZProgressListener zpl : listeners) {
                        if(zpl==null){ continue; }
                        zpl.onProgressChange(maxbuff ,maxLenght);
                    }
                }
            }
            // 返回成功
            return true;
        } catch (IOException e) {
            // An I/O failure or a cancel leaves both streams open, so the caller still has to call
            // clear.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 关闭输入流与输出流
     */
    public void clear() {
        try {
            // Each stream is closed in its own try, so a failure while closing the input does not
            // skip the output; the fields still hold their references after closing.
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // GS

    /**
     * 最大缓冲区的大小
     *
     * @return
     */
    public int getMaxBufferLenght() {
        return maxBufferLenght;
    }

    /**
     * 获取输入流
     *
     * @return
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * 获取输出流
     *
     * @return
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * 读写数据的最大值
     *
     * @return
     */
    public long getMaxLenght() {
        return maxLenght;
    }

    /**
     * 最大缓冲区的大小
     *
     * @param maxBufferLenght
     */
    public void setMaxBufferLenght(int maxBufferLenght) {
        this.maxBufferLenght = maxBufferLenght;
    }

    /**
     * 获取监听器
     *
     */
    public HashSet<ZProgressListener> getZProgressLinsteners() {
        // Returns the live set, so changes made through it affect later start calls.
        return listeners;
    }

    /**
     * 添加监听器
     *
     * @param zpl
     * @param cover true ? 覆盖
     */
    public void setZProgressLinstener(ZProgressListener zpl, boolean cover) {
        // Because the listeners are held in a HashSet, adding one that is already present has no
        // effect.
        if (cover) {
            listeners.clear();
            listeners.add(zpl);
        } else {
            listeners.add(zpl);
        }
    }

    /**
     * 清除所有回调
     */
    public void clearLinsteners(){
        listeners.clear();
    }

    /**
     * 输入流
     *
     * @param inputStream
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * 输出流
     *
     * @param outputStream
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * 读写数据的最大值
     * 
     * @param maxLenght
     */
    public void setMaxLenght(long maxLenght) {
        this.maxLenght = maxLenght;
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public void cancel(){
        isCancel = true;
    }
}
