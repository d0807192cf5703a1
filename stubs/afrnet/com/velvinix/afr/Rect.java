/*
 * Stand-in for the face net's rectangle type (the real face detection and recognition engine
 * can't be had here): a face's bounding box in pixels.
 */
package com.velvinix.afr;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Rect {
    private int x;
    private int y;
    private int width;
    private int height;
}
