package com.velvinix.afr.core;

import com.velvinix.afr.core.model.req.DetectReq;
import com.velvinix.afr.core.model.req.GroupCreateReq;
import com.velvinix.afr.core.model.req.GroupDeleteReq;
import com.velvinix.afr.core.model.req.PersonCreateReq;
import com.velvinix.afr.core.model.req.PersonDeleteReq;
import com.velvinix.afr.core.model.req.PersonUpdateReq;
import com.velvinix.afr.core.model.req.SearchReq;
import com.velvinix.afr.core.model.resp.DetectResp;
import com.velvinix.afr.core.model.resp.SearchResp;

/**
 * Face operations scoped by a group name; a group must exist before its persons can be created,
 * updated, deleted or searched. Violated preconditions surface as runtime exceptions, not return
 * values.
 */
public interface AfrApi {

    /**
     * 人脸检测
     *
     * @param req 入参
     * @return 人脸参数
     */
    DetectResp detect(DetectReq req);

    /**
     * 创建人员组
     *
     * @param req 入参
     */
    void createGroup(GroupCreateReq req);

    /**
     * 删除人员组
     *
     * @param req 入参
     */
    void deleteGroup(GroupDeleteReq req);

    /**
     * 添加人员
     *
     * @param req 入参
     */
    void createPerson(PersonCreateReq req);

    /**
     * 更新人员
     *
     * @param req 入参
     */
    void updatePerson(PersonUpdateReq req);

    /**
     * 删除人员
     *
     * @param req 入参
     */
    void deletePerson(PersonDeleteReq req);

    /**
     * 人脸识别
     *
     * @param req 入参
     * @return 检索结果
     */
    SearchResp search(SearchReq req);

}
