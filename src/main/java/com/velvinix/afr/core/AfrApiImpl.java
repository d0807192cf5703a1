/*
 * Provides face detection, group and person management, and face search by combining AfrNet
 * detection and feature extraction with storage through AfrDao. Each storage-changing call first
 * runs the private checks at the bottom of the class, which throw typed exceptions, and touches
 * storage only if they pass. Enrolment and update demand exactly one face in the image and store
 * that face's features. Search accepts any positive number of faces and looks each one up on its
 * own. The only state is the injected AfrDao, so nothing is kept between calls.
 */
package com.velvinix.afr.core;

import com.velvinix.afr.AfrNet;
import com.velvinix.afr.Rect;
import com.velvinix.afr.core.dao.AfrDao;
import com.velvinix.afr.core.exception.GroupAlreadyExistsException;
import com.velvinix.afr.core.exception.GroupNotExistsException;
import com.velvinix.afr.core.exception.MultiFacesDetectedException;
import com.velvinix.afr.core.exception.NoneFacesDetectedException;
import com.velvinix.afr.core.exception.PersonAlreadyExistsException;
import com.velvinix.afr.core.exception.PersonNotExistsException;
import com.velvinix.afr.core.model.dto.Candidate;
import com.velvinix.afr.core.model.dto.FaceRect;
import com.velvinix.afr.core.model.dto.SearchResult;
import com.velvinix.afr.core.model.entity.PersonDO;
import com.velvinix.afr.core.model.req.DetectReq;
import com.velvinix.afr.core.model.req.GroupCreateReq;
import com.velvinix.afr.core.model.req.GroupDeleteReq;
import com.velvinix.afr.core.model.req.PersonCreateReq;
import com.velvinix.afr.core.model.req.PersonDeleteReq;
import com.velvinix.afr.core.model.req.PersonUpdateReq;
import com.velvinix.afr.core.model.req.SearchReq;
import com.velvinix.afr.core.model.resp.DetectResp;
import com.velvinix.afr.core.model.resp.SearchResp;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates a constructor taking the final AfrDao, so the DAO must be supplied when the
 * service is built.
 */
@RequiredArgsConstructor
public class AfrApiImpl implements AfrApi {

    private static final Logger log = LoggerFactory.getLogger(AfrApiImpl.class);

    private final AfrDao afrDao;

    @Override
    public DetectResp detect(DetectReq req) {
        // Detection checks neither groups nor storage. If AfrNet returns no rects, the response
        // carries an empty list and no exception is thrown.
        List<Rect> list = AfrNet.detect(req.getFilePath());
        List<FaceRect> rects = new ArrayList<>();

        // Copies each Rect into a FaceRect field by field, keeping the order AfrNet returned.
        for (Rect li : list) {
            FaceRect rect = new FaceRect();
            rect.setX(li.getX());
            rect.setY(li.getY());
            rect.setWidth(li.getWidth());
            rect.setHeight(li.getHeight());

            rects.add(rect);
        }

        return DetectResp.builder().rects(rects).build();
    }

    @Override
    public void createGroup(GroupCreateReq req) {
        // 1.校验重复
        this.checkGroupAlreadyExists(req.getName());
        // 2.创建
        afrDao.createGroup(req.getName());
    }

    @Override
    public void deleteGroup(GroupDeleteReq req) {
        // 1.校验存在
        this.checkGroupExists(req.getName());
        // 2.删除
        afrDao.deleteGroup(req.getName());
    }

    /**
     * Checks run in a fixed order: group existence first, because the person lookup queries inside
     * that group, and both before the image is read.
     */
    @Override
    public void createPerson(PersonCreateReq req) {
        // 1.校验人员组存在
        this.checkGroupExists(req.getGroupName());
        // 2.校验人员重复
        this.checkPersonAlreadyExists(req.getGroupName(), req.getId());
        // 3.人脸检测
        List<Rect> rects = AfrNet.detect(req.getFilePath());

        // 4.人脸校验
        this.checkNoneFaces(rects);
        // The empty check comes first so a zero-face image reports NoneFacesDetectedException.
        // Together the two checks leave exactly one rect, which makes rects.get(0) below safe.
        this.checkMultiFaces(rects);

        // 5.人脸特征提取
        float[] features = AfrNet.extract(req.getFilePath(), rects.get(0));
        // 6.写入
        afrDao.createPerson(req.getGroupName(), req.getId(), features);
    }

    /**
     * Follows the same steps as createPerson, except the person must already exist. The new
     * features replace the stored ones as a whole.
     */
    @Override
    public void updatePerson(PersonUpdateReq req) {
        // 1.校验人员组存在
        this.checkGroupExists(req.getGroupName());
        // 2.校验人员存在
        this.checkPersonExists(req.getGroupName(), req.getId());
        // 3.人脸检测
        List<Rect> rects = AfrNet.detect(req.getFilePath());

        // 4.人脸校验
        this.checkNoneFaces(rects);
        this.checkMultiFaces(rects);

        // 5.人脸特征提取
        float[] features = AfrNet.extract(req.getFilePath(), rects.get(0));
        // 6.更新
        afrDao.updatePerson(req.getGroupName(), req.getId(), features);
    }

    /**
     * Deletion checks only that the group and person exist and reads no image.
     */
    @Override
    public void deletePerson(PersonDeleteReq req) {
        // 1.校验人员组存在
        this.checkGroupExists(req.getGroupName());
        // 2.校验人员存在
        this.checkPersonExists(req.getGroupName(), req.getId());
        // 3.删除
        afrDao.deletePerson(req.getGroupName(), req.getId());
    }

    /**
     * There is no multiple-face check here. An image with three faces produces three SearchResult
     * entries in detection order, each with its own candidates.
     */
    @Override
    public SearchResp search(SearchReq req) {
        // 1.校验人员组存在
        this.checkGroupExists(req.getGroupName());
        // 2.人脸检测
        List<Rect> rects = AfrNet.detect(req.getFilePath());
        // 3.人脸校验
        this.checkNoneFaces(rects);

        // 4.检索人员
        List<SearchResult> results = new ArrayList<>();
        // Features are extracted from the same file for each rect, so every face is searched
        // against the group on its own.
        for (Rect rect : rects) {
            // 5.人脸特征提取
            float[] features = AfrNet.extract(req.getFilePath(), rect);
            // 6.检索
            List<PersonDO> list = afrDao.searchPerson(req.getGroupName(), features);
            // Candidates keep the order searchPerson returns. If nothing matches, the result still
            // carries the face rect but has an empty candidate list.
            List<Candidate> candidates = new ArrayList<>();

            for (PersonDO li : list) {
                Candidate candidate = new Candidate();
                candidate.setId(li.getId());
                candidate.setScore(li.getScore());

                candidates.add(candidate);
            }

            FaceRect faceRect = new FaceRect();
            faceRect.setX(rect.getX());
            faceRect.setY(rect.getY());
            faceRect.setWidth(rect.getWidth());
            faceRect.setHeight(rect.getHeight());

            results.add(SearchResult.builder().candidates(candidates).rect(faceRect).build());
        }

        return SearchResp.builder().results(results).build();
    }

    /**
     * Guards createGroup: throws GroupAlreadyExistsException when the DAO reports the name as
     * taken.
     */
    private void checkGroupAlreadyExists(String groupName) {
        if (afrDao.containsGroup(groupName)) {
            throw new GroupAlreadyExistsException();
        }
    }

    private void checkGroupExists(String groupName) {
        if (!afrDao.containsGroup(groupName)) {
            throw new GroupNotExistsException();
        }
    }

    private void checkPersonAlreadyExists(String groupName, String id) {
        if (afrDao.containsPerson(groupName, id)) {
            throw new PersonAlreadyExistsException();
        }
    }

    private void checkPersonExists(String groupName, String id) {
        if (!afrDao.containsPerson(groupName, id)) {
            throw new PersonNotExistsException();
        }
    }

    /**
     * In this class it is always called after checkNoneFaces, so it only has to reject sizes above
     * one.
     */
    private void checkMultiFaces(List<Rect> rects) {
        if (rects.size() > 1) {
            throw new MultiFacesDetectedException();
        }
    }

    private void checkNoneFaces(List<Rect> rects) {
        if (rects.isEmpty()) {
            throw new NoneFacesDetectedException();
        }
    }

}
