/*
 * Reads a multipart request in a single doUpload call, which fills fields (values grouped by field
 * name, in arrival order) and files (FileInfo entries), checks each file's size and extension, and
 * records the outcome in ret and errMessage. setValidExtname and setMaxFileSize must be called
 * before doUpload to take effect. writeFile needs doUpload and setSavePath to have run first; it
 * names each file and writes it to disk.
 */
package com.alvavel.kit.util;

import cn.js.fan.util.RandomSecquenceCreator;

import com.cloudwebsoft.framework.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart form: its fields and files, read by commons-fileupload.
 */
public class FileUpload {
    /**
     * The codes doUpload returns and also stores in ret; ret stays 0 until doUpload has run.
     */
    private static final int RET_SUCCESS = 1;
    private static final int RET_FAIL = -1;
    private static final int RET_INVALID_EXT = -3;
    private static final int RET_TOO_LARGE = -4;

    /**
     * Null allows every extension. Entries are compared with the lower-cased extension without its
     * dot, so they must be given in that form.
     */
    private String[] validExtname;
    /**
     * In KB; the default 1024 allows 1,048,576 bytes per file.
     */
    private int maxFileSize = 1024;
    private int ret = 0;
    private String errMessage = "";
    private Hashtable fields = new Hashtable();
    private Vector files = new Vector();
    private String savePath;

    public void setValidExtname(String[] validExtname) {
        this.validExtname = validExtname;
    }

    /**
     * @param maxFileSize the largest file, in KB
     */
    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public int doUpload(ServletContext application, HttpServletRequest request) throws IOException {
        // A request that is not multipart is turned away before anything is parsed.
        if (!ServletFileUpload.isMultipartContent(request)) {
            errMessage = "表单须为multipart/form-data！";
            return ret = RET_FAIL;
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("utf-8");
        // The 1024L makes the product a long, so a large limit such as 3,000,000 KB becomes
        // 3,072,000,000 bytes instead of wrapping around as an int would. The limit applies to
        // each file, not to the whole request.
        upload.setFileSizeMax(maxFileSize * 1024L);
        try {
            Iterator ir = upload.parseRequest(request).iterator();
            while (ir.hasNext()) {
                FileItem item = (FileItem) ir.next();
                if (item.isFormField()) {
                    // The first value of a field creates its Vector, so every stored Vector holds
                    // at least one value.
                    Vector v = (Vector) fields.get(item.getFieldName());
                    if (v == null)
                        fields.put(item.getFieldName(), v = new Vector());
                    v.addElement(item.getString("utf-8"));
                } else if (item.getName() != null && !item.getName().equals("")) {
                    String name = item.getName();
                    // The text after the last dot, in lower case: "Photo.JPG" gives "jpg",
                    // "a.tar.gz" gives "gz", and "README" gives "".
                    String ext = name.lastIndexOf('.') == -1 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                    if (validExtname != null && !java.util.Arrays.asList(validExtname).contains(ext)) {
                        errMessage = "文件类型" + ext + "不允许上传！";
                        // The first disallowed file stops the loop. Files accepted before it
                        // remain in files, and items after it are not read.
                        return ret = RET_INVALID_EXT;
                    }
                    files.addElement(new FileInfo(item, ext));
                }
            }
        } catch (FileUploadBase.FileSizeLimitExceededException e) {
            // parseRequest throws this before the loop starts, so nothing from this request is
            // added to fields or files.
            errMessage = "文件大小不能超过" + maxFileSize + "K！";
            return ret = RET_TOO_LARGE;
        } catch (FileUploadException e) {
            errMessage = e.getMessage();
            return ret = RET_FAIL;
        }
        return ret = RET_SUCCESS;
    }

    public int getRet() {
        return ret;
    }

    public String getErrMessage() {
        return errMessage;
    }

    /**
     * The field's first value, or "" when the form has no such field.
     */
    public String getFieldValue(String name) {
        Vector v = (Vector) fields.get(name);
        // Index 0 always exists, because a Vector is stored only together with its first value.
        return v == null ? "" : (String) v.get(0);
    }

    /**
     * The field's values, or null when the form has no such field.
     */
    public String[] getFieldValues(String name) {
        Vector v = (Vector) fields.get(name);
        return v == null ? null : (String[]) v.toArray(new String[v.size()]);
    }

    public Vector getFiles() {
        return files;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Writes the files to the save path, each under a random name when isRandName, else its own.
     */
    public boolean writeFile(boolean isRandName) {
        Iterator ir = files.iterator();
        while (ir.hasNext()) {
            FileInfo fi = (FileInfo) ir.next();
            // With isRandName the name is a 20-character id followed by the extension. Otherwise
            // File.getName strips any directory part from the client's name, so "dir\a.txt" as
            // sent by some browsers is written as "a.txt" on a system that uses backslash as its
            // separator.
            fi.diskName = isRandName ? RandomSecquenceCreator.getId(20) + "." + fi.ext : new File(fi.item.getName()).getName();
            try {
                fi.item.write(new File(savePath, fi.diskName));
            } catch (Exception e) {
                LogUtil.getLog(getClass()).error("writeFile:" + e.getMessage());
                // The first failed write stops the loop. Earlier files are already on disk with a
                // diskName; later ones keep a null diskName.
                return false;
            }
        }
        return true;
    }
}
