package com.velvinix.afr.core.exception;

/**
 * 组不存在异常类
 */
public class GroupNotExistsException extends AfrException {
}
