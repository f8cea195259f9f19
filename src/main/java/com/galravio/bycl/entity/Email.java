/*
 * Plain holder for a mail draft handed to MainActivity.sendMail.
 */
package com.galravio.bycl.entity;

public class Email {
    public String address;
    public String subject;
    public String content;
}
