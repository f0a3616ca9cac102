package com.talranor.gifoji.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * File helpers for the hidden ".gifoji" folder on external storage.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
	/**
	 * Resolved once when the class loads. Each path ends in "/", so a file name can be appended
	 * directly.
	 */
	public static final String IMAGES_PATH  = Environment.getExternalStorageDirectory() + "/.gifoji/.images/";
    public static final String VIDEOS_PATH  = Environment.getExternalStorageDirectory() + "/.gifoji/.gifs/";
    public static final String VT_ROOT_FOLDER = Environment.getExternalStorageDirectory() + "/.gifoji/";

    /**
     * Determines whether external storage (SD card) exists and is
     * writable
     * 
     * @return true if external storage is mounted and not read-only.
     */
    public static boolean storageReady() {
        String cardstatus = Environment.getExternalStorageState();
        // Only these four states count as not ready. Any other state, such as MEDIA_SHARED or
        // MEDIA_CHECKING, returns true.
        if (cardstatus.equals(Environment.MEDIA_REMOVED)
                || cardstatus.equals(Environment.MEDIA_UNMOUNTABLE)
                || cardstatus.equals(Environment.MEDIA_UNMOUNTED)
                || cardstatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
					) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * check whether file exists in SDcard.
     * 
     * @param RemoteFileURL
     *            - used to download particular file.
     * */
    public static boolean IsFileExists(String RemoteFileURL) {
        boolean flag = false;
        String filename = RemoteFileURL.substring(RemoteFileURL.lastIndexOf('/') + 1, RemoteFileURL.length());
        File SDCardRoot;

        // Anything without an image extension is looked up in the videos folder.
        if (IsVideoFile(RemoteFileURL))
            SDCardRoot = new File(VIDEOS_PATH);
        else
            SDCardRoot = new File(IMAGES_PATH);

        // Even a plain existence check creates the folder as a side effect.
        if (!SDCardRoot.exists())
            SDCardRoot.mkdirs();
        File file = new File(SDCardRoot, filename);
        flag = file.exists();
        return flag;
    }

    /**
     * Creates a folder.
     * 
     * @param path
     *            - folder to create from SDcard
     * @return true if we successfully created a folder, or it already exists
     *         before, false if we failed to create a folder
     */
    private static boolean createFolder(String path) {
        // Returns false without touching the disk when storage is not ready.
        if (storageReady()) {
            boolean madeFolder = true;
            File folder = new File(path);
            if (!folder.exists()) {
                madeFolder = folder.mkdirs();
            }
            return madeFolder;
        } else {
            return false;
        }
    }

    /**
     * To remove the files inside a folder at a given path.
     * 
     * @param path
     *            - path of the folder to empty on SDcard.
     */
    public static void deleteFolder(String path) {
        File folder = new File(path);
        // Only direct children are deleted and the folder itself stays. A path that is not a
        // directory does nothing.
        if (folder.isDirectory()) {
            String[] children = folder.list();
            for (int i = 0; i < children.length; i++) {
                new File(folder, children[i]).delete();
            }
        }
    }

    /**
     * Deletes file at the path.
     * 
     * @param path
     *            - path to delete file from SDcard
     * @return true if succeeds, false if fails
     */
    public static boolean deleteFile(String path) {
        boolean flag = false;
        if (storageReady()) {
            File f = new File(path);
            flag = f.delete();
        }
        return flag;
    }

    /**
     * Lists the files (not folders) at a given path, creating the folder if needed.
     * 
     * @param path
     *            - given path.
     * @return - list of file paths, or null if storage is unavailable.
     */
    public static ArrayList<String> getValidFormsAsArrayList(String path) {
        // Null means storage is unavailable or the folder could not be made. An empty list means
        // the folder exists but holds no files.
        ArrayList<String> mFolderList = new ArrayList<String>();
        String filename;
        File root = new File(path);
        if (!storageReady()) {
            mFolderList = null;
        } else if (root.exists() || createFolder(path)) {
            File[] files = root.listFiles();
            for (int i = 0; i < files.length; i++) {
                boolean fstatus = files[i].isDirectory();
                if (fstatus == false) {
                    filename = files[i].getName();
                    mFolderList.add(files[i].getAbsolutePath());
                }
            }
        } else {
            mFolderList = null;
        }
        return mFolderList;
    }

    /**
     * To get list of folder paths from a given path.
     * 
     * @param path
     *            - path to get list of folders.
     * @return - ArrayList of folder paths from specific path.
     */
    public static ArrayList<String> getFoldersAsArrayList(String path) {
        ArrayList<String> mFolderList = new ArrayList<String>();
        File root = new File(path);
        if (!storageReady()) {
            mFolderList = null;
        } else if (root.exists() || createFolder(path)) {
            // Lists only immediate subfolders, not deeper ones. If the path is a file, the result
            // is an empty list.
            if (root.isDirectory()) {
                File[] children = root.listFiles();
                // Add each folder in the chosen directory to a list
                for (File childs : children) {
                    boolean fstatus = childs.isDirectory();
                    if (fstatus == true) {
                        mFolderList.add(childs.getAbsolutePath());
                    }
                }
            }
        } else {
            mFolderList = null;
        }
        return mFolderList;
    }

    /**
     * Gets the file as a byte array.
     * 
     * @param file
     *            - the File object
     * @return the bytes of the file, or null on failure
     */
    public static byte[] getFileAsBytes(File file) {
        byte[] fileBytes = null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            long filelength = file.length();
            // Java arrays are indexed by int, so larger files return null.
            if (filelength > Integer.MAX_VALUE) {
                Log.e(TAG, "File " + file.getName() + "is too large");
            } else {
                int length = (int) filelength;
                byte[] bytes = new byte[length];
                
                // Read in the bytes
                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than asked, so the loop runs until the array is full
                // or read returns -1 at end of stream.
                while (offset < bytes.length
                        && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
                    offset += numRead;
                }
                // Fewer bytes than the length reported earlier means the file shrank while being
                // read; null is returned.
                if (offset < bytes.length) {
                    new IOException("Could not completely read file " + file.getName()).printStackTrace();
                } else {
                    fileBytes = bytes;
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot find " + file.getName());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + file.getName());
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot close input stream for " + file.getName());
                e.printStackTrace();
            }
        }
        return fileBytes;
    }

    public static String GetOnlyFilename(String RemoteFileURL) {
        return RemoteFileURL.substring(RemoteFileURL.lastIndexOf('/') + 1, RemoteFileURL.length());
    }

    /**
     * To check whether downloaded file is Video or not.
     * 
     * @param RemoteFilePath
     *            - file Name to download from server.
     * @return - false for jpg, jpeg, gif and png files, otherwise true.
     * */
    private static boolean IsVideoFile(String RemoteFilePath) {
        String extension = "";
        int i = RemoteFilePath.lastIndexOf('.');
        // i > 0 means a name like ".gif" gets no extension. It is treated as a video, as is a name
        // with no dot at all.
        if (i > 0)
            extension = RemoteFilePath.substring(i + 1);
        if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")
                || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png"))
            return false;
        else
            return true;
    }

    /**
     * Gets md5hash of the file's contents.
     * 
     * @param file
     *            - the file to hash
     * @return MD5 hash of the file
     */
    public static String getMd5Hash(File file) {

        String str = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            int chunkSize = 256;
            byte[] chunk = new byte[chunkSize];
            int l = 0, length;
            long lLength = file.length();
            if (lLength > Integer.MAX_VALUE) {
                Log.e(TAG, "File " + file.getName() + "is too large");
            } else {

                length = (int) lLength;
                InputStream is = new FileInputStream(file);

                // Full 256-byte chunks come first and the tail comes after. E.g. 600 bytes gives
                // two full chunks (l = 512) and a remainder of 88.
                while (l + chunkSize < length) {
                    is.read(chunk, 0, chunkSize);
                    digester.update(chunk, 0, chunkSize);
                    l += chunkSize;
                }
                int remaining = length - l;
                if (remaining > 0) {
                    is.read(chunk, 0, remaining);
                    digester.update(chunk, 0, remaining);
                }
                byte[] messageDigest = digester.digest();
                // Signum 1 keeps the value positive. toString(16) drops leading zeros, so the loop
                // pads to 32 hex digits: a digest starting 0x0a yields 31 digits and gets one '0'.
                BigInteger number = new BigInteger(1, messageDigest);
                str = number.toString(16);
                while (str.length() < 32) {
                    str = "0" + str;
                }

                is.close();
            }
        }

        catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getMessage());

        } catch (FileNotFoundException e) {
            Log.e("No Cache File", e.getMessage());

        } catch (IOException e) {

            Log.e("Problem reading from file", e.getMessage());
        }
        // Null when the file is too large or an error was caught.
        return str;
    }

}
