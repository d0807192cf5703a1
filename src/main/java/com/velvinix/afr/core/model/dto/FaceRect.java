package com.velvinix.afr.core.model.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * 人脸检测框数据传输类
 */
@Getter
@Setter
public class FaceRect {
    /**
     * 左上角横坐标
     */
    private int x;

    /**
     * 左上角纵坐标
     */
    private int y;

    /**
     * 宽度
     */
    private int width;

    /**
     * 高度
     */
    private int height;
}
