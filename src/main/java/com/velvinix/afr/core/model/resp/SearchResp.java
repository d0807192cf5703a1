package com.velvinix.afr.core.model.resp;

import com.velvinix.afr.core.model.dto.SearchResult;
import lombok.Builder;
import lombok.Getter;

import java.util.List;

/**
 * 搜索接口返回类
 */
@Builder
@Getter
public class SearchResp {

    /**
     * 搜索信息
     */
    private List<SearchResult> results;

}
