// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** One chunk of a firmware or NVSRAM download stream, with what the stream holds. */
public class FirmwareUpdateDescriptor implements Serializable {
    private byte[] firmwareVersion;
    private int totalSize;
    private boolean stagedDownload;
    private int numberOfFiles;
    private int sizeOfStream;
    private byte[] firmwareChunkImage;
    private int offset;

    public byte[] getFirmwareVersion() { return firmwareVersion; }

    public void setFirmwareVersion(byte[] firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    /** The size of the file this chunk belongs to. */
    public int getTotalSize() { return totalSize; }

    public void setTotalSize(int totalSize) { this.totalSize = totalSize; }

    public void setStagedDownload(boolean stagedDownload) { this.stagedDownload = stagedDownload; }

    public int getNumberOfFiles() { return numberOfFiles; }

    public void setNumberOfFiles(int numberOfFiles) { this.numberOfFiles = numberOfFiles; }

    /** The size of all files of the stream together. */
    public int getSizeOfStream() { return sizeOfStream; }

    public void setSizeOfStream(int sizeOfStream) { this.sizeOfStream = sizeOfStream; }

    public byte[] getFirmwareChunkImage() { return firmwareChunkImage; }

    public void setFirmwareChunkImage(byte[] firmwareChunkImage) { this.firmwareChunkImage = firmwareChunkImage; }

    /** Where this chunk starts in the stream. */
    public int getOffset() { return offset; }

    public void setOffset(int offset) { this.offset = offset; }
}
