package com.peltadex.android.horizoncall.datamessaging;

import android.os.Environment;

public class DataMessageSegmentBinary extends DataMessageSegmentFile
{
    public static final String DownloadPath = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

    protected String fileName;
    protected String fileExtension;
    private String fileDirectory;

    private DataMessageSegmentBinary(byte type, byte[] dataBytes, String fileDir)
    {
        super(type, dataBytes, fileDir);
        fileDirectory = fileDir;
    }

    public DataMessageSegmentBinary(byte[] dataBytes, String name)
    {
        this((byte) 9, dataBytes, DownloadPath);

        // Split the file name into name and extension
        String[] split = name.split("\\.(?=[^\\.]+$)");
        fileName = split[0];
        fileExtension = split.length > 1 ? split[1] : "";
    }

    public DataMessageSegmentBinary(byte[] dataBytes, String fileDir, String name)
    {
        this((byte) 9, dataBytes, fileDir);

        // Split the file name into name and extension
        String[] split = name.split("\\.(?=[^\\.]+$)");
        fileName = split[0];
        fileExtension = split.length > 1 ? split[1] : "";
    }

    // Returns the entire path to the file
    public String GetFilePath()
    {
        return fileDirectory + "/" + fileName + "." + fileExtension;
    }

    /**
     * Keeps the original file name and extension instead of generating a timestamped name.
     */
    @Override
    protected String GenerateFileName(String destinationExtension)
    {
        String fileNamethatUserSees = fileName + "." + fileExtension;
        return fileNamethatUserSees;

    }

    @Override
    protected String GetFileExtension()
    {
        return fileExtension;
    }
}
