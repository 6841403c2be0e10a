/*
 * Manages H5 game packages on external storage: locating their folder, unzipping them on a pool
 * thread, checking completion and deleting folders. unzipGameAsync marks the game in
 * GameManager.unzipingList and clears the target folder before unzipStream extracts into it. On
 * success it records the index path in the database, deletes the zip and writes the marker file
 * that isGameUnzipped checks. Outcomes reach callers through the UnzipListener registered for the
 * game id in unzipCallbacks.
 */
package com.velnero.gamefolder.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.velnero.gamefolder.GameLobbyManager;
import com.velnero.gamefolder.GameManager;
import com.velnero.gamefolder.UnzipListener;
import com.transsion.core.log.LogUtils;
import com.transsion.core.pool.TranssionPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 游戏文件操作工具类
 */
public class GameFileUtil {
    /**
     * Listeners keyed by game id. unzipGameAsync reads an entry on a pool thread and never removes
     * it.
     */
    public static Map<String, UnzipListener> unzipCallbacks = new HashMap<String, UnzipListener>();

    /**
     * 获取临时文件存储路径(clear data会清除)
     */
    public static String getCacheDirPath(Context context) {
        return context.getApplicationContext().getCacheDir().getAbsolutePath();
    }

    /**
     * 存放H5游戏活动的位置
     */
    public static String getH5GamePath(String gameId) {
        // Example: game id "42" gives the h5games/42 folder under external storage.
        return Environment.getExternalStorageDirectory().getPath() +
                "/h5games/" + gameId;
    }

    /**
     * 异步解压缩H5游戏包
     */
    public static void unzipGameAsync(final Context context, final String gameId, final File zipFile, final String unzipDir) {
        // The task runs on the shared pool, so this method returns at once and the result arrives
        // only through unzipCallbacks.
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Every path after this line removes the id again, whether it succeeds, fails or
                // throws, so the list only holds games whose unzip is in progress.
                GameManager.unzipingList.put(gameId, true);
                boolean bRet = false;
                InputStream is = null;

                try {
                    File unzipDirFile = new File(unzipDir);
                    // Removing stale contents first keeps files from an earlier extraction from
                    // mixing with the new ones.
                    if (unzipDirFile.exists()) {
                        deleteDirectory(unzipDirFile);
                    }
                    unzipDirFile.mkdirs();
                    is = new FileInputStream(zipFile);
                    bRet = GameFileUtil.unzipStream(is, unzipDirFile);
                    LogUtils.d("LoadingGame", new Object[]{"解压" + (bRet ? "成功" : "失败")});
                    if (bRet) {
                        //将解压成功的加到gamelobby数据库
                        GameLobbyManager.getInstance(context).getAppDao().updateAppZipPath(gameId, "file://" + getH5GamePath(gameId) + "/index.html");
                        // The zip is deleted only after the database holds the index path. The
                        // result is only logged.
                        boolean d = zipFile.delete();//删除zip

                        // The marker path comes from getH5GamePath and not from unzipDir, so
                        // isGameUnzipped agrees only when callers pass that same folder as
                        // unzipDir. The marker is written after the database update and the zip
                        // deletion.
                        File unzipSuccessFile = new File(getH5GamePath(gameId) + "//" + ConstantUtil.UNZIP_SUCCESS_FILE_NAME);
                        if (!unzipSuccessFile.exists()) {
                            unzipSuccessFile.createNewFile();
                        }
                        LogUtils.d("LoadingGame", new Object[]{"删除.zip" + (d ? "成功" : "失败")});
                        GameManager.unzipingList.remove(gameId);
                        // An exception from onSuccess falls into the catch below, which then also
                        // calls onFailure.
                        if (unzipCallbacks.containsKey(gameId) && null != unzipCallbacks.get(gameId)) {
                            unzipCallbacks.get(gameId).onSuccess();
                        }

                    } else {
                        // Partial output is removed so a failed unzip leaves no folder, and
                        // isGameUnzipped reports false.
                        boolean d = deleteDirectoryChecked(unzipDirFile);//删除解压目录
                        LogUtils.d("LoadingGame", new Object[]{"删除解压失败的目录" + (d ? "成功" : "失败")});

                        GameManager.unzipingList.remove(gameId);
                        if (unzipCallbacks.containsKey(gameId) && null != unzipCallbacks.get(gameId)) {
                            unzipCallbacks.get(gameId).onFailure();
                        }

                    }

                } catch (Exception e) {
                    GameManager.unzipingList.remove(gameId);
                    if (unzipCallbacks.containsKey(gameId) && null != unzipCallbacks.get(gameId)) {
                        unzipCallbacks.get(gameId).onFailure();
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取存储空间可用剩余容量，预留4个block，便于存储解压过程中的临时文件
     */
    public static long getAvailableSpace(File file) {
        // Four blocks are held back. For example, 100 available blocks of 4096 bytes give 96 ×
        // 4096 = 393,216 bytes. Fewer than four available blocks give a negative result.
        StatFs statFs = new StatFs(file.getPath());
        long blockSize = statFs.getBlockSize();
        long availableSize = statFs.getAvailableBlocks() - 4L;
        return availableSize * blockSize;
    }

    /**
     * 获取Zip包解压后所占空间大小
     *
     * @param zipFileAbsolutePath Zip包绝对地址路径
     *                            return long size zip包解压后所占空间大小
     */
    public static long getZipUncompressedSize(String zipFileAbsolutePath) {
        // Sums each entry's declared uncompressed size. An entry of unknown size reports -1 and
        // lowers the total by one, and a zip that cannot be opened gives 0.
        long size = 0;
        ZipFile zipFile;

        try {
            zipFile = new ZipFile(zipFileAbsolutePath);
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                size += entries.nextElement().getSize();
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Complete only when the folder, its index.html and the success marker all exist, so a folder
     * left by an interrupted unzip without a marker counts as not unzipped.
     */
    public static boolean isGameUnzipped(String gameId) {
        boolean bRet = false;
        File gameFolder = new File(getH5GamePath(gameId));
        File gameIndex = new File(getH5GamePath(gameId) + "/index.html");

        File unzipSuccess = new File(getH5GamePath(gameId) + "//" + ConstantUtil.UNZIP_SUCCESS_FILE_NAME);
        if (gameFolder.exists() && gameIndex.exists() && unzipSuccess.exists()) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * 异步删除目录
     */
    public static void deleteDirectoryAsync(final File dir) {
        TranssionPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                deleteFilesSilently(dir);
            }
        });
    }

    /**
     * 删除目录
     */
    public static void deleteDirectory(File dir) {
        // Runs the same silent recursive delete on the calling thread.
        deleteFilesSilently(dir);
    }

    /**
     * 静默删除文件，不关心是否删除成功
     */
    private static void deleteFilesSilently(File dir) {
        // listFiles returns null for a non-directory, so a plain file passed here is left in
        // place. A directory is emptied depth first and then removed, and failures are ignored.
        if (null != dir) {
            final File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFilesSilently(file);
                    } else {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    dir.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除目录并检查是否删除成功
     *
     * @return 若删除成功，返回true，失败返回false
     */
    public static boolean deleteDirectoryChecked(File dir) {
        // A null argument counts as success. The recursion stops at the first entry that fails to
        // delete and returns false, leaving the remaining entries and the directory in place.
        if (dir == null) {
            return true;
        }
        if (dir.isDirectory()) {
            final File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteDirectoryChecked(file))
                        return false;
                }
            }
        }
        return dir.delete();//如果删除失败，返回false
    }

    /**
     * 解压游戏等资源
     */
    public static boolean unzipStream(InputStream is, File dir) {
        // Returns false for a null stream or any exception during extraction. Files already
        // written stay on disk, so callers delete the folder on false.
        boolean bRet = true;
        if (is == null) {
            return false;
        }
        ZipEntry entry;
        ZipInputStream zipis = new ZipInputStream(is);
        byte[] buf = new byte[1024];
        int nReadSize = 0;

        try {
            // Entries are written in stream order. A file's parent directories are created before
            // it is written, with or without a directory entry.
            while ((entry = zipis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    String fileName = entry.getName();
                    File entryDir = new File(dir, fileName);
                    // An escaping entry is turned into an exception, which the catch below
                    // converts to a false result.
                    if (!isInsideDir(dir, entryDir)) {
                        throw new IOException("Zip entry outside target dir: " + fileName);
                    }
                    entryDir.mkdirs();
                } else {
                    File file = new File(dir, entry.getName());
                    if (!isInsideDir(dir, file)) {
                        throw new IOException("Zip entry outside target dir: " + entry.getName());
                    }
                    // Creates missing parents, since an archive may list a file without its
                    // directory entry.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so each file receives only its own bytes.
                        while ((nReadSize = zipis.read(buf)) != -1) {
                            fos.write(buf, 0, nReadSize);
                        }
                    }
                }
            }
        } catch (Exception e) {
            bRet = false;

        } finally {
            // Closing the zip stream also closes the stream it wraps.
            try {
                zipis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * 判断解压目标是否位于解压目录之内，防止条目名中的"../"写到目录之外
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links. With dir /a/b, the entry "../c"
        // resolves to /a/c and is rejected. Adding the separator keeps /a/bc from passing as
        // inside /a/b.
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(dirPath) || targetPath.startsWith(dirPath + File.separator);
    }
}
