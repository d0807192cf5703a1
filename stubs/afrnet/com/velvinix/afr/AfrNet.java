/*
 * Stand-in for the face net (the real face detection and recognition engine can't be had here).
 * It computes from the picture: each 4-connected region of dark pixels is one face, and a face's
 * features are its box sampled onto a 32 x 32 grid of darkness, 1024 floats.
 */
package com.velvinix.afr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.imageio.ImageIO;

public class AfrNet {

    private static final int GRID = 32;

    /**
     * Faces in the order of their first pixel in a row-by-row scan.
     */
    public static List<Rect> detect(String filePath) {
        BufferedImage image = read(filePath);
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] seen = new boolean[w * h];
        List<Rect> rects = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (seen[y * w + x] || darkness(image, x, y) <= 0.5f) {
                    continue;
                }
                int minX = x, minY = y, maxX = x, maxY = y;
                Deque<int[]> stack = new ArrayDeque<>();
                stack.push(new int[]{x, y});
                seen[y * w + x] = true;
                while (!stack.isEmpty()) {
                    int[] p = stack.pop();
                    minX = Math.min(minX, p[0]);
                    minY = Math.min(minY, p[1]);
                    maxX = Math.max(maxX, p[0]);
                    maxY = Math.max(maxY, p[1]);
                    int[][] next = {{p[0] + 1, p[1]}, {p[0] - 1, p[1]}, {p[0], p[1] + 1}, {p[0], p[1] - 1}};
                    for (int[] n : next) {
                        if (n[0] >= 0 && n[0] < w && n[1] >= 0 && n[1] < h && !seen[n[1] * w + n[0]]
                                && darkness(image, n[0], n[1]) > 0.5f) {
                            seen[n[1] * w + n[0]] = true;
                            stack.push(n);
                        }
                    }
                }
                rects.add(new Rect(minX, minY, maxX - minX + 1, maxY - minY + 1));
            }
        }
        return rects;
    }

    /**
     * The rectangle sampled at the centres of a 32 x 32 grid, row by row.
     */
    public static float[] extract(String filePath, Rect rect) {
        BufferedImage image = read(filePath);
        float[] features = new float[GRID * GRID];
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                int x = rect.getX() + (2 * j + 1) * rect.getWidth() / (2 * GRID);
                int y = rect.getY() + (2 * i + 1) * rect.getHeight() / (2 * GRID);
                features[i * GRID + j] = darkness(image, x, y);
            }
        }
        return features;
    }

    private static BufferedImage read(String filePath) {
        try {
            BufferedImage image = ImageIO.read(new File(filePath));
            if (image == null) {
                throw new IOException("not a picture: " + filePath);
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 1 - luminance, so a dark pixel is near 1.
     */
    private static float darkness(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        float luminance = (0.299f * (rgb >> 16 & 0xff) + 0.587f * (rgb >> 8 & 0xff) + 0.114f * (rgb & 0xff)) / 255;
        return 1 - luminance;
    }
}
