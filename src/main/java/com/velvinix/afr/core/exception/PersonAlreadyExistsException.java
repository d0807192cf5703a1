package com.velvinix.afr.core.exception;

/**
 * 人员已存在异常类
 */
public class PersonAlreadyExistsException extends AfrException {
}
