/*
 * Reports whether an asynchronous job ended in success or in error, without passing any data.
 */
package com.galravio.bycl;

public interface CallBack {
    public void onSuccess();
    public void onError();
}
