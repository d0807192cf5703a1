package com.velvinix.afr.core.exception;

/**
 * 未检测到人脸异常类
 */
public class NoneFacesDetectedException extends AfrException {
}
