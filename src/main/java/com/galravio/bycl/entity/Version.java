/*
 * Plain holder for where a page bundle downloads from and its folder under IContants.FILE_PATH.
 */
package com.galravio.bycl.entity;

public class Version {
    public String downloadPath;
    public String unzipPath;
}
