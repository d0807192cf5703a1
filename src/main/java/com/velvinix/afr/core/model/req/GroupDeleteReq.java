package com.velvinix.afr.core.model.req;

import lombok.Builder;
import lombok.Getter;

/**
 * 删除组请求类
 */
@Builder
@Getter
public class GroupDeleteReq {

    /**
     * 组名称
     */
    private String name;

}
