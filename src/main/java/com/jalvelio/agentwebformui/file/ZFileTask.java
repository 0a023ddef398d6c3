package com.jalvelio.agentwebformui.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 *
 * 写文件任务并通过回调返回进度
 */
public class ZFileTask {
    private ZProgressChanger progressChanger = new ZProgressChanger(null, null, null, 0);
    private ZProgressListener progressListener;
    /**
     * 创建一个ZFileTask对象
     */
    public ZFileTask(){
        progressChanger = new ZProgressChanger(null, null, null, 0);
    }

    /**
     * 写文件
     *
     * @param inputStream   数据流
     * @param targetFile    目标文件
     * @param maxLenght     数据的总长度（如果为-1，则不会回调）
     * @param zpl           回调外部函数
     * @param append        true:从目标文件的结尾写；false:清空文件写
     * @return return true：成功复制；false：复制失败
     */
    public boolean writeFileWithStream(InputStream inputStream, File targetFile, long maxLenght, ZProgressListener zpl, boolean append) {
        return writeFileWithStream(inputStream, targetFile, maxLenght, zpl, append, 0);
    }

    /**
     * 写文件
     *
     * @param inputStream   数据流
     * @param targetFile    目标文件
     * @param maxLenght     数据的总长度（如果为-1，则不会回调）
     * @param zpl           回调外部函数
     * @param append        true:从目标文件的结尾写；false:清空文件写
     * @param maxbuff       上次读数据的总长度
     * @return return true:成功复制；false:复制失败
     */
    public boolean writeFileWithStream(InputStream inputStream, File targetFile, long maxLenght, ZProgressListener zpl, boolean append, long maxbuff) {
        return writeFileWithStream(inputStream, targetFile, maxLenght, zpl, append, maxbuff, true);
    }

    /**
     * 写文件
     *
     * @param inputStream   数据流
     * @param targetFile    目标文件
     * @param maxLenght     数据的总长度（如果为-1，则不会回调）
     * @param zpl           回调外部函数
     * @param append        true:从目标文件的结尾写；false:清空文件写
     * @param maxbuff       上次读数据的总长度
     * @param isclear       是否清除流与回调
     * @return return true:成功复制；false:复制失败
     */
    public boolean writeFileWithStream(InputStream inputStream, File targetFile, long maxLenght, ZProgressListener zpl, boolean append, long maxbuff, boolean isclear) {
        if (inputStream == null || targetFile == null) return false;
        try {
            // 如果目标文件不存在
            if (!targetFile.exists() && !targetFile.createNewFile()) return false;
            // 创建文件输出流对象
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile, append);
            progressChanger.setZProgressLinstener(zpl,true);
            progressChanger.setInputStream(inputStream);
            progressChanger.setOutputStream(fileOutputStream);
            progressChanger.setMaxLenght(maxLenght);
            boolean result = progressChanger.start(maxbuff);
            if (isclear) { progressChanger.clear(); }
            return result;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            progressChanger.clear();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            progressChanger.clear();
            return false;
        }
    }

    /**
     * 取消当前的任务（取消后会令writeFileWithStream返回false）
     */
    public void cancel() {
        progressChanger.cancel();
    }

    /**
     * 更新当前的回调函数
     *
     * @param zpl   回调函数
     * @param cover true:覆盖原有回调；false:在基础上添加
     */
    public void updataProgressLinstener(ZProgressListener zpl, boolean cover) {
        if (progressChanger.isCancel()) progressChanger.setCancel(false);
        progressChanger.setZProgressLinstener(zpl,cover);
    }


    @Override
    public String toString() {
        return "ZFileTask [zpc=" + progressChanger + ", zpl=" + progressListener + "]";
    }

    // 静态方法

    /**
     * 写文件
     *
     * @param inputStream   数据流
     * @param targetFile    目标文件
     * @param maxLenght     数据的总长度（如果为-1，则不会回调）
     * @param zpl           回调外部函数
     * @param append        true:从目标文件的结尾写；false:清空文件写
     * @param isClear       是否清除流与回调
     * @return return true:成功复制；false:复制失败
     */
    public static boolean writeFile(InputStream inputStream, File targetFile, long maxLenght, ZProgressListener zpl, boolean append, boolean isClear) {
        return new ZFileTask().writeFileWithStream(inputStream, targetFile, maxLenght, zpl, append, 0, isClear);
    }

    /**
     * 写文件
     *
     * @param inputStream   数据流
     * @param targetFile    目标文件
     * @param maxLenght     数据的总长度（如果为-1，则不会回调）
     * @param zpl           回调外部函数
     * @param append        true:从目标文件的结尾写；false:清空文件写
     * @return return true:成功复制；false：复制失败
     */
    public static boolean writeFile(InputStream inputStream, File targetFile, long maxLenght, ZProgressListener zpl, boolean append) {
        return new ZFileTask().writeFileWithStream(inputStream, targetFile, maxLenght, zpl, append);
    }

    /**
     * 把数据流中的数据全部读写到目标文件中
     *
     * @param inputStream   输入流
     * @param targetFile    目标文件
     * @return
     */
    public static boolean writeFile(InputStream inputStream, File targetFile) {
        return writeFile(inputStream, targetFile, -1, null, false);
    }

    /**
     * 写文件
     *
     * @param data          数据
     * @param targetFile    目标文件
     * @param maxLenght     数据的总长度（如果为-1，则不会回调）
     * @param zpl           回调外部函数
     * @param append        true:从目标文件的结尾写；false:清空文件写
     * @return return true:成功复制；false:复制失败
     */
    public static boolean writeFile(byte[] data, File targetFile, long maxLenght, ZProgressListener zpl, boolean append) {
        return writeFile(new ByteArrayInputStream(data), targetFile, maxLenght, zpl, append);
    }

    /**
     * 覆盖写入文件
     *
     * @param data   数据
     * @param targetFile    目标文件
     * @return
     */
    public static boolean writeFile(byte[] data, File targetFile) {
        return writeFile(data, targetFile, -1, null, false);
    }

    /**
     * 通过File获取Byte数据
     *
     * @param file 文件句柄
     * @return
     */
    public static byte[] getBytes(File file) {
        try {
            // 获取文件输入流
            InputStream inputStream = new FileInputStream(file);
            // 字节数组输出流
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // 创建复制数据对象
            ZProgressChanger zpc = new ZProgressChanger(inputStream, outputStream);
            // 写入文件
            zpc.start();
            // 获取内容
            byte[] data = outputStream.toByteArray();
            // 清空资源
            zpc.clear();
            // 返回Byte数据
            return data;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 通过指定的编码获取文件的文本
     *
     * @param file
     * @param encoding
     * @return
     */
    public static String getStr(File file, String encoding) {
        InputStreamReader inr = null;
        CharArrayWriter tempStream = null;
        try {
            inr = new InputStreamReader(new FileInputStream(file), encoding);

            tempStream = new CharArrayWriter();

            char[] c = new char[1024];
            int i;
            while ((i = inr.read(c)) != -1) {
                tempStream.write(c, 0, i);
                tempStream.flush();
            }
            inr.close();
            tempStream.close();
            return tempStream.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } finally {
            if (inr != null) {
                try {
                    inr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tempStream != null) {
                tempStream.close();
            }
        }
    }

    /**
     * 用utf-8编码形式读取内容
     *
     * @param file
     * @return
     */
    public static String getStr(File file) {
        return getStr(file, "utf-8");
    }

    /**
     * 复制文件
     *
     * @param sourceFile    源文件
     * @param targetFile    目标文件
     * @return
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        ZProgressChanger zpc = null;
        try {
            // 获取源文件输入流
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            // 获取目标文件输出流
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            // 创建复制数据对象
            zpc = new ZProgressChanger(fileInputStream, fileOutputStream);
            // 复制数据
            boolean outData = zpc.start();
            // 清空资源
            zpc.clear();

            return outData;
        } catch (Exception e) {
            e.printStackTrace();
            if (zpc != null) zpc.clear();
            return false;
        }
    }
}
