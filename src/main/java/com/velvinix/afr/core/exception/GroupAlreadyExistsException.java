package com.velvinix.afr.core.exception;

/**
 * 组已存在异常类
 */
public class GroupAlreadyExistsException extends AfrException {
}
