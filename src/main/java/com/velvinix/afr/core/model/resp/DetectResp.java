package com.velvinix.afr.core.model.resp;

import com.velvinix.afr.core.model.dto.FaceRect;
import lombok.Builder;
import lombok.Getter;

import java.util.List;

/**
 * 检测接口返回类
 */
@Builder
@Getter
public class DetectResp {

    /**
     * 人脸检测信息
     */
    private List<FaceRect> rects;

}
