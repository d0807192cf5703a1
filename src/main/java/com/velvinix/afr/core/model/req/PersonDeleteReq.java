package com.velvinix.afr.core.model.req;

import lombok.Builder;
import lombok.Getter;

/**
 * 人员删除请求类
 */
@Builder
@Getter
public class PersonDeleteReq {

    /**
     * 人员ID
     */
    private String id;

    /**
     * 组名称
     */
    private String groupName;

}
