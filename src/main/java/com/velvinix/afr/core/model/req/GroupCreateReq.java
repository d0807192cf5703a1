package com.velvinix.afr.core.model.req;

import lombok.Builder;
import lombok.Getter;

/**
 * 组创建请求类
 */
@Builder
@Getter
public class GroupCreateReq {

    /**
     * 组名称
     */
    private String name;

}
