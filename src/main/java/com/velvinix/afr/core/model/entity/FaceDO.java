package com.velvinix.afr.core.model.entity;

import lombok.Builder;
import lombok.Getter;

/**
 * 人脸特征实体类, 字段与人员组集合的字段 "id" 和 "features" 一一对应
 */
@Builder
@Getter
public class FaceDO {
    /**
     * 人员ID
     */
    private String id;

    /**
     * 人脸特征
     */
    private float[] features;
}
