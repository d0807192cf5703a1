package com.velvinix.afr.core.exception;

/**
 * 人员不存在异常类
 */
public class PersonNotExistsException extends AfrException {
}
