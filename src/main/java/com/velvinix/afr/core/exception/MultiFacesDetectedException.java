package com.velvinix.afr.core.exception;

/**
 * 检测到多张人脸异常类
 */
public class MultiFacesDetectedException extends AfrException {
}
