/*
 * Pairs one uploaded item with its lower-cased extension; diskName stays null until
 * FileUpload.writeFile names and writes it.
 */
package com.alvavel.kit.util;

import org.apache.commons.fileupload.FileItem;

/**
 * A file of a multipart form; its disk name is set when FileUpload writes it.
 */
public class FileInfo {
    FileItem item;
    String ext;
    String diskName;

    FileInfo(FileItem item, String ext) {
        this.item = item;
        this.ext = ext;
    }

    public String getDiskName() {
        return diskName;
    }
}
