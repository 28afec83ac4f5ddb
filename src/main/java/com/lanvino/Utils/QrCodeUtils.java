/*
 * Draws the current user id as a square black-and-white QR code bitmap. ZXing encodes the id into
 * a BitMatrix sized by a dimension resource, the matrix is copied into an ARGB pixel array, and
 * the array is written into a new bitmap. Encoding or pixel failures return null.
 */
package com.lanvino.Utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeUtils {
	/**
	 * Read once when the class loads; width and height both use it, so the code is square.
	 */
	private static final int qrSize = OneTalkApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.qr_code_size);
	private static final int qrWidth = qrSize;
	private static final int qrHeight = qrSize;

	public static Bitmap createQrCodeBitmap() {
		BitMatrix result;

		Bitmap bitmap = null;
		try {

			Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			// Margin 0 removes the quiet zone, so modules reach the bitmap's edges.
			hintMap.put(EncodeHintType.MARGIN, 0);

			result = new MultiFormatWriter().encode(UserProfileStore.getUserId(), BarcodeFormat.QR_CODE, qrWidth, qrHeight, hintMap);
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}

		int pixelsData[] = null;

		try {
			pixelsData = new int[qrWidth * qrHeight];

			for (int y = 0; y < qrHeight; y++) {
				// Row-major: with width 200, pixel (5, 2) lands at 2 * 200 + 5 = 405.
				int offset = y * qrWidth; // for every line
				for (int x = 0; x < qrWidth; x++)
					pixelsData[offset + x] = result.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		} catch (Exception e) {
			return bitmap;
		}

		try {
			try {

				bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixelsData, /* offset */0, /* stride */qrWidth,
						/* x */0, /* y */0, qrWidth, qrHeight);
			} catch (OutOfMemoryError error) {
				// Asks for a collection and retries once; a second OutOfMemoryError leaves bitmap
				// null, which is returned.
				System.gc();
				try {
					bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(pixelsData, /* offset */0, /* stride */qrWidth,
							/* x */0, /* y */0, qrWidth, qrHeight);
				} catch (OutOfMemoryError error2) {

				}
			}
		} catch (Exception e) {
			return null;

		}

		return bitmap;
	}
}
