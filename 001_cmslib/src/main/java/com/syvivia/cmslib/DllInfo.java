/*
 * Locates the two native libraries and accepts a file only when its SHA-1 digest matches a known
 * value. The static initializer first runs setupFolder, which works out candidate folders and
 * picks the 32- or 64-bit names, digests and download paths, and then runs setupFiles, which
 * checks the system folder. The accepted paths are kept in the static DllNames array. searchPath,
 * setPath, setFiles and getFiles all share that array, so every instance sees the same paths, and
 * DLLisOK reports whether it holds any.
 */
package com.syvivia.cmslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DllInfo {

    public static String systemFolder;     //From %windir%\System32 or %windir%\SysWOW64
    public static String currentFolder;    //From running folder
    public static String archFolder;       //From arch folder (x64 or x86) inside the running folder
    public static String tempFolder;       //From java.io.tmpdir

    //  Custom .dll folder for windows
    public static String customFolder;
    public static String[] DllNames;

    static {
        // Order matters: setupFiles reads Dlls and SHAs, which only setupFolder assigns. Those
        // fields have no initializers, so the values set here are not reset when their
        // declarations are reached later.
        setupFolder();
        setupFiles();
    }

    
    static void setupFolder()
    {
        String s = System.getProperty("os.name");
        MTCMS.debugMsg("os.name - " + s);
        s = System.getProperty("user.home");
        MTCMS.debugMsg("user.home - " + s);
        s = System.getProperty("java.class.path");
        MTCMS.debugMsg("java.class.path - " + s);

        boolean win64bit = false;
        s = System.getenv("WinDir");
        String path = "";
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");

        //  system folder is only set on windows
        if (os.indexOf("Windows") != -1) {
            // A 64-bit layout needs both the ProgramFiles(x86) variable and an os.arch containing
            // 64. A 32-bit JVM on 64-bit Windows reports x86, so it gets sysWOW64 and the 32-bit
            // digests. On other systems path stays empty.
            win64bit = System.getenv("ProgramFiles(x86)") != null;
            if (win64bit) {
                win64bit = arch.indexOf("64") != -1;
                if (win64bit) {
                    path = s + "\\system32\\";
                } else {
                    path = s + "\\sysWOW64\\";
                }
            } else {
                path = s + "\\system32\\";
            }
        }
        systemFolder = path;
        MTCMS.debugMsg("SYSTEM DLLPATH=" + systemFolder);

        s = System.getProperty("user.dir");
        currentFolder = s + "\\";
        MTCMS.debugMsg("Current DLLPATH=" + currentFolder);

        String dName;
        if (win64bit) {
            dName = "x64";
        } else {
            dName = "x86";
        }
        // With working directory C:\app and win64bit true this gives C:\app\x64\. Backslashes are
        // used on every platform.
        archFolder = s + "\\" + dName + "\\";
        MTCMS.debugMsg("architecture DLLPATH=" + archFolder);

        s = System.getProperty("java.io.tmpdir");
        tempFolder = s;
        MTCMS.debugMsg("temporary DLLPATH=" + tempFolder);

        Dlls = new String[]{
            "MTCMS.DLL",
            "MTCMSJ.DLL"};

        // for MTCMS.dll and MTCMSJ.dll
        String[] shas32 = new String[]{
            "047d1619573c690dd612183ca25c37afb838d71a", //  MTCMS.dll
            "4564bbd7733ac5e454c872174f168577a63a0a52" //  MTCMSJ.dll
        };

        String[] shas64 = new String[]{
            "b4f33deb6ea9c45685f2cf4da403638de18302dc", //  MTCMS.dll
            "a28e97d5e72fee2d6003c2e534aff853ef9cac04" //  MTCMSJ.dll
        };

        // SHAs is index-aligned with Dlls: SHAs[i] is the expected digest of Dlls[i].
        if (win64bit) {
            SHAs = shas64;
        } else {
            SHAs = shas32;
        }

        // Relative paths such as x86/MTCMS.DLL, joined onto a base in getDownloadingSources.
        downloadFiles = new String[Dlls.length];
        for (int i = 0; i < Dlls.length; ++i) {
            downloadFiles[i] = dName + "/" + Dlls[i];
        }
    }

    static String SHA1(byte[] data) throws NoSuchAlgorithmException {

        // The standard algorithm name SHA selects SHA-1; the digest is then turned into hex text
        // for comparison.
        MessageDigest md = MessageDigest.getInstance("SHA"); //SHA1
        md.update(data);
        byte hash[] = md.digest();
        return util.getHexString(hash);
    }

    /**
     * True only when path names an existing regular file whose content hashes to sha1, compared
     * ignoring case. Any exception while reading or hashing yields false.
     */
    static boolean isFileExist(String path, String sha1) {
        boolean exists = false;
        boolean isFile = false;
        boolean sha1Match = false;

        try {
            File f = new File(path);
            exists = f.exists();
            isFile = f.isFile();
            if (exists && isFile) {
                byte[] bytes = new byte[(int) f.length()];
                InputStream ins = new FileInputStream(f);
                ins.read(bytes, 0, bytes.length);
                ins.close();
                String s = SHA1(bytes);
                MTCMS.debugMsg("SHA(" + sha1 + ")- " + s);
                sha1Match = sha1.equalsIgnoreCase(s);
            }
        } catch (Exception e) {
            return false;
        }
        return (exists && isFile && sha1Match);
    }

    private static String[] Dlls;

    private static String[] SHAs;

    /**
     * Every file is checked even after a mismatch. Only a full match stores the system-folder
     * paths; otherwise DllNames becomes null, so DLLisOK fails.
     */
    static boolean setupFiles() {
        int i;
        DllNames = new String[Dlls.length];
        boolean er = false;

        //  check file in system folder
        for (i = 0; i < Dlls.length; ++i) {
            if (!isFileExist(systemFolder + Dlls[i], SHAs[i])) {
                er = true;
            }
        }

        if (!er) {
            for (i = 0; i < Dlls.length; ++i) {
                DllNames[i] = systemFolder + Dlls[i];
            }
            return true;
        }
        DllNames = null;
        return false;
    }

    /**
     * Same check as setupFiles but for any folder. path must end with a separator because names
     * are appended directly, e.g. D:\libs\ plus MTCMS.DLL.
     */
    static boolean searchPath(String path) {

        MTCMS.debugMsg("search DLLs in path - " + path);
        int i;
        boolean er = false;
        //  check file in the given path
        for (i = 0; i < Dlls.length; ++i) {
            if (!isFileExist(path + Dlls[i], SHAs[i])) {
                er = true;
            }
        }
        if (!er) {
            DllNames = new String[Dlls.length];
            for (i = 0; i < Dlls.length; ++i) {
                DllNames[i] = path + Dlls[i];
            }
            return true;
        }
        DllNames = null;
        return false;
    }

    void setFiles(String[] fns) {
        DllNames = fns;
    }

    /**
     * Builds paths without any digest check; with an empty path the entries are bare names.
     */
    void setPath(String path) {
        DllNames = new String[Dlls.length];
        for (int i = 0; i < Dlls.length; ++i) {
            DllNames[i] = path + Dlls[i];
        }
    }

    String[] getFiles() {
        return DllNames;
    }

    private static String[] downloadFiles;

    /**
     * With basePath base/ on 64-bit Windows this returns base/x64/MTCMS.DLL and
     * base/x64/MTCMSJ.DLL.
     */
    String[] getDownloadingSources(String basePath) {
        String[] sources = new String[downloadFiles.length];
        for (int i = 0; i < Dlls.length; ++i) {
            sources[i] = basePath + downloadFiles[i];
        }
        return sources;
    }

    /**
     * True after a successful setupFiles or searchPath, or after setFiles or setPath stored at
     * least one entry.
     */
    static boolean DLLisOK() {
        if (DllNames != null && DllNames.length > 0) {
            return true;
        }
        return false;
    }

}
