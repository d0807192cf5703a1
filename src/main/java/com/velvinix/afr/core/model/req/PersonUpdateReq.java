package com.velvinix.afr.core.model.req;

import lombok.Builder;
import lombok.Getter;

/**
 * 人员更新请求类
 */
@Builder
@Getter
public class PersonUpdateReq {

    /**
     * 人员ID
     */
    private String id;

    /**
     * 组名称
     */
    private String groupName;

    /**
     * 文件路径
     */
    private String filePath;

}
