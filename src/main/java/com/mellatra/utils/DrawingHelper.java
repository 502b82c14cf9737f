/*
 * Loads, scales, caches and encodes bitmaps for image views and uploads. CacheBitmap is the main
 * path. It picks one source from a thumb path, a source path or a URL and serves a hit from the
 * shared soft-reference cache. On a miss it decodes or downloads on a new thread, writes downloads
 * to a disk cache, and hands the bitmap to the view through bitmapHandler. Decoding can shrink
 * images through inSampleSize (computeSampleSize, revitionImageSize), and zoomImg/ResizeImage can
 * scale them with a matrix afterwards. The string helpers compress to JPEG or read raw bytes, then
 * Base64-encode them with Base64Coder.
 */
package com.mellatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.mellatra.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DrawingHelper
{
    public static final String TAG = DrawingHelper.class.getSimpleName();

    /**
     * Memory cache keyed by the chosen source string: thumb path, else source path, else URL.
     * SoftReference values let the garbage collector reclaim bitmaps under memory pressure, so a
     * present key can still yield null. Access is synchronized on the map itself because loader
     * threads write it while callers read it.
     */
    static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Built without a Looper argument, so it binds to the thread that first initializes this
     * class. Loader threads post results through it, and those results reach the UI only if that
     * thread is the main thread.
     */
    public static Handler bitmapHandler = new Handler();

    /**
     * 调用系统的裁剪工具
     *
     * @param context
     * @param uri
     */
    public static void cropImageUri(Activity context, Uri uri, int outputX,
            int outputY, int requestCode)
    {
        // The same uri is both the input data and EXTRA_OUTPUT, and return-data is false. The
        // cropped JPEG is therefore written over the source rather than returned in the result
        // Intent, and the caller learns of completion via onActivityResult with requestCode.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null when the uri cannot be opened (FileNotFoundException) or when BitmapFactory
     * cannot decode the stream; the stream is closed in finally in both cases.
     */
    public static Bitmap decodeUriAsBitmap(Context context, Uri uri)
    {
        Bitmap bitmap = null;

        InputStream in = null;
        try
        {
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            bitmap = null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static String getImageToView(Context context, Uri imageUri,
                                                Intent data, String SavePath)
    {
        // Decodes at full size, re-encodes as JPEG quality 80 and returns the Base64 lines; an
        // empty string means the uri could not be decoded.
        Bitmap bitmap = decodeUriAsBitmap(context, imageUri);// 解码uri获取位图
        if (bitmap == null)
            return "";
        Drawable drawable;
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setDither(false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] b = baos.toByteArray();
        return new String(Base64Coder.encodeLines(b));
    }

    /**
     * Writes the bitmap as JPEG quality 50 to filePath/fileName, replacing any earlier content,
     * and does nothing for an empty path or a null bitmap. Errors are only printed, so callers
     * cannot tell whether the write happened. The parent folder has to exist for createNewFile to
     * succeed, which is why CacheBitmap creates it first.
     */
    public static void storeInSD(Bitmap bitmap, String filePath, String fileName)
    {
        // 保存图片到SD卡上
        if (!TextUtils.isEmpty(filePath) && bitmap != null)
            try
            {
                File file = new File(filePath, fileName);
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
                fos.close();

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
    }

    /**
     * 压缩图片并转化为String
     * 
     * @param pathName
     * @return
     */
    public static String BitmapToString(String pathName)
    {
        // Produces a Base64 JPEG of the file, downsampled so its sides come near 800 px; returns
        // an empty string when the file is missing or cannot be decoded.
        File file = new File(pathName);
        if (!file.exists())
            return "";
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which
        // computeSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options); // 此时返回bm为空
        options.inSampleSize = computeSampleSize(options, 800);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which the JPEG output
        // could not keep anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(pathName, options);
        if (bitmap == null)
            return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        if (null != bitmap && !bitmap.isRecycled())
        {
            // The pixels can be freed here because the compressed bytes already sit in baos.
            bitmap.recycle(); // 销毁位图
        }
        byte[] b = baos.toByteArray();
        return new String(Base64Coder.encodeLines(b));
    }

    /**
     * Starts from the larger of w/target and h/target. It then lowers that by one for each side
     * that exceeds target but would fall below it when divided. With target 800: 3000x1000 gives
     * 3, and 1000/3 = 333 < 800, so 2. 2000x1500 gives 2, and 1500/2 = 750 < 800, so 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int target)
    {
        int w = options.outWidth;
        int h = options.outHeight;
        int candidateW = w / target;
        int candidateH = h / target;
        int candidate = Math.max(candidateW, candidateH);
        // Both sides under target: keeps the divisor at 1 instead of 0.
        if (candidate == 0)
            return 1;
        if (candidate > 1)
        {
            if ((w > target) && (w / candidate) < target)
                candidate -= 1;
        }
        if (candidate > 1)
        {
            if ((h > target) && (h / candidate) < target)
                candidate -= 1;
        }
        return candidate;
    }

    /**
     * Base64-encodes the raw file bytes without decoding or recompressing them; a missing file
     * gives an empty string, while read errors propagate to the caller.
     */
    public static String fileToString(String pathName) throws Exception
    {
        File file = new File(pathName);
        if (file.exists())
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            int data = in.read();
            while (data != -1)
            {
                baos.write(data);
                data = in.read();
            }
            in.close();
            byte[] b = baos.toByteArray();
            return new String(Base64Coder.encodeLines(b));
        }
        else
            return "";
    }

    /**
     * Decodes at full size with no sampling; returns null only when the file does not exist.
     */
    public static Drawable fileToDrawable(Resources resources, String pathName)
    {
        File file = new File(pathName);
        if (!file.exists())
            return null;
        else
        {
            Bitmap bitmap = BitmapFactory.decodeFile(pathName);
            return new BitmapDrawable(resources, bitmap);
        }
    }

    public static Drawable fileToDrawable(Resources resources, File pathName)
    {
        if (!pathName.exists())
            return null;
        else
        {
            Bitmap bitmap = BitmapFactory.decodeFile(pathName.toString());
            return new BitmapDrawable(resources, bitmap);
        }
    }

    /**
     * Null for a missing file or, via decodeFile, for undecodable content; CacheBitmap relies on
     * that null to try its next source.
     */
    public static Bitmap fileToBitmap(File pathName)
    {
        if (!pathName.exists())
            return null;
        else
        {
            return BitmapFactory.decodeFile(pathName.toString());
        }
    }

    /**
     * 缩小图片
     *
     * @param bm
     * @param newWidth
     * @param newHeight
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight)
    {
        // Shrinks only when both sides are at least the target; otherwise the same instance comes
        // back unscaled. Floor true makes the result cover the target box: 1000x2000 to 400x400
        // scales both axes by 0.4, giving 400x800.
        if (bm == null)
            return null;

        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (width >= newWidth && height >= newHeight)
        {
            PointF size = ResizeImage(width, height, newWidth, newHeight, true);
            Matrix matrix = new Matrix();
            matrix.postScale(size.x, size.y);
            // filter true smooths the result while scaling.
            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                    matrix, true);
            return resizedBitmap;
        }
        return bm;
    }

    // 计算缩放到最大宽高时的缩放比例
    public static PointF ResizeImage(int width, int height, int maxWidth,
            int maxHeight, boolean Floor)
    {
        // Returns per-axis scale factors, not sizes. When a side exceeds the box, one uniform
        // factor is used. Floor true matches the side that leaves the image covering the box, and
        // Floor false the side that fits it inside. Example, 1000x2000 into 400x400: Floor true
        // matches width for 400x800 (factors 0.4), and Floor false matches height for 200x400
        // (factors 0.2).
        float MAX_WIDTH = maxWidth;
        float MAX_HEIGHT = maxHeight;

        float ASPECT_RATIO = MAX_WIDTH / MAX_HEIGHT;

        // Original image data
        float originalWidth = width;
        float originalHeight = height;

        float newWidth;
        float newHeight;

        if ((originalWidth > MAX_WIDTH) || (originalHeight > MAX_HEIGHT))
        {

            if (Floor)
            {
                if ((originalWidth / originalHeight) < ASPECT_RATIO)
                {
                    // Both sides are divided by originalWidth/MAX_WIDTH, then truncated to whole
                    // pixels.
                    newWidth = (int) (originalWidth / (originalWidth / MAX_WIDTH));
                    newHeight = (int) (originalHeight / (originalWidth / MAX_WIDTH));

                }
                else
                {
                    newWidth = (int) (originalWidth / (originalHeight / MAX_HEIGHT));
                    newHeight = (int) (originalHeight / (originalHeight / MAX_HEIGHT));
                }
            }
            else
            {
                if ((originalWidth / originalHeight) > ASPECT_RATIO)
                {
                    newWidth = (int) (originalWidth / (originalWidth / MAX_WIDTH));
                    newHeight = (int) (originalHeight / (originalWidth / MAX_WIDTH));

                }
                else
                {
                    newWidth = (int) (originalWidth / (originalHeight / MAX_HEIGHT));
                    newHeight = (int) (originalHeight / (originalHeight / MAX_HEIGHT));
                }

            }
        }
        else
        {
            // Image already inside the box: each axis is scaled to its box side on its own, so
            // 200x100 into 400x400 gives factors 2 and 4. From zoomImg this branch is reached only
            // when both sides equal the target, giving 1 and 1.
            newWidth = maxWidth;
            newHeight = maxHeight;
        }

        // Division by the original int sizes: a zero width or height yields infinite or NaN
        // factors.
        return new PointF(newWidth / width, newHeight / height);
    }

    public static Bitmap getBitmapCache(String thumbPath, String sourcePath,
                                        String Url)
    {
        // Same priority as CacheBitmap, so the keys line up; returns null when nothing is cached
        // or the soft reference was cleared.
        String path = "";
        if (!TextUtils.isEmpty(thumbPath))
            path = thumbPath;
        else if (!TextUtils.isEmpty(sourcePath))
            path = sourcePath;
        else if (!TextUtils.isEmpty(Url))
            path = Url;

        Bitmap bitmap = null;

        synchronized (bitmapCache)
        {
            if (bitmapCache.containsKey(path))
            {
                SoftReference<Bitmap> softReference = bitmapCache.get(path);
                bitmap = softReference.get();
            }
        }
        return bitmap;
    }

    public static void CacheBitmap(final Context context,
            final String ImageID, final int UserID, final ImageView iv,
            final String thumbPath, final String sourcePath, final String Url,
            final ImageCallback callback)
    {
        // No source given: logs and leaves the view untouched.
        if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)
                && TextUtils.isEmpty(Url))
        {
            Log.e(TAG, "\u6ca1\u6709\u56fe\u7247\u6765\u6e90");
            return;
        }
        final boolean isThumbPath;
        boolean isDown = false;
        final String path;
        // A thumb path is decoded downsampled, a source path at full size, and only a URL takes
        // the download branch. The chosen string is also the cache key.
        if (!TextUtils.isEmpty(thumbPath))
        {
            path = thumbPath;
            isThumbPath = true;
        }
        else if (!TextUtils.isEmpty(sourcePath))
        {
            path = sourcePath;
            isThumbPath = false;
        }
        else if (!TextUtils.isEmpty(Url))
        {
            path = Url;
            isThumbPath = false;
            isDown = true;
        }
        else
            return;
        SoftReference<Bitmap> softReference;
        synchronized (bitmapCache)
        {
            softReference = bitmapCache.get(path);
        }
        // Cache hit: callback and image are set synchronously on the calling thread and no worker
        // thread starts.
        if (softReference != null)
        {
            Bitmap bitmap = softReference.get();
            if (bitmap != null)
            {
                if (callback != null)
                    callback.imageLoad(iv, bitmap, ImageID);
                iv.setImageBitmap(bitmap);
                Helper.Debug(TAG, "\u8bfb\u53d6\u7f13\u5b58\u56fe\u7247 " + path);
                return;
            }
        }

        // Clears any earlier image while the background load runs.
        iv.setImageBitmap(null);
        if (isDown)
        {
            final File DirPath = new File(Helper.getCacheDir(context), "images");
            final String _fileName;
            String ext = FileHelper.getFileExtName(Url);
            // Disk name is MD5Helper.MD5String of the URL plus its extension (png when none),
            // passed with the "_thumb" tag through RegExp.getTagFileName. Since it depends only on
            // the URL, a later call for the same URL looks for the same file.
            _fileName = RegExp.getTagFileName(
                    MD5Helper.MD5String(Url)
                            + "."
                            + (TextUtils.isEmpty(ext) ? "png"
                                    : ext), "_thumb");
            final File file = new File(DirPath, _fileName);
            // Thumbnail address built from Config.StaticUrl, the user id and the URL passed
            // through RegExp.getTagFileName with "_thumb".
            final String thumbUrl = Config.StaticUrl + "Uploads/UserFiles/"
                    + UserID + "/"
                    + RegExp.getTagFileName(Url, "_thumb");
            new Thread()
            {

                @Override
                public void run()
                {
                    // Order is the disk file, then the thumbnail download with a 10 s timeout,
                    // then the full URL with 30 s. Only a freshly downloaded bitmap is written
                    // back to disk.
                    Bitmap bmp = null;
                    // 如果图片在磁盘缓存中存在
                    if (file.exists())
                    {
                        Helper.Debug(TAG, "读取Sd图片：" + file.toString());
                        bmp = DrawingHelper.fileToBitmap(file);
                    }
                    // 磁盘缓存中不存在时先下载缩略图，失败再下载原图
                    if (bmp == null)
                    {
                        Helper.Debug(TAG, "下载缩略图：" + thumbUrl);
                        try
                        {
                            bmp = downloadBitmap(thumbUrl, 10000);
                        }
                        catch (IOException e1)
                        {
                            Log.e(TAG,
                                    "下载缩略图("
                                            + thumbUrl + ")出错，下载原图："
                                            + path);
                        }
                        if (bmp == null)
                        {
                            try
                            {
                                bmp = downloadBitmap(path, 30000);
                            }
                            catch (IOException e2)
                            {
                                Log.e(TAG, "下载图片：" + path + " 出错 ",
                                        e2);
                            }
                        }
                        if (bmp != null)
                        {
                            // storeInSD does not create folders, so the directory is made here
                            // first.
                            if (!DirPath.exists())
                                DirPath.mkdirs();
                            DrawingHelper.storeInSD(bmp,
                                    DirPath.toString(), _fileName);
                        }
                    }
                    if (bmp != null)
                    {
                        final Bitmap result = bmp;
                        // Cached under the original URL, not the thumbnail address, to match the
                        // lookup key above.
                        synchronized (bitmapCache)
                        {
                            bitmapCache.put(path,
                                    new SoftReference<Bitmap>(result));
                        }
                        // 在界面线程中显示图片
                        bitmapHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs on bitmapHandler's thread; the callback sees the bitmap
                                // before the view is updated.
                                if (callback != null)
                                    callback.imageLoad(iv, result, ImageID);
                                iv.setImageBitmap(result);
                            }
                        });
                    }
                }

                // The timeout applies separately to connecting and to reads. A body that is not a
                // decodable image gives null rather than an exception, which sends the caller to
                // its next source. The nested finally blocks close the stream before
                // disconnecting, even if decoding throws.
                private Bitmap downloadBitmap(String url, int timeout)
                        throws IOException
                {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url)
                            .openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    try
                    {
                        InputStream in = conn.getInputStream();
                        try
                        {
                            return BitmapFactory.decodeStream(in);
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    finally
                    {
                        conn.disconnect();
                    }
                }
            }.start();
        }
        else
            new Thread()
            {
                @Override
                public void run()
                {
                    Bitmap bmp = null;
                    try
                    {
                        Helper.Debug(TAG, "读取Sd图片：" + path);
                        // A missing thumb file makes revitionImageSize throw; that is caught below
                        // and leads to the original-image fallback.
                        if (isThumbPath)
                        {
                            bmp = DrawingHelper.revitionImageSize(path);
                        }

                        else
                        {
                            bmp = DrawingHelper.fileToBitmap(new File(path));
                        }
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "读取Sd图片(" + path + ")失败", e);
                    }
                    // 缩略图读取失败时读取原图
                    if (bmp == null && isThumbPath
                            && !TextUtils.isEmpty(sourcePath))
                    {
                        // Fallback to the original file; the result is still cached under the
                        // thumb path key.
                        Helper.Debug(TAG, "读取SD原图：" + sourcePath);
                        bmp = DrawingHelper.fileToBitmap(new File(
                                sourcePath));
                    }
                    if (bmp != null)
                    {
                        final Bitmap result = bmp;
                        synchronized (bitmapCache)
                        {
                            bitmapCache.put(path,
                                    new SoftReference<Bitmap>(result));
                        }
                        // 在界面线程中显示图片
                        bitmapHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (callback != null)
                                    callback.imageLoad(iv, result, ImageID);
                                iv.setImageBitmap(result);
                            }
                        });
                    }
                }
            }.start();
    }

    /**
     * Called before setImageBitmap, either synchronously on a cache hit or on bitmapHandler's
     * thread after a load; params carries ImageID as its only element.
     */
    public interface ImageCallback
    {
        void imageLoad(ImageView mImageView, Bitmap bitmap, Object... params);
    }

    /**
     * 按2的幂缩小读取图片，使宽高不超过256像素
     */
    public static Bitmap revitionImageSize(String path) throws IOException
    {
        // Two streams because the bounds pass consumes the first one; pixels are decoded from a
        // fresh stream.
        BufferedInputStream in = new BufferedInputStream(
                new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        // Finds the smallest power of two that brings both sides to 256 or less. Example 1024x768:
        // a shift of 1 leaves 512, a shift of 2 gives 256x192, so inSampleSize becomes 4.
        int i = 0;
        while (true)
        {
            if ((options.outWidth >> i <= 256)
                    && (options.outHeight >> i <= 256))
            {
                break;
            }
            i = i + 1;
        }

        BufferedInputStream pixelIn = new BufferedInputStream(
                new FileInputStream(new File(path)));
        options.inSampleSize = (int) Math.pow(2.0D, i);
        options.inJustDecodeBounds = false;
        try
        {
            return BitmapFactory.decodeStream(pixelIn, null, options);
        }
        finally
        {
            pixelIn.close();
        }
    }
}
