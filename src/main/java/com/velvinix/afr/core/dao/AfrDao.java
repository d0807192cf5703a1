package com.velvinix.afr.core.dao;

import com.velvinix.afr.core.model.entity.PersonDO;

import java.util.List;

/**
 * Storage contract for groups and their persons' feature vectors; a person is keyed by group name
 * plus id.
 */
public interface AfrDao {

    /**
     * 创建人员组
     *
     * @param groupName 人员组名
     */
    void createGroup(String groupName);

    /**
     * 删除人员组
     *
     * @param groupName 人员组名
     */
    void deleteGroup(String groupName);

    /**
     * 人员组是否存在
     *
     * @param groupName 人员组名
     */
    Boolean containsGroup(String groupName);

    /**
     * 添加人员
     *
     * @param group    人员组名
     * @param id       人员主键
     * @param features 人员特征
     */
    void createPerson(String group, String id, float[] features);

    /**
     * 更新人员
     *
     * @param group    人员组名
     * @param id       人员主键
     * @param features 人员特征
     */
    void updatePerson(String group, String id, float[] features);

    /**
     * 删除人员
     *
     * @param group 人员组名
     * @param id    人员主键
     */
    void deletePerson(String group, String id);

    /**
     * 人员是否存在
     *
     * @param group 人员组名
     * @param id    人员主键
     */
    Boolean containsPerson(String group, String id);

    /**
     * 检索人员
     *
     * @param group    人员组名
     * @param features 人员特征
     */
    List<PersonDO> searchPerson(String group, float[] features);

}
