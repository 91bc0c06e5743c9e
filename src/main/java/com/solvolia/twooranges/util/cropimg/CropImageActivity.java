/*
 * Decodes the image named by the imagepath URI at reduced size, rotates it by ROTATE and cuts out
 * the largest centred region with the aspectX:aspectY ratio. All of this work happens once, in
 * initView. OK returns that region, scaled to outputX by outputY, in the CROPBITMAP extra with
 * RESULT_OK; back, cancel or a failed load return RESULT_CANCELED.
 */
package com.solvolia.twooranges.util.cropimg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.InjectViewFunction;
import com.solvolia.twooranges.util.MethodUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片裁剪：旋转后取中间部分，按传入的大小返回
 */
public class CropImageActivity extends Activity {
	@InjectViewFunction(idValue = R.id.top_back_img)          private ImageView backView;
	@InjectViewFunction(idValue = R.id.top_view_title_txt)    private TextView titleView;
	@InjectViewFunction(idValue = R.id.crop_image_view)       private ImageView imageView;
	@InjectViewFunction(idValue = R.id.crop_image_ok_btn)     private Button okBtn;
	@InjectViewFunction(idValue = R.id.crop_image_cancel_btn) private Button cancelBtn;

	// 解码时长边的最大像素
	private static final int MAX_DECODE_SIZE = 1024;

	private Bitmap cropBitmap;
	private int outputX;
	private int outputY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		// The annotated view fields are assigned only by this call, so it must run after
		// setContentView and before initView uses them.
		MethodUtil.autoInjectAllField(this);
		initView();
	}

	private void initView() {
		titleView.setText(R.string.crop_image_title);
		Intent intent = getIntent();
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		Bitmap bitmap = loadBitmap(Uri.parse(intent.getStringExtra("imagepath")));
		if (bitmap != null) {
			// Rotation comes before cropping, so the ratio is applied to the upright picture.
			bitmap = rotateBitmap(bitmap, intent.getIntExtra("ROTATE", 0));
			cropBitmap = centerCrop(bitmap, intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1));
			imageView.setImageBitmap(cropBitmap);
		}

		View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		};
		backView.setOnClickListener(cancelListener);
		cancelBtn.setOnClickListener(cancelListener);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cropBitmap == null) {
					setResult(RESULT_CANCELED);
				} else {
					Intent data = new Intent();
					// outputX and outputY default to 0 when their extras are missing, and
					// createScaledBitmap needs both to be above zero.
					data.putExtra("CROPBITMAP", Bitmap.createScaledBitmap(cropBitmap, outputX, outputY, true));
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});
	}

	/**
	 * 读取图片（file:// 或 content://），过大时按2的倍数缩小
	 */
	private Bitmap loadBitmap(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			// This bounds-only pass reads just the size but uses up the stream, which is why the
			// URI is opened again for the real decode.
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sampleSize = 1;
			// Doubles the sample size until the longer side fits within 1024. For a 4000x3000
			// photo, 4000/2 = 2000 is still too big but 4000/4 = 1000 fits, so it decodes at
			// 1000x750.
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 按 aspectX:aspectY 的比例取图片中间部分
	 */
	private Bitmap centerCrop(Bitmap bitmap, int aspectX, int aspectY) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = width;
		// Tries the full width first and falls back to the full height. For a 1000x750 image at
		// 1:1, a height of 1000 is too tall, so a 750x750 square is taken at x = 125, y = 0. Both
		// aspect values are divisors and must be non-zero.
		int cropHeight = width * aspectY / aspectX;
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = height * aspectX / aspectY;
		}
		return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
	}
}
