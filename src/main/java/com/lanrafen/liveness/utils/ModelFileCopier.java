/*
 * Copies the face model XML and the model binary from the APK assets into a given directory. Each
 * file is written only when no file of that name exists yet, so later runs reuse the earlier
 * copies.
 */
package com.lanrafen.liveness.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ModelFileCopier {

    static String faceModelName = "frontalface_ymt.xml";
    static String modelBinName = "model.bin";

    /**
     * 拷贝文件（不存在时）
     *
     * @param context 上下文
     * @param modelName assets 中的文件名
     * @param modelDir 目标文件夹
     * @param destFileName 目标文件名
     */
    private static void copyAssetIfAbsent(Context context, String modelName, String modelDir, String destFileName) {
        // modelDir is expected without a trailing slash, since "/" is added here.
        String modelPath = modelDir + "/" + destFileName;
        File file = new File(modelDir);//准备目标地址的File对象

        //判断本地是否已经存在目标文件夹，不存在则创建
        if (!file.exists()) {
            // mkdir creates only the last directory level; if the parent is missing, the copy
            // below fails and is caught.
            file.mkdir();//创建文件夹
        }
        try {
            file = new File(modelPath);
            // Existence is the only check, so any file already present under this name is kept
            // whatever its contents.
            if (!file.exists()) {
                try (InputStream ins = context.getResources().getAssets().open(modelName);
                     FileOutputStream fos = new FileOutputStream(modelPath)) {
                    int read;
                    byte[] b = new byte[1024 * 7];
                    while ((read = ins.read(b)) > 0) {
                        fos.write(b, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();//拷贝中途失败时删除不完整的文件，下次重新拷贝
        }
    }

    /**
     * 判断文件是否存在
     */
    public static boolean fileExists(String modelPath) {
        // Any exception while checking yields false.
        boolean exists = false;
        try {
            File file = new File(modelPath);//准备目标地址的File对象
            if (file.exists()) {
                exists = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * The two files are copied independently, so a failure on the XML does not stop the binary
     * from being copied.
     */
    public static void copyModelFiles(Context context, String modelDir) {
        copyAssetIfAbsent(context, faceModelName, modelDir, faceModelName);
        copyAssetIfAbsent(context, modelBinName, modelDir, modelBinName);
    }
}
