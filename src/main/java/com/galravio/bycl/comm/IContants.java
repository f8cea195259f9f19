/*
 * Names the private files/web folder for pages, and needs BSJApplication.application set first.
 */
package com.galravio.bycl.comm;

import com.galravio.bycl.application.BSJApplication;

public interface IContants {
    /**
     * 网页文件所在目录，末尾不带分隔符
     */
    String FILE_PATH = BSJApplication.application.getFilesDir().getPath() + "/web";
}
