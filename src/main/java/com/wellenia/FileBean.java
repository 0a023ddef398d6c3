/*
 * Describes one file part of a multipart upload: the form field name, the file, and the request
 * body that supplies the part's content.
 */
package com.wellenia;

import java.io.File;
import java.io.Serializable;

/**
 * 文件上传的 Bean
 */

public class FileBean implements Serializable {

    /**
     * RetrofitUtil's uploads read only the file's name, which becomes the part's filename; the
     * bytes come from progressRequestBody.
     */
    private File file;//文件
    private String name;//文件对应的 请求体的 key

    private ProgressRequestBody progressRequestBody; //文件请求体

    public FileBean(String name, File file, ProgressRequestBody progressRequestBody) {
        this.name = name;
        this.file = file;
        this.progressRequestBody = progressRequestBody;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public ProgressRequestBody getProgressRequestBody() {
        return progressRequestBody;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgressRequestBody(ProgressRequestBody progressRequestBody) {
        this.progressRequestBody = progressRequestBody;
    }
}
