package com.velvinix.afr.core.model.req;

import lombok.Builder;
import lombok.Getter;

/**
 * 搜索人员请求类
 */
@Builder
@Getter
public class PersonSearchReq {

    /**
     * 组名称
     */
    private String groupName;

    /**
     * 文件路径
     */
    private String filePath;

}
