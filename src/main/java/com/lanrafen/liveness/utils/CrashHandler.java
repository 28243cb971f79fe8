/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it writes a
 * report with build fields, the app version and the stack traces to external storage, starts a
 * background upload of that file, then passes the crash to the previous handler or ends the
 * process. init must run with a context before any crash, because handleException reads that
 * context. crashDir and crashFileName are set by saveCrashLog and read afterwards by
 * CrashUploadThread.
 */
package com.lanrafen.liveness.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CrashHandler instance;
    /**
     * The handler that was installed before init replaced it; it is null if there was none.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Refilled with versionName and versionCode on each crash, so the newest values overwrite the
     * old ones.
     */
    private Map<String, String> deviceInfo = new HashMap<>();
    /**
     * File names have one-second resolution; two crashes in the same second share a name, and the
     * second write replaces the first file.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Set only when external storage is mounted, while crashFileName is always set. If storage is
     * unmounted, the upload path starts with "null" and the upload ends when the file open fails.
     */
    String crashDir;
    String crashFileName;

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * 初始化默认错误处理
     *
     * @param context
     * @param uploadFile 是否上传错误日志
     */
    public void init(Context context, boolean uploadFile) {
        this.context = context;
        // With uploadFile false nothing is installed; the context is stored but this handler never
        // receives crashes.
        if (uploadFile) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * 处理异常
     *
     * @param ex
     *
     * @return
     */
    private boolean handleException(Throwable ex) {
        // The result is always false, and uncaughtException ignores it.
        if (ex == null) {
            return false;
        }

        try {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    String versionName = pi.versionName == null ? "null" : pi.versionName;
                    String versionCode = pi.versionCode + "";
                    deviceInfo.put("versionName", versionName);
                    deviceInfo.put("versionCode", versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("CrashHandler", "an error occured when collect package info", e);
            }

            saveCrashLog(ex);
            // The upload thread starts before the ImageSaver.pause call, so the upload can proceed
            // while this thread waits.
            new CrashUploadThread(this).start();
            ImageSaver.pause(5*1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 错误日志
     *
     * @param thread    绑定的线程
     * @param throwable 具体的错误
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        handleException(throwable);
        // If a previous handler existed it receives the crash; otherwise the process kills itself
        // and exits with status 1.
        if (defaultHandler != null) {
            Log.e("CrashHandler", "mDefaultException");
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            ImageSaver.pause(2*1000);
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 保存错误日志到文件中
     *
     * @param throwable
     *
     * @return
     */
    private String saveCrashLog(Throwable throwable) {
        // The report is laid out as the build fields, then one key=value line per deviceInfo
        // entry, then the stack traces.
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer()
                .append("主板：" + Build.BOARD)
                .append("\n" + "系统启动程序版本号：" + Build.BOOTLOADER)
                .append("\n" + "系统定制商：" + Build.BRAND)
                .append("\n" + "cpu指令集：" + Build.CPU_ABI)
                .append("\n" + "cpu指令集2：" + Build.CPU_ABI2)
                .append("\n" + "设置参数：" + Build.DEVICE)
                .append("\n" + "显示屏参数：" + Build.DISPLAY)
                .append("\n" + "无线电固件版本：" + Build.getRadioVersion())
                .append("\n" + "硬件识别码：" + Build.FINGERPRINT)
                .append("\n" + "硬件名称：" + Build.HARDWARE)
                .append("\n" + "HOST:" + Build.HOST)
                .append("\n" + "修订版本列表：" + Build.ID)
                .append("\n" + "硬件制造商：" + Build.MANUFACTURER)
                .append("\n" + "版本：" + Build.MODEL)
                .append("\n" + "硬件序列号：" + Build.SERIAL)
                .append("\n" + "手机制造商：" + Build.PRODUCT)
                .append("\n" + "描述Build的标签：" + Build.TAGS)
                .append("\n" + "TIME:" + Build.TIME)
                .append("\n" + "builder类型：" + Build.TYPE)
                .append("\n" + "USER:" + Build.USER)
                .append("\n" + "系统版本:" + Build.VERSION.RELEASE)
                .append("\n" + "型号:" + Build.MODEL)
                .toString() + "\n");

        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey(), value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        // Each cause is printed again as its own trace after the top-level one, whose printout
        // already holds the "Caused by" sections.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append("\r\n" + result);
        try {
            String time = dateFormat.format(new Date());
            String fileName = "crash" + "-" + time + ".log";
            this.crashFileName = fileName;
            // The file is written to crash/liveness under the external storage root only when
            // storage is mounted, but the name is returned in either case.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                crashDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "crash" + File.separator + "liveness" + File.separator;
                File dir = new File(crashDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The report text is encoded with the platform default charset.
                try (FileOutputStream fos = new FileOutputStream(crashDir + fileName)) {
                    fos.write(sb.toString().getBytes());
                }
            }
            return fileName;
        } catch (Exception e) {
            Log.e("CrashHandler", "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * Sends one multipart POST with a single "file" part and returns the first response line, or
     * null on any IOException. filePath is joined to fileName directly, so it must end with a
     * separator.
     */
    static String uploadFile(String filePath, String fileName) {
        LogUtil.logError("fileName:" + fileName);
        LogUtil.logError("filePath:" + filePath);
        final String uploadFile = filePath + fileName;
        String srcMsg = null;
        String boundary = "******";

        try {
            // 服务器地址，可由系统属性 liveness.crashUrl 指定
            URL url = new URL(System.getProperty("liveness.crashUrl", "http://203.0.113.10:10085/upload"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 是否输入参数
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + boundary + "\r\n");
            // The part's filename is the text after the last '/'.
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + uploadFile.substring(uploadFile.lastIndexOf("/") + 1) + "\"\r\n");
            LogUtil.logError("SEND FILE:" + uploadFile.substring(uploadFile.lastIndexOf("/") + 1));
            dos.writeBytes("\r\n");
            // The file is streamed into the request body in 32 KB chunks.
            FileInputStream fis = new FileInputStream(uploadFile);
            byte[] buffer = new byte[32 * 1024];
            int count = 0;
            // 读取文件
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + boundary + "--" + "\r\n");
            dos.flush();

            // Reading the response sends the request; an error status throws here and the method
            // returns null.
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            srcMsg = br.readLine();// 服务器返回的第一行
            LogUtil.logError(srcMsg);
            dos.close();
            is.close();
            conn.disconnect();
        } catch (IOException e1) {
            // 上传文件失败
            e1.printStackTrace();
        }
        return srcMsg;
    }

}
