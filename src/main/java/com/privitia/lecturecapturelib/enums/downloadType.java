/*
 * Declares four file kinds; DownloadManagerUtils.download takes one as parameter.
 */
package com.privitia.lecturecapturelib.enums;

public enum downloadType {VIDEO, DOC, IMAGE, PPT }
