/*
 * Builds CmdContent objects for server exchanges: blast-data upload, firmware query and download,
 * and log-file upload. Each method fixes the command and the pack index (the second argument) and
 * supplies a text payload whose fields end with carriage returns. Multi-packet exchanges are told
 * apart by pack index: the blast-data and log sequences begin at 0 and end at 0xFFFF. The firmware
 * steps all use 0xFFFF and are distinguished by a leading step number 1 to 4.
 */
package com.belvolix.blasttools.protocol;

/**
 * 服务器命令内容工具类
 */
public class ServerCmdUtils {
    /**
     * ISO-8859-1 maps each character from U+0000 to U+00FF to exactly one byte, so byte counts
     * equal string lengths for such text.
     */
    private static final String charsetName = "ISO-8859-1";

    // 字符串 --> byte[]
    public static byte[] getBytes(String str) {
        try {
            return str.getBytes(charsetName);
        } catch (Exception e) {
            return str.getBytes();
        }
    }

    /**
     * 起爆数据命令内容，第一包 CMD = 0x15
     */
    public static CmdContent getBlastDataFirstPack(String str) {
        return new CmdContent(0x15, 0x0000, getBytes(str));
    }

    /**
     * 起爆数据命令内容，包序号 0x0001 CMD = 0x15
     */
    public static CmdContent getBlastDataSecondPack(String str) {
        return new CmdContent(0x15, 0x0001, getBytes(str));
    }

    /**
     * 起爆数据命令内容，包序号 0xFFFE CMD = 0x15
     */
    public static CmdContent getBlastDataThirdPack(String str) {
        return new CmdContent(0x15, 0xFFFE, getBytes(str));
    }

    /**
     * 起爆数据命令内容，最后一包 CMD = 0x15<br>
     * 注：无数据
     */
    public static CmdContent getBlastDataEndPack() {
        // The closing blast-data packet uses pack index 0xFFFF and no payload.
        return new CmdContent(0x15, 0xFFFF);
    }

    /**
     * 获取最新版本固件命令内容 CMD = 0x14
     */
    public static CmdContent getNewVersion(String softwareName) {
        // Step 1 of the firmware exchange. For example, softwareName X gives
        // "1\r\rX_V0.0_000101\rHW_V1.0\r".
        String msg = String.format("1\r\r%s_V0.0_000101\rHW_V1.0\r", softwareName);
        return new CmdContent(0x14, 0xFFFF, getBytes(msg));
    }

    /**
     * 开始加载固件 CMD = 0x14
     */
    public static CmdContent setHexFileBegin(String hexFileName) {
        // Step 2. Only the first four characters of the file name go into the version field, so
        // names shorter than four characters make substring throw StringIndexOutOfBoundsException.
        String msg = String.format("2\r\r%s_V0.0_000101\rHW_V1.0\r%s\r", hexFileName.substring(0, 4), hexFileName);
        return new CmdContent(0x14, 0xFFFF, getBytes(msg));
    }

    /**
     * 获取hex文件数据命令内容 CMD = 0x14
     */
    public static CmdContent getHexFileData(int boxNumber, int total, int offset) {
        // Step 3; for example, (2, 100, 512) gives "3\r2\r100\r512\r".
        String msg = String.format("3\r%d\r%d\r%d\r", boxNumber, total, offset);
        return new CmdContent(0x14, 0xFFFF, getBytes(msg));
    }

    /**
     * 获取hex文件CRC16命令内容 CMD = 0x14
     */
    public static CmdContent getHexFileCrc16(int offset, String crc16) {
        // Step 4: the offset, then the CRC16 text exactly as supplied.
        String msg = String.format("4\r%d\r%s\r", offset, crc16);
        return new CmdContent(0x14, 0xFFFF, getBytes(msg));
    }

    /**
     * 上传日志信息到服务器，第0包 CMD = 0x19
     */
    public static CmdContent setUploadLogFileBegin(String dryTransData, String programInfo, String logFileName, String errorInfo, int fileLength) {
        // The opening log packet uses pack index 0 and carries five fields, the last being
        // fileLength as decimal text.
        String msg = String.format("%s\r%s\r%s\r%s\r%d\r", dryTransData, programInfo, logFileName, errorInfo, fileLength);
        return new CmdContent(0x19, 0, getBytes(msg));
    }

    /**
     * 上传日志信息到服务器，数据包 CMD = 0x19
     */
    public static CmdContent setUploadLogFileData(int packIndex, byte[] data) {
        // Raw file bytes are sent unchanged, and the caller chooses each pack index between the
        // opening and closing packets.
        return new CmdContent(0x19, packIndex, data);
    }

    /**
     * 上传日志信息到服务器，最后一包 CMD = 0x19
     */
    public static CmdContent setUploadLogFileEnd(String dryTransData, String programInfo, String logFileName, String errorInfo, int fileLength) {
        // The same five-field layout as the opening packet, sent with pack index 0xFFFF to close
        // the upload.
        String msg = String.format("%s\r%s\r%s\r%s\r%d\r", dryTransData, programInfo, logFileName, errorInfo, fileLength);
        return new CmdContent(0x19, 0xFFFF, getBytes(msg));
    }
}
