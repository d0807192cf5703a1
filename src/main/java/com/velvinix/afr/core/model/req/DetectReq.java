package com.velvinix.afr.core.model.req;

import lombok.Builder;
import lombok.Getter;

/**
 * 人脸检测请求类
 */
@Builder
@Getter
public class DetectReq {
    /**
     * 文件路径
     */
    private String filePath;
}
