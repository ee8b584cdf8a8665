/*
 * Holds a module string, a local file path, its FileExtension and a metadata string in public,
 * mutable fields.
 */
package com.miveto.momo.core.network;

public class UploadAttachment {

    public String module;
    public String filePath;
    public FileExtension fileExtension;
    public String metaDataString;

    public UploadAttachment(String module, String filePath, FileExtension fileExtension, String metaDataString) {
        this.module = module;
        this.filePath = filePath;
        this.fileExtension = fileExtension;
        this.metaDataString = metaDataString;
    }

}
