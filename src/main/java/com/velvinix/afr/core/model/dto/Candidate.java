package com.velvinix.afr.core.model.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 候选人数据传输类
 */
@Getter
@Setter
public class Candidate {
    /**
     * 人员ID
     */
    private String id;

    /**
     * 相似度
     */
    private Float score;
}
