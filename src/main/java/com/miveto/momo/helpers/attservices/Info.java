package com.miveto.momo.helpers.attservices;

/**
 * 附件模块 设计Info
 */
/**
 * 模块划分：
 *      1.1 UploadAttachment OSSService AttachmentsAPI：为三个原子Class，完成附件基本上传服务。
 *      1.2 AttachmentUploader ：封装了单个附件上传功能，无关是否走OSS，协调此三个Class，完成单个上传功能，并维护重试功能。
 *      1.3 MultiAttachmentQueueService：封装多个附件的上传，采用单步队列式上传逻辑，无关是否走OSS，可维护重试功能。
 *      1.4 MultiAttachmentConcurrentService：封装多个附件的上传，采用并发上传逻辑，无关是否走OSS，可维护重试功能。
 *      1.5 MultiAttachmentBatchService：封装多个附件的上传，采用批量上传逻辑，可维护重试功能。
 * 调用者实现UploadAttachmentsCallback接口，通过onSuccess、onProgress、onFailure获取上传结果。
 */
public class Info {

}
