package com.velvinix.afr.core.model.entity;

import lombok.Builder;
import lombok.Getter;

/**
 * 人员信息类
 */
@Builder
@Getter
public class PersonDO {
    /**
     * 人员ID
     */
    private String id;

    /**
     * 相似度
     */
    private Float score;
}
