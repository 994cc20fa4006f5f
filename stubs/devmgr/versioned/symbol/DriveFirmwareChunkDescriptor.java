// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** One chunk of the firmware package of a drive download set. */
public class DriveFirmwareChunkDescriptor implements Serializable {
    private int setId;
    private int offset;
    private byte[] firmwareChunkImage;

    public int getSetId() { return setId; }

    public void setSetId(int setId) { this.setId = setId; }

    public int getOffset() { return offset; }

    public void setOffset(int offset) { this.offset = offset; }

    public byte[] getFirmwareChunkImage() { return firmwareChunkImage; }

    public void setFirmwareChunkImage(byte[] firmwareChunkImage) { this.firmwareChunkImage = firmwareChunkImage; }
}
