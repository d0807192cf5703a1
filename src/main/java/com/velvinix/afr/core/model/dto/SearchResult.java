package com.velvinix.afr.core.model.dto;

import lombok.Builder;
import lombok.Getter;

import java.util.List;

/**
 * 搜索结果数据传输类
 */
@Builder
@Getter
public class SearchResult {
    /**
     * 候选人列表
     */
    private List<Candidate> candidates;

    /**
     * 检测框信息
     */
    private FaceRect rect;
}
