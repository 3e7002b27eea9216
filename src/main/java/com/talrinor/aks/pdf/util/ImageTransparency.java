/*
 * Reads an image, copies every pixel into a new ARGB image with near-white pixels made fully
 * transparent, and encodes the result as PNG bytes.
 */
package com.talrinor.aks.pdf.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 印章图片白色背景透明化
 */
public class ImageTransparency {

	// 各颜色分量都不低于此值的像素视为白色
	private static final int WHITE_THRESHOLD = 230;

	/**
	 * @param png 印章PNG图片
	 * @return 白色背景透明后的PNG图片
	 */
	public static byte[] transparencyImage(byte[] png) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(png));
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < src.getWidth(); x++) {
			for (int y = 0; y < src.getHeight(); y++) {
				int argb = src.getRGB(x, y);
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = argb & 0xff;
				boolean white = r >= WHITE_THRESHOLD && g >= WHITE_THRESHOLD && b >= WHITE_THRESHOLD;
				// Masking off the top byte zeroes alpha but keeps the colour, e.g. 0xFFF0F0F0
				// becomes 0x00F0F0F0; a pixel such as 0xFFF0E5F0 has green 229, below 230, so it
				// is copied unchanged.
				dst.setRGB(x, y, white ? argb & 0x00ffffff : argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "png", out);
		return out.toByteArray();
	}
}
