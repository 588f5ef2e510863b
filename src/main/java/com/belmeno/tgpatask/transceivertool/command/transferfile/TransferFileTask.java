/*
 * Uploads log files for a task: checkParamValid validates the task map and fills the parameter
 * fields, then executeTask resolves the log path to a list of files sorted newest first. When that
 * list holds more than one file, the task queues one child TransferFileTask per file, up to
 * maxFileNum, each with its own auth code and numbered destination name, and then finishes. A
 * single file is size-checked, zipped under the external files directory and sent through
 * ReportBase.upload2Tdm. Status and errorCode carry the outcome, and the result map collects the
 * report fields. checkParamValid must run before executeTask, because executeTask reads the
 * parameter fields that it sets.
 */
package com.belmeno.tgpatask.transceivertool.command.transferfile;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 实现上传文件功能
 *      1、单个文件：压缩后直接上传
 *      2、多个文件：为每个文件创建一个新的上传任务
 */
public class TransferFileTask extends TNetCommandTask {
    /**
     * These fields keep their defaults until checkParamValid copies the validated values from
     * data.
     */
    private String logPathParam = "";
    private String authCodeParam = "";
    private String authCodesParam = "";
    private String urlParam = "";
    private String destNameParam = "";
    private String methodParam = "";
    /**
     * checkParamValid clamps both limits: maxFileNumParam to 1..10 files and maxFileSizeParam to 1
     * byte..100 MiB.
     */
    private int maxFileNumParam = 0;
    private long maxFileSizeParam = 0;


    /**
     * Snapshot of one candidate file. The modified time and size are read once, when the entry is
     * built, so later sorting and size sums use these values even if the file changes afterwards.
     */
    private static class  UploadFileInfo implements  Comparable<UploadFileInfo>{
        private File fileHandle = null;
        private long modifyTime = 0;
        private long fileSize = 0;

        private UploadFileInfo(File f){
            fileHandle = f;
            modifyTime = f.lastModified();
            fileSize = f.length();
        }

        /**
         * Sorts by last-modified time in ascending order; getFileListOrderByTimeDesc then reverses
         * the sorted list so the newest file comes first.
         */
        @Override
        public int compareTo(UploadFileInfo another) {
            return Long.compare(this.modifyTime, another.modifyTime);
        }
    }


    /**
     * The task map is copied into data, so the defaults that checkParamValid adds stay in this
     * task's own map. Every report key is pre-filled with an empty string so the result always
     * carries the full set. Each task, child tasks included, gets its own event_id, while children
     * share the parent's taskID.
     */
    public TransferFileTask(String nameParam, long id, String typeParam,Map<String,String> mapParam,String taskSceneParam) {
        name = nameParam;
        taskScene = taskSceneParam;
        taskID = id;
        type = typeParam;
        result = new HashMap<>();
        data = new HashMap<>();
        data.putAll(mapParam);
        //上报参数的初始化赋值
        result.put("taskScene",taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Each failure check sets status and errorCode and returns at once, so later steps assume all
     * earlier checks passed.
     */
    @Override
    public void executeTask(){
        long startTimeStampMS = System.currentTimeMillis();
        LogUtil.i("TGPA", String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(),startTimeStampMS));
        try{
            // The path check runs on the raw logPath before it is made absolute, so a relative
            // path passes here and is resolved only further down.
            if(!checkFileGDPR(this.logPathParam)){
                LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: checkFileGDPR fail",taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PRIVATE_FILE.getKey();
                return;
            }
            //补充上传参数（文件路径/网络类型等）
            result.put("filename",data.get("logPath"));
            result.put("client_path",data.get("logPath"));
            result.put("server_path",data.get("destName"));
            result.put("network_type",TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr",TransceiverManager.getInstance().localIp4);
            // The task type must appear in the control config's released function list. Children
            // are queued with type "log", so they pass this check only when "log" is in that list.
            if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(this.type)){
                LogUtil.e("TGPA",String.format("forbidden task type %s",this.name));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            String absLogPath = logPathParam;
            // A relative path is taken as relative to the app's external files directory; for
            // example, "logs/a.txt" becomes that directory plus "/logs/a.txt".
            if(!absLogPath.startsWith("/")){
                absLogPath = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()) + File.separator + absLogPath;
            }
            //优化目录作为入参时最新的文件的排序，获取到最新的文件
            ArrayList<UploadFileInfo> fileList = getFileListOrderByTimeDesc(absLogPath);
            if(fileList.size() == 0){
                //获取文件列表为空
                LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: Get src filelist is empty",taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILELIST_EMPTY.getKey();
                return;
            }
            // More than one match means the parent does no upload itself and only fans out child
            // tasks.
            if(fileList.size() > 1) {
                // 返回多个文件时，为每个文件创建单独的上传任务
                String[] authCodeList = authCodesParam.split(";;");
                // The first segment of authCodes is skipped, and child i gets segment i+1. For
                // example, "x;;a;;b;;c" with maxFileNum 3 splits into 4 parts, 4 - 1 >= 3 holds,
                // and the children get a, b and c.
                if(authCodeList.length - 1 >= maxFileNumParam){
                    // Only the newest maxFileNum files are queued; if fewer files exist, the loop
                    // stops at the list size.
                    for(int i = 0;i < fileList.size() && i < maxFileNumParam;i++) {
                        String urlAuthCode = authCodeList[i + 1];
                        // Children are named destName_1, destName_2 and so on, from newest to
                        // oldest. Each child gets a concrete file path, so its own listing
                        // normally yields one file and it takes the single-file path.
                        String strDestName = String.format(Locale.ENGLISH, "%s_%d", destNameParam, i + 1);
                        String strLogPath = fileList.get(i).fileHandle.getPath();

                        HashMap<String, String> mCloneMap = new HashMap<>(data);
                        mCloneMap.put("authCode", urlAuthCode);
                        mCloneMap.put("destName", strDestName);
                        mCloneMap.put("logPath", strLogPath);

                        TransceiverManager.getInstance().addTaskList(1,
                                                                                        new TransferFileTask(this.name, taskID, "log", mCloneMap,taskScene));

                        LogUtil.i("TGPA",String.format(Locale.ENGLISH, "TaskId=%d add task: logPath=%s,destName=%s", taskID,strLogPath,strDestName));
                    }
                    // The parent counts as done once the children are queued.
                    status = TaskStatus.DONE.getKey();
                    errorCode = ErrorCode.SUCCESS.getKey();
                    return;
                }
                else{
                    //多文件上传时，authcode个数 < maxFileNum
                    LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: maxFileNum=%d,authcode.size=%d",taskID,maxFileNumParam,authCodeList.length));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                }
                return;
            }

            //判断源文件是否满足上传大小/归档文件是否满足上传大小
            long srcFileSize = getFileSize(fileList,maxFileNumParam);
            // With a single file, this is that file's snapshot size; it must lie in
            // 1..maxFileSizeParam, so an empty file fails here.
            result.put("filesize",String.valueOf(srcFileSize));
            if(srcFileSize > maxFileSizeParam || srcFileSize < 1){
                LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: Src fileSize is not ok: %d",taskID,srcFileSize));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                return;
            }
            // 判断文件夹是否存在，如果不存在则新建文件夹
            String strDirName = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            if(strDirName == null || strDirName.length() == 0){
                LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: can not get exFileDir",taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            // The archive directory is <external files dir>/ENQSDK/zipfiles/, and a separator is
            // added only when the base has no trailing slash.
            strDirName = strDirName.endsWith("/") ? String.format("%sENQSDK/zipfiles/", strDirName) :
                                                                    String.format("%s/ENQSDK/zipfiles/", strDirName);
            File doc = new File(strDirName);
            // The result of mkdirs is only logged; if it fails, the failure shows up when the zip
            // stream cannot be opened.
            if (!doc.exists()) {
                LogUtil.v("TGPA",String.valueOf(doc.mkdirs()));
            }
            // The archive is named after destName, so an earlier archive with the same name is
            // overwritten.
            String zipFileName = String.format("%s%s", strDirName, destNameParam);
            errorCode = compressFile(fileList,zipFileName,maxFileNumParam);
            long timeStampMS_After_Compression = System.currentTimeMillis();
            LogUtil.v("TGPA",String.valueOf(timeStampMS_After_Compression));
            // Any non-success code from compressFile, or a missing archive, is reported as
            // ERROR_SYSTEM_COMPRESS, which replaces the more specific code.
            if (errorCode == ErrorCode.SUCCESS.getKey()  && FileUtil.checkFileExsits(zipFileName)) {
                long zipFileSize = FileUtil.getFileSize(zipFileName);
                //如果文件小于1字节或者大于20M则不上报
                if(zipFileSize > 20*1024*1024 || zipFileSize < 1){
                    LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: compressed filesize is not ok: %d",taskID,zipFileSize));
                    status = TaskStatus.FAILED.getKey();
                    errorCode = ErrorCode.ERROR_SYSTEM_FILE_SIZE.getKey();
                    return ;
                }
                errorCode = ReportBase.getInstance().upload2Tdm(zipFileName,destNameParam, urlParam, authCodeParam, methodParam);
                long timeStampMS_After_Upload = System.currentTimeMillis();
                // upload_time covers only the upload, measured from the end of compression.
                result.put("upload_time",String.valueOf(timeStampMS_After_Upload - timeStampMS_After_Compression));
                if(errorCode == ErrorCode.SUCCESS.getKey()){
                    status = TaskStatus.DONE.getKey();
                }
                else if(errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()){
                    // A null HTTP response is treated as a timeout and marks the task REDO rather
                    // than FAILED.
                    status = TaskStatus.REDO.getKey();
                    LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Fail:response is null(timeout) ",taskID));
                }
                else{
                    //cos上报失败
                    status = TaskStatus.FAILED.getKey();
                    LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Faild:cos server error(reporter invalid/auth fail/parse fail) ",taskID));
                }
                return ;
            }else {
                //压缩文件失败
                LogUtil.e("TGPA",String.format(Locale.ENGLISH,"TaskId=%d Failed: Compress zip file %s",taskID,zipFileName));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_COMPRESS.getKey();
                return;
            }
        } catch (Exception ex) {
            // Any exception not handled above, such as a runtime error from the manager or config,
            // ends as FAILED with ERROR_TASK_FAIL_UNKNOWN.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i("TGPA", String.format(Locale.ENGLISH, "TaskId=%d Fail:%s", taskID, ex.toString()));
        } finally {
            LogUtil.i("TGPA", String.format(Locale.ENGLISH,"TaskId=%d End ",taskID));
            // The finally block also runs after every return above, so event_code and
            // event_total_time are recorded on every exit path, early failures included.
            result.put("event_code", String.valueOf(errorCode));
            long endTimeStampMS = System.currentTimeMillis();
            result.put("event_total_time",String.valueOf(endTimeStampMS - startTimeStampMS));
        }
    }

    /**
     * Returns false at the first missing or empty required value. These are type (only its
     * presence is checked), logPath, authCode, authCodes, url and destName; authCodes is required
     * even when only one file is uploaded. Optional values get defaults written back into data.
     */
    @Override
    public boolean checkParamValid(){
        if(data == null){
            return false;
        }

        if (!data.containsKey("type")) {
            return false;
        }
        if (!data.containsKey("logPath") || data.get("logPath") == null || data.get("logPath").length() < 1) {
            return false;
        }
        logPathParam = data.get("logPath");

        if (!data.containsKey("authCode") || data.get("authCode") == null || data.get("authCode").length() < 1) {
            return false;
        }
        authCodeParam = data.get("authCode");


        if (!data.containsKey("authCodes") || data.get("authCodes") == null || data.get("authCodes").length() < 1) {
            return false;
        }
        authCodesParam = data.get("authCodes");


        if (!data.containsKey("url") || data.get("url") == null || data.get("url").length() < 1) {
            return false;
        }
        urlParam = data.get("url");


        if (!data.containsKey("destName") || data.get("destName") == null || data.get("destName").length() < 1) {
            return false;
        }
        destNameParam = data.get("destName");

        if (!data.containsKey("bucket") || data.get("bucket") == null || data.get("bucket").length() < 1) {
            data.put("bucket", "transceivertool");
        }

        if (!data.containsKey("method") || data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        methodParam = data.get("method");

        try{
            // A missing maxFileNum makes parseInt throw on null, and the catch turns that into the
            // default 10. A number outside 1..10, such as 0 or 25, is also replaced by 10.
            int maxNum = Integer.parseInt(data.get("maxFileNum"));
            if(maxNum < 1 || maxNum > 10){
                maxNum = 10;
                data.put("maxFileNum",String.valueOf(maxNum));
            }
            maxFileNumParam = maxNum;
        }catch (Exception ex){
            maxFileNumParam = 10;
            data.put("maxFileNum",String.valueOf(10));
        }
        try{
            int maxSize = Integer.parseInt(data.get("maxFileSize"));
            // maxFileSize is in bytes and capped at 100 MiB (104857600). A value beyond int range
            // fails parsing and also falls back to the cap.
            if(maxSize < 1 || maxSize > 100*1024*1024){
                maxSize = 100*1024*1024;
                data.put("maxFileSize",String.valueOf(maxSize));
            }
            maxFileSizeParam = maxSize;
        }catch (Exception ex){
            maxFileSizeParam = 100*1024*1024;
            data.put("maxFileSize",String.valueOf(100*1024*1024));
        }

        // sensitiveInfo is only given a default here; this class never reads it.
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        return true;
    }

    /**
     * @return 返回指定个数文件的总大小，单位为字节
     */
    private long getFileSize(ArrayList<UploadFileInfo> fileList,int maxFileNum){
        // Returns 0 when maxFileNum is outside 1..10, and executeTask then rejects that through
        // its size-below-1 check.
        long fileSize = 0;
        if(maxFileNum < 1 || maxFileNum > 10){
            return fileSize;
        }
        int fileNum = 0;
        // Sums the snapshot sizes of the first maxFileNum entries in list order, which are the
        // newest files; sizes 300, 200 and 100 with maxFileNum 2 give 500.
        for(UploadFileInfo fInfo : fileList){
            if(fileNum >= maxFileNum){
                break;
            }
            fileNum++;
            fileSize += fInfo.fileSize;
        }
        return fileSize;
    }

    /**
     * 为当前输入的归档文件列表创建归档文件，最多归档maxFileNum个文件（至少一个）
     */
    private int compressFile(ArrayList<UploadFileInfo> fileList,String zipFileName,int maxFileNum) {
        // o holds the most recently opened input stream so that the finally block can close it
        // when copying fails midway.
        Object o = null;
        Closeable zos = null;
        int zipStatus = ErrorCode.SUCCESS.getKey();
        File sourceFile = new File(zipFileName);
        try {
            zos = new ZipOutputStream(new FileOutputStream(sourceFile));
            int fileNum = 0;
            for (UploadFileInfo fi : fileList) {
                // Each entry takes the bare file name, so the archive has no directory structure.
                FileInputStream fis = new FileInputStream(fi.fileHandle);
                o = fis;
                ((ZipOutputStream) zos).putNextEntry(new ZipEntry(fi.fileHandle.getName()));
                // Copies in 1 KiB chunks until read returns -1 at the end of the file.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    ((ZipOutputStream) zos).write(buffer, 0, length);
                }
                fis.close();
                // The count is checked after a file is written, so at least one file is archived
                // even when maxFileNum is below 1; with maxFileNum 2, the loop stops after the
                // second file.
                if(++fileNum >= maxFileNum){
                    break;
                }
            }
            ((ZipOutputStream) zos).close();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // give the more specific code. It covers both an archive that cannot be created and a
            // source file that cannot be opened.
            zipStatus = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
        } catch (IOException e) {
            zipStatus = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } finally {
            // Closing again here releases the archive stream when an exception skipped the close
            // inside the try block.
            if (zos != null){
                try {
                    ((Closeable) zos).close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            // Only the last opened input stream can still be open here, because each earlier one
            // was closed before the next was opened.
            if (o != null){
                try {
                    ((FileInputStream) o).close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return zipStatus;
    }

    /**
     * 优化目录作为入参时最新的文件的排序(只适用于一级目录，未实现递归)
     * 路径为文件时返回只包含该文件的列表；
     * 路径为目录时返回目录中按修改时间降序排序的文件列表；
     * 路径不存在时，以最后一段作为正则表达式匹配上级目录中的文件名
     */
    private ArrayList<UploadFileInfo> getFileListOrderByTimeDesc(String pathName) {
        // Subdirectories are never descended into, in either branch.
        ArrayList<UploadFileInfo> fileList = new ArrayList<>();
        // One trailing slash is removed so that "dir/" is found and split in the same way as
        // "dir".
        if(pathName != null && pathName.endsWith("/")){
            //移除最后/
            pathName = pathName.substring(0,pathName.length() - 1);
        }
        // An existing path is used as it stands: a file gives a one-entry list, and a directory
        // gives its direct regular files.
        if(FileUtil.checkFileExsits(pathName)){
            //直接获取到具体的文件法或者目录
            File f = new File(pathName);
            if(f.isFile()){
                fileList.add(new UploadFileInfo(f));
            }else if(f.isDirectory()){
                File[] files = f.listFiles();
                if(files == null){
                    return  fileList;
                }
                for(File file : files){
                    //仅取一级目录中的文件
                    if(!file.isFile()){
                        // Subdirectories are skipped; there is no recursion.
                        continue;
                    }
                    fileList.add(new UploadFileInfo(file));
                }
            }
        }else{
            //采用正则表达方式获取到文件列表
            String[] pathParts = pathName.split("/");
            //访问根目录禁止
            if(pathParts.length < 3){
                // Splitting "/a/b" gives "", "a" and "b", so fewer than three parts means a
                // pattern directly under the root, such as "/x", and that is refused.
                return fileList;
            }
            // A path that does not exist is read as a parent directory plus a regex on the last
            // segment. For example, "/sdcard/app/logs/err_.*" lists the files in /sdcard/app/logs
            // whose whole name matches err_.*. Because of the split, the regex cannot contain "/".
            String pathRegexName = pathParts[pathParts.length - 1];
            Pattern fPattern;
            try{
                // An invalid regex yields an empty list, which executeTask reports as an empty
                // file list.
                fPattern = Pattern.compile(pathRegexName);
            }catch (Exception ex){
                ex.printStackTrace();
                return fileList;
            }
            StringBuilder pathDir = new StringBuilder();
            // Empty segments from leading or doubled slashes are dropped, and each kept segment is
            // prefixed with "/", so the directory is rebuilt as an absolute path.
            for(int i = 0; i < pathParts.length - 1; i++){
                if(pathParts[i].length() > 0){
                    pathDir.append("/");
                    pathDir.append(pathParts[i]);
                }
            }
            //获取指定的目录中的文件列表
            File fRegexDir = new File(pathDir.toString());
            if(fRegexDir.isFile()){
                //如果pathDir是文件，按具体文件处理
                fileList.add(new UploadFileInfo(fRegexDir));
            }else if(fRegexDir.isDirectory()){
                File[] files = fRegexDir.listFiles();
                if(files == null){
                    return  fileList;
                }
                for(File file : files){
                    //仅取一级目录中的文件，正则匹配文件名
                    if(!file.isFile()){
                        continue;
                    }
                    Matcher matcher = fPattern.matcher(file.getName());
                    // matches() requires the whole file name to fit the pattern, not just part of
                    // it.
                    if(!matcher.matches()){
                        continue;
                    }
                    fileList.add(new UploadFileInfo(file));
                }
            }
        }
        // Sorting in ascending order by modified time and then reversing puts the newest file
        // first; files with equal times end up in the reverse of their listing order.
        Collections.sort(fileList);
        //降序获取
        Collections.reverse(fileList);
        return fileList;
    }

    /**
     * GDPR改造，根据logPath判断文件是否在读取范围内
     * @param logPath，当前自定义任务读写的文件/目录
     */
    private boolean checkFileGDPR(String logPath) {
        // Returns false when the external files directory or the package name cannot be obtained.
        final String exFileDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
        final String packageName = TransceiverManager.getInstance().getAppContext().getPackageName();
        if(exFileDir == null || exFileDir.length() == 0
                || packageName == null || packageName.length() == 0){
            return false;
        }
        // Any "..", even inside a name such as "a..b", is refused.
        if(logPath.contains("..")){
            return false;
        }
        //logPath以/开头按绝对路径读取文件或者文件夹
        if(logPath.startsWith("/")){
            // Relative paths are accepted because executeTask resolves them under the external
            // files directory.
            return isUnderPackageDir(logPath, packageName);
        }else{
            //其他全部按相对路径处理
            return true;
        }
    }

    /**
     * 绝对路径中需包含与包名完全一致的目录段
     */
    private boolean isUnderPackageDir(String logPath, String packageName) {
        // A path passes only when one of its segments equals the package name exactly; a segment
        // such as "pkg2" does not match "pkg".
        String[] parts = logPath.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (packageName.equals(parts[i])) {
                // A matching segment that is not the last one is enough, as in
                // "/data/pkg/files/a.log" for package pkg. A path that ends in the package segment
                // must exist.
                if (i < parts.length - 1 || FileUtil.checkFileExsits(logPath)) {
                    return true;
                }
            }
        }
        return false;
    }
}
